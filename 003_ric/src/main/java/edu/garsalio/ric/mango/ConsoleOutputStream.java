package edu.garsalio.ric.mango;

import java.io.IOException;
import java.io.OutputStream;

/** console output stream. */
public class ConsoleOutputStream extends OutputStream
{
	/** Console. */
	private Console console;

	/** Constructor. Set the console. */
	public ConsoleOutputStream(Console aConsole)
	{
		console = aConsole;
	}
	
	/** Close stream. */
	public void close(){}

	/** Flush stream. */
	public void flush(){}

	/** Write in console. */
	public void write(int val) throws IOException
	{
		// Every byte goes both to the console frame and to standard output.
		console.print("" + (char)val);
		System.out.print((char)val);
	}

	/** Write in console. */
	public void write(byte[] val) throws IOException
	{
		// The byte array is decoded with the platform default charset.
		console.print(new String(val, 0, val.length));
		System.out.print(new String(val, 0, val.length));
	}
	
	/** Write in console. */
	public void write(byte[] val, int off, int len) throws IOException
	{
		// Only the bytes from off to off+len-1 are decoded, for example off 2 and len 3 gives
		// bytes 2, 3 and 4.
		console.print(new String(val, off, len));
		System.out.print(new String(val, off, len));
	}
}
