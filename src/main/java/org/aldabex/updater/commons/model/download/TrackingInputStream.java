/*
 * Wraps an input stream and passes each positive count of bytes read to one callback and each
 * positive count of bytes skipped to another, leaving the data unchanged. Counts of zero and the
 * end of the stream are never reported.
 */
package org.aldabex.updater.commons.model.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.LongConsumer;

/**
 * Reports the number of bytes read and skipped through it.
 */
public class TrackingInputStream extends FilterInputStream {
    private final LongConsumer onRead;
    private final LongConsumer onSkip;

    public TrackingInputStream(InputStream in, LongConsumer onRead, LongConsumer onSkip) {
        super(in);
        this.onRead = onRead;
        this.onSkip = onSkip;
    }

    @Override
    public int read() throws IOException {
        final int b = super.read();
        // A result of -1 marks the end of the stream, so nothing is counted then.
        if (b >= 0) {
            onRead.accept(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int read = super.read(b, off, len);
        // FilterInputStream.read(byte[]) calls this method, so reads into a whole array are
        // counted here too.
        if (read > 0) {
            onRead.accept(read);
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        final long skipped = super.skip(n);
        if (skipped > 0) {
            onSkip.accept(skipped);
        }
        return skipped;
    }
}
