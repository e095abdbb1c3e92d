/*
 * Delegating ObjectOutput that forwards every call unchanged to the wrapped stream. ServerListener
 * subclasses it, overriding close to run the session close handshake while every other write
 * passes through. Because writeObject is not overridden, a subclass calling it from its own close
 * writes straight to the wrapped stream.
 */
package com.evvelio.jsp.server;

import java.io.IOException;
import java.io.ObjectOutput;

public class ObjectOutputWrapper implements ObjectOutput {

    /**
     * In JSPServer's path this is a WeakObjectOutputStream, so writeObject calls made here count
     * toward its reset period.
     */
    private ObjectOutput oos;

    public ObjectOutputWrapper(ObjectOutput oos) {
        this.oos = oos;
    }

    public void writeObject(Object o) throws IOException {
        oos.writeObject(o);
    }

    public void write(int value) throws IOException {
        oos.write(value);
    }

    public void write(byte[] bytes) throws IOException {
        oos.write(bytes);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        oos.write(bytes, offset, length);
    }

    public void flush() throws IOException {
        oos.flush();
    }

    public void close() throws IOException {
        // A subclass's super.close lands here and closes the wrapped stream.
        oos.close();
    }

    public void writeBoolean(boolean value) throws IOException {
        oos.writeBoolean(value);
    }

    public void writeByte(int value) throws IOException {
        oos.writeByte(value);
    }

    public void writeShort(int value) throws IOException {
        oos.writeShort(value);
    }

    public void writeChar(int value) throws IOException {
        oos.writeChar(value);
    }

    public void writeInt(int value) throws IOException {
        oos.writeInt(value);
    }

    public void writeLong(long value) throws IOException {
        oos.writeLong(value);
    }

    public void writeFloat(float value) throws IOException {
        oos.writeFloat(value);
    }

    public void writeDouble(double value) throws IOException {
        oos.writeDouble(value);
    }

    public void writeBytes(String text) throws IOException {
        oos.writeBytes(text);
    }

    public void writeChars(String text) throws IOException {
        oos.writeChars(text);
    }

    public void writeUTF(String text) throws IOException {
        oos.writeUTF(text);
    }
}
