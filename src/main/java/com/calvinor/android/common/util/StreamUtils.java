package com.calvinor.android.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <p>
 * Miscellaneous IO streams utilities.
 * </p>
 * 
 */
final public class StreamUtils {

    /**
     * Reads an InputStream line by line into a <code>String</code> and closes the stream.
     * 
     * @param inputStream the stream to read
     * @param charset the charset of the stream
     * @return the text, each line ending with a newline
     * @throws IOException if reading fails
     */
    public static String readStream(InputStream inputStream, String charset) throws IOException {
        // The charset must name a supported encoding, otherwise the constructor throws before
        // anything is read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing newline, so an input without a final newline still
                // ends with one.
                sb.append(line + "\n");
            }
        } finally {
            // Only the underlying stream is closed, whether the read completed or failed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return sb.toString();
    }
}
