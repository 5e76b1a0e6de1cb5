package com.jalbenix.sfgtoolkit.streaming;

/**
 * Represents the possible cases for streaming exit.
 *
 */
public enum StreamExit
{
    /**
     * Exit with this code signifies that the end of stream was reached.
     */
    END_OF_STREAM_REACHED,

    /**
     * Exit with this code signifies that the user requested a premature exit.
     */
    USER_EXITED;
};
