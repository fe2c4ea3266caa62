/*
 * Converts Serializable objects to Java serialization bytes, and reads objects back from a string
 * whose bytes ByteCodec decodes.
 */
package com.calvinor.android.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final public class Serializer {

	public static byte[] serialize(final Serializable obj) throws IOException {
		ObjectOutputStream out = null;
		ByteArrayOutputStream bos = null;

		try {
            bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			return bos.toByteArray();
		} finally {
            try {
                out.close();
                bos.close();
            } catch (Exception ignored) {
            }
		}
	}
	
    public static Object deserializeString(String value) throws IOException, ClassNotFoundException {
        // The string is turned into bytes with the platform default charset before decoding.
        return deserialize(ByteCodec.decode(value.getBytes()));
    }

	private static Object deserialize(final byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = null;
		ObjectInputStream in = null;

		try {
            bis = new ByteArrayInputStream(data);
			in = new ObjectInputStream(bis);
			return in.readObject();
		} finally {
            try {
                // Errors while closing are ignored, so only read errors reach the caller.
                in.close();
                bis.close();
            } catch (Exception ignored) {
            }
		}
	}

}
