/*
 * Builds a multipart/form-data body directly on an HttpURLConnection. The constructor sets the
 * headers and opens the output stream, each add call writes one part that starts with a boundary
 * line, and finish writes the closing boundary and closes the stream. Text goes through a UTF-8
 * writer while file bytes go straight to the raw stream, so the writer is flushed before each raw
 * copy to keep the header ahead of the data.
 */
package com.evlavio.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

/**
 * Writes a multipart/form-data request body on a connection
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String mBoundary;
    private final OutputStream mOutputStream;
    private final PrintWriter mWriter;

    public MultipartUtility(HttpURLConnection connection) throws IOException {
        mBoundary = "----" + System.currentTimeMillis();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("content-type", "multipart/form-data; boundary=" + mBoundary);
        // Headers must be set before this call, because opening the output stream connects and
        // later header changes are rejected.
        mOutputStream = connection.getOutputStream();
        // PrintWriter's autoflush acts only on println, printf and format, so the append chains
        // below flush by hand.
        mWriter = new PrintWriter(new OutputStreamWriter(mOutputStream, "UTF-8"), true);
    }

    public void addFormField(String name, String value) {
        mWriter.append("--").append(mBoundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED)
                .append(LINE_FEED)
                .append(value).append(LINE_FEED);
        mWriter.flush();
    }

    public void addFilePart(String name, String fileName, byte[] data) throws IOException {
        addFilePart(name, fileName, new ByteArrayInputStream(data));
    }

    public void addFilePart(String name, String fileName, InputStream inputStream) throws IOException {
        mWriter.append("--").append(mBoundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED)
                .append("Content-Type: application/octet-stream").append(LINE_FEED)
                .append(LINE_FEED);
        mWriter.flush();
        IOUtils.copy(inputStream, mOutputStream, true, false);
        mWriter.append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Writes the closing boundary and closes the body; the caller then reads the response
     */
    public void finish() {
        // Example: with boundary B a field agency=7 was written as --B, then Content-Disposition
        // with name="agency", a blank line and 7, and the body now ends with --B-- and CRLF.
        mWriter.append("--").append(mBoundary).append("--").append(LINE_FEED);
        mWriter.close();
    }
}
