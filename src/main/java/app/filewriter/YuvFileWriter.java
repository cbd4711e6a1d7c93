/*
 * Appends each byte array to a file opened in append mode and flushes after every write; write is
 * synchronized, so calls from several threads don't interleave.
 */
package app.filewriter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends raw frames to one file.
 */
public class YuvFileWriter {
    private final FileOutputStream out;

    public YuvFileWriter(String path) throws IOException {
        out = new FileOutputStream(path, true);
    }

    public synchronized void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }
}
