/*
 * Wraps an ObjectOutputStream and counts each writeObject call, calling reset after every
 * nObjects-th one. The reset empties the stream's handle table, so objects already sent are no
 * longer referenced by it and can be garbage-collected. The reader then receives any later write
 * of such an object as a fresh copy rather than a back-reference. Every other write, flush and
 * close call passes straight through without counting.
 */
package com.evvelio.jsp;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;

/**
 * Represents an object output stream which is resetted every "numObjects" objects sent.
 * The default value for numObjects is 1000.
 *
 */
public class WeakObjectOutputStream implements ObjectOutput, ObjectStreamConstants{

    /**
     * False when nObjects is zero or negative. Resets are then skipped, which also keeps the
     * modulo in resetStream from dividing by zero.
     */
    private final boolean enabled; 
    private int modulus;
    /**
     * Count of objects since the last reset, always kept in the range 0 to modulus-1.
     */
    private int objectSent;
    private ObjectOutputStream oos;

    public WeakObjectOutputStream(ObjectOutputStream oos) throws IOException {
        this(oos, 1000);
    }

    public WeakObjectOutputStream(ObjectOutputStream oos, int nObjects) throws IOException {
        enabled = nObjects > 0;
        this.oos = oos;
        this.objectSent = 0;
        this.modulus = nObjects;
    }

    private void resetStream() throws IOException {
        if (enabled) {
            // With modulus 3 the count goes 1, 2, 0, so the reset follows the 3rd, 6th, 9th write
            // and so on.
            objectSent = (objectSent + 1) % modulus;
            if (objectSent == 0) {
                oos.reset();
            }
        }
    }

    @Override
    public final void writeObject(Object obj) throws IOException {
        oos.writeObject(obj);
        resetStream();
    }

    @Override
    public void writeUTF(String str) throws IOException {
        oos.writeUTF(str);
    }

    @Override
    public void writeShort(int val) throws IOException {
        oos.writeShort(val);
    }

    @Override
    public void writeLong(long val) throws IOException {
        oos.writeLong(val);
    }

    @Override
    public void writeInt(int val) throws IOException {
        oos.writeInt(val);
    }

    @Override
    public void writeFloat(float val) throws IOException {
        oos.writeFloat(val);
    }

    public void writeFields() throws IOException {
        oos.writeFields();
    }

    @Override
    public void writeDouble(double val) throws IOException {
        oos.writeDouble(val);
    }

    @Override
    public void writeChars(String str) throws IOException {
        oos.writeChars(str);
    }

    @Override
    public void writeChar(int val) throws IOException {
        oos.writeChar(val);
    }

    @Override
    public void writeBytes(String str) throws IOException {
        oos.writeBytes(str);
    }

    @Override
    public void writeByte(int val) throws IOException {
        oos.writeByte(val);
    }

    @Override
    public void writeBoolean(boolean val) throws IOException {
        oos.writeBoolean(val);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        oos.write(buf, off, len);
    }

    @Override
    public void write(byte[] buf) throws IOException {
        oos.write(buf);
    }

    @Override
    public void write(int val) throws IOException {
        oos.write(val);
    }

    @Override
    public void flush() throws IOException {
        oos.flush();
    }

    @Override
    public void close() throws IOException {
        oos.close();
    }
}
