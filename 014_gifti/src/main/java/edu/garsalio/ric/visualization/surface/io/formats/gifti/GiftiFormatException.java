/*
 * Checked exception for GIFTI format errors, carrying either a text message or a wrapped cause.
 */
package edu.garsalio.ric.visualization.surface.io.formats.gifti;

/**
 * Exception signalling a GIFTI format error
 * 
 */
public class GiftiFormatException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GiftiFormatException(String msg)
    {
        super(msg);
    }
    
    /**
     * Wraps another throwable as the cause, so its stack trace is kept.
     */
    public GiftiFormatException(Throwable t)
    {
        super(t);
    }
}
