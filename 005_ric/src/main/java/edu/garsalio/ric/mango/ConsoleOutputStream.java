package edu.garsalio.ric.mango;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that prints streams to the Mango Console
 * 
 */
public class ConsoleOutputStream extends OutputStream {

    private final Console console;

    /**
     * Create a new console output stream that points to a Console
     * @param aConsole the Console to point the output stream to
     */
    public ConsoleOutputStream(Console aConsole) {
        console = aConsole;
    }

    /**
     * Does nothing.
     */
    @Override
    public void close() {}

    /**
     * Does nothing.
     */
    @Override
    public void flush() {}

    /**
     * Write a stream to the console and to standard output.
     * @param val the integer value of the stream (converted to a char)
     * @throws IOException if there was a problem writing
     */
    @Override
    public void write(int val) throws IOException {
        // Each call carries one byte, emitted as a single char.
        console.print(""+(char)val);
        System.out.print((char)val);
    }

    /**
     * Write a stream to the console and to standard output. 
     * @param val a byte array representation of the stream
     * @throws IOException if there was a problem writing
     */
    @Override
    public void write(byte[] val) throws IOException {
        // Bytes are decoded with the platform default charset. Each chunk goes both to the
        // console, which also logs it, and to standard output.
        console.print(new String(val, 0, val.length));
        System.out.print(new String(val,0,val.length));
    }

    /**
     * Write a stream to the console and to standard output. 
     * @param val a byte array representation of the stream
     * @param off the offset of the stream
     * @param len the length of the stream
     * @throws IOException  if there was a problem writing
     */
    @Override
    public void write(byte[] val, int off, int len) throws IOException {
        console.print(new String(val, off, len));
        System.out.print(new String(val, off , len));
    }
}
