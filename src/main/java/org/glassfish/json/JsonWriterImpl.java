/*
 * Writes a single JSON array, object or scalar value through a JsonGeneratorImpl, using the
 * pretty-printing generator when asked. A writer-backed instance gives the generator the caller's
 * Writer, while a stream-backed one wraps the stream in NoFlushOutputStream and defaults to UTF-8.
 * The writeDone flag permits one write per instance: every write path checks and sets it, and
 * close sets it too.
 */
package org.glassfish.json;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.JsonWriter;

import org.glassfish.json.api.BufferPool;

class JsonWriterImpl implements JsonWriter {

    private final JsonGeneratorImpl generator;
    /**
     * Set before any output is produced, so a write that fails part-way still blocks further
     * writes.
     */
    private boolean writeDone;

    /**
     * This field is used to flush {@link OutputStream}
     * if available at the end of {@link #writeObject} or {@link #writeArray}.
     * This field is {@code null} if this was constructed with a
     * {@link Writer}.
     */
    private final NoFlushOutputStream os;

    JsonWriterImpl(Writer writer, BufferPool bufferPool) {
        this(writer, false, bufferPool);
    }

    JsonWriterImpl(Writer writer, boolean prettyPrint, BufferPool bufferPool) {
        generator = (prettyPrint) ? new JsonPrettyGeneratorImpl(writer, bufferPool) : new JsonGeneratorImpl(writer, bufferPool);
        // No stream wrapper exists here, which is why the write methods skip generator.flush for
        // writer-backed instances.
        os = null;
    }

    JsonWriterImpl(OutputStream os, BufferPool bufferPool) {
        this(os, StandardCharsets.UTF_8, false, bufferPool);
    }

    JsonWriterImpl(OutputStream os, boolean prettyPrint, BufferPool bufferPool) {
        this(os, StandardCharsets.UTF_8, prettyPrint, bufferPool);
    }

    JsonWriterImpl(OutputStream os, Charset encoding, boolean prettyPrint, BufferPool bufferPool) {
        this.os = new NoFlushOutputStream(os);
        generator = prettyPrint ? new JsonPrettyGeneratorImpl(this.os, encoding, bufferPool)
                : new JsonGeneratorImpl(this.os, encoding, bufferPool);
    }

    @Override
    public void writeArray(JsonArray array) {
        // A second write, or any write after close, throws IllegalStateException.
        if (writeDone)
            throw new IllegalStateException(JsonMessages.WRITER_WRITE_ALREADY_CALLED());
        writeDone = true;
        generator.writeStartArray();
        for (JsonValue val : array) {
            generator.write(val);
        }
        generator.writeEnd();
        generator.flushBuffer();
        // Only stream-backed instances reach flush; since the wrapper ignores flush, the caller's
        // stream is not flushed by it.
        if(os != null) {
            generator.flush();
        }
    }

    @Override
    public void writeObject(JsonObject object) {
        if (writeDone)
            throw new IllegalStateException(JsonMessages.WRITER_WRITE_ALREADY_CALLED());
        writeDone = true;
        generator.writeStartObject();
        for (Map.Entry<String, JsonValue> e : object.entrySet()) {
            generator.write(e.getKey(), e.getValue());
        }
        generator.writeEnd();
        generator.flushBuffer();
        if(os != null) {
            generator.flush();
        }
    }

    @Override
    public void write(JsonStructure value) {
        // Anything that is not a JsonArray is cast to JsonObject, so another JsonStructure
        // implementation would throw ClassCastException.
        if (value instanceof JsonArray)
            writeArray((JsonArray) value);
        else
            writeObject((JsonObject) value);
    }

    @Override
    public void write(JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            writeObject((JsonObject) value);
            break;
        case ARRAY:
            writeArray((JsonArray) value);
            break;
        // Strings, numbers, true, false and null are written directly, under the same one-write
        // guard.
        default:
            if (writeDone)
                throw new IllegalStateException(JsonMessages.WRITER_WRITE_ALREADY_CALLED());
            writeDone = true;
            generator.write(value);
            generator.flushBuffer();
            if(os != null) {
                generator.flush();
            }
            break;
        }
    }

    @Override
    public void close() {
        // Setting the flag first makes any later write throw even though close itself writes
        // nothing.
        writeDone = true;
        generator.close();
    }

    /**
     * Output stream whose flush() does nothing, so the wrapped stream is not flushed.
     */
    private static final class NoFlushOutputStream extends FilterOutputStream {
        public NoFlushOutputStream(OutputStream out) {
            super(out);
        }
        /**
         * Keeps flushes from the generator from reaching the caller's stream.
         */
        @Override public void flush() {
            // ignore flush()
        }
        /**
         * FilterOutputStream's own version writes one byte at a time through write(int); this
         * forwards the whole slice in one call.
         */
        @Override public void write(byte[] b, int off, int len)
                throws IOException {
            // override FilterOutputStream#write(byte[], int, int)
            out.write(b, off, len);
        }
    }
}
