/*
 * Turns a Serializable object into a Base64 string and back, running Java object serialization
 * over in-memory byte arrays and passing the bytes through this package's Base64 class.
 * deserializeFromBase64 expects text in the form serializeToBase64 produces.
 */
package com.calvinor.android.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializeUtils {
	public static String serializeToBase64(Serializable obj)
			throws IOException {
		String ret = null;
		
		byte[] data = serialize(obj);
		ret = Base64.encode(data);
		
		return ret;
	}
	
	public static Object deserializeFromBase64(String base64Str)
			throws IOException, ClassNotFoundException {
		byte[] data = Base64.decode(base64Str.getBytes());
		
		return deserialize(data);		
	}

	private static byte[] serialize(Serializable obj) throws IOException {
		// Serialize to a byte array
		ByteArrayOutputStream bos = null; 
		ObjectOutputStream out = null;
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);

			// The bytes are taken after writeObject and before close; errors thrown while closing
			// are swallowed, so they never replace the returned array or an exception already
			// thrown.
			return bos.toByteArray();
		} finally {
			try {
				out.close();
				bos.close();
			} catch (Exception e) {
			}
		}
	}
	
	private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		// Deserialize from a byte array
		ByteArrayInputStream bis = null;
		ObjectInputStream in = null; 
		
		try {
			bis = new ByteArrayInputStream(data);
			
			in = new ObjectInputStream(bis);
			return in.readObject();						
		} finally {
			try {
				in.close();
				bis.close();
			} catch (Exception e) {		
			}
		}
	}
}
