/*
 * Checked exception for streaming failures; each constructor forwards its arguments unchanged to
 * Exception.
 */
package com.jalbenix.sfgtoolkit.streaming;

public class StreamingException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public StreamingException()
    {
        super();
    }

    /**
     * Passing false for enableSuppression or writableStackTrace turns off suppressed-exception
     * recording or stack trace capture in Exception's protected constructor.
     */
    public StreamingException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public StreamingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StreamingException(String message)
    {
        super(message);
    }

    public StreamingException(Throwable cause)
    {
        super(cause);
    }
}
