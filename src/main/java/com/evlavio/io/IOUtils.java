/*
 * Stream helpers that the HTTP client uses to send request bodies and read responses. copy moves
 * bytes through 2048-byte buffers and returns the count, and writeToString uses it to gather a
 * whole stream into a String.
 */
package com.evlavio.io;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {


    private IOUtils() {
        super();
    }

    private static final int BUFFER_SIZE = 2048;

    public static int copy(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        return copy(inputStream, outputStream, true, true);
    }

    /**
     * Returns the number of bytes copied as an int, which overflows past 2^31-1 bytes. The output
     * is flushed before closing, and each stream is closed separately in finally; a failure while
     * closing is only logged, so it never replaces an exception from the copy loop.
     */
    public static int copy(final InputStream inputStream, final OutputStream outputStream, final boolean pCloseInputStream, final boolean pCloseOutputStream) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        int result = 0;
        final BufferedInputStream input = new BufferedInputStream(inputStream, BUFFER_SIZE);
        final BufferedOutputStream output = new BufferedOutputStream(outputStream, BUFFER_SIZE);
        try {
            while ((read = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
                output.write(buffer, 0, read);
                result += read;
            }
            output.flush();
        } finally {
            if (pCloseOutputStream) {
                try {
                    output.close();
                } catch (final IOException e) {
                    Log.e("ERROR", e.getMessage());
                }
            }
            if (pCloseInputStream) {
                try {
                    input.close();
                } catch (final IOException e) {
                    Log.e("ERROR", e.getMessage());
                }
            }
        }
        return result;
    }

    public static String writeToString(final InputStream input)
            throws IOException {

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        // The bytes are decoded with the platform default charset, and the two-argument copy
        // closes both streams.
        return new String(output.toByteArray());
    }
}
