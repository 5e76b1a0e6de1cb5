package com.jalbenix.sfgtoolkit.streaming;

import com.jalbenix.sfgtoolkit.Frame;
import com.jalbenix.sfgtoolkit.Token;

import java.util.List;

/**
 * Callback for a streaming parse. It gets results per token offset and stratum, and may be asked
 * to register an exit.
 */
public interface ParseResultHandler
{
    /**
     * Receives the results produced while a stream of tokens is parsed.
     *
     * @param tokenOffset The offset of the found token from the starting point in the stream.
     * @param stratumIndex The index of the stratum that provides the token.
     * @param tokens The list of the tokens for {@code tokenOffset} index.
     * @param alternatives The list of the alternative token lists for the token list.
     * @param frames The frames for the above two values.
     */
    void receiveResults(int tokenOffset, int stratumIndex,
            List<Token> tokens, List<List<Token>> alternatives, List<List<Frame>> frames);

    /**
     * Registers an exit action. Does nothing by default.
     *
     * @param tokenCount The number of tokens after which the exit is to be invoked.
     * @param runningTime The running time after which the exit is to be invoked.
     * @param onExit The object to be invoked upon exit.
     */
    default public void invokeToExit(long tokenCount, long runningTime,
                                     Runnable onExit)
    {
        return;
    }
}
