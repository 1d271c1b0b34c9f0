/*
 * Wraps an output stream and reports each write's byte count to a callback after the write
 * returns, so a write that throws is not counted.
 */
package org.aldabex.updater.commons.model.download;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.IntConsumer;

/**
 * Reports the number of bytes written through it.
 */
public class TrackingOutputStream extends FilterOutputStream {
    private final IntConsumer onWrite;

    public TrackingOutputStream(OutputStream out, IntConsumer onWrite) {
        super(out);
        this.onWrite = onWrite;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        onWrite.accept(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Calling out directly skips FilterOutputStream's loop of single-byte writes, which would
        // report every byte a second time. A len of 0 still reports 0.
        out.write(b, off, len);
        onWrite.accept(len);
    }
}
