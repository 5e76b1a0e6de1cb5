package com.jalbenix.sfgtoolkit.streaming;

import com.jalbenix.sfgtoolkit.Token;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the tokens written into a connected PipedTokenOutputStream. The tokens sit in a circular
 * buffer: a writer waits while it is full, and a reader waits while it is empty.
 */
public class PipedTokenInputStream {

	private static final int PIPE_SIZE = 1024;

	private boolean closedByWriter = false;
	boolean connected = false;

	private Thread readSide;
	private Thread writeSide;

	/**
	 * The circular buffer into which incoming tokens are placed.
	 */
	private final Token[] buffer = new Token[PIPE_SIZE];

	/**
	 * The index of the position in the circular buffer at which the
	 * next token will be stored when received from the connected
	 * piped output stream. <code>in&lt;0</code> implies the buffer is empty,
	 * <code>in==out</code> implies the buffer is full.
	 */
	int in = -1;

	/**
	 * The index of the position in the circular buffer at which the next
	 * token will be read by this piped input stream.
	 */
	int out = 0;

	/**
	 * Creates a <code>PipedTokenInputStream</code> so that it is connected
	 * to the piped output stream <code>src</code>. Tokens written to
	 * <code>src</code> will then be available as input from this stream.
	 *
	 * @param      src   the stream to connect to.
	 * @exception  IOException  if <code>src</code> is already connected.
	 */
	public PipedTokenInputStream(PipedTokenOutputStream src) throws IOException {
		src.connect(this);
	}

	/**
	 * Receives a token. This method will block if no input is available.
	 *
	 * @param      t   the token being received
	 * @exception  IOException  if the pipe is broken or unconnected.
	 */
	synchronized void receive(Token t) throws IOException {
		checkStateForReceive();
		writeSide = Thread.currentThread();
		if (in == out) {
			awaitSpace();
		}
		if (in < 0) {
			in = 0;
			out = 0;
		}
		buffer[in++] = t;
		if (in >= buffer.length) {
			in = 0;
		}
	}

	/**
	 * Receives tokens into the buffer. This method will block until
	 * all of them have been stored.
	 *
	 * @param      t     the array of tokens
	 * @param      off   the start offset in the array
	 * @param      len   the number of tokens received
	 * @exception  IOException  if the pipe is broken or unconnected.
	 */
	synchronized void receive(Token[] t, int off, int len) throws IOException {
		checkStateForReceive();
		writeSide = Thread.currentThread();
		while (len > 0) {
			if (in == out) {
				awaitSpace();
			}
			int count;
			if (in < 0) {
				in = 0;
				out = 0;
				count = buffer.length;
			} else if (out < in) {
				count = buffer.length - in;
			} else {
				count = out - in;
			}
			count = Math.min(count, len);
			System.arraycopy(t, off, buffer, in, count);
			off += count;
			len -= count;
			in += count;
			if (in >= buffer.length) {
				in = 0;
			}
		}
	}

	private void checkStateForReceive() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		} else if (closedByWriter) {
			throw new IOException("Pipe closed");
		} else if (readSide != null && !readSide.isAlive()) {
			throw new IOException("Read end dead");
		}
	}

	private void awaitSpace() throws IOException {
		while (in == out) {
			checkStateForReceive();
			// full: kick any waiting readers
			notifyAndWait();
		}
	}

	/**
	 * Wakes the other side, then waits for it for at most a second.
	 */
	private void notifyAndWait() throws IOException {
		notifyAll();
		try {
			wait(1000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
	}

	/**
	 * Notifies all waiting threads that the last token has been
	 * received.
	 */
	synchronized void receivedLast() {
		closedByWriter = true;
		notifyAll();
	}

	/**
	 * Reads the next token from this piped input stream. This method
	 * blocks until a token is available, the end of the stream is
	 * detected, or an exception is thrown.
	 *
	 * @return     the next token, or <code>null</code> if the end of the
	 *             stream is reached.
	 * @exception  IOException  if the pipe is unconnected or broken, or the
	 *             writing thread is no longer alive.
	 */
	public synchronized Token read() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		} else if (writeSide != null && !writeSide.isAlive() && !closedByWriter && (in < 0)) {
			throw new IOException("Write end dead");
		}

		readSide = Thread.currentThread();
		int trials = 2;
		while (in < 0) {
			if (closedByWriter) {
				// closed by writer, return end of stream
				return null;
			}
			if ((writeSide != null) && (!writeSide.isAlive()) && (--trials < 0)) {
				throw new IOException("Pipe broken");
			}
			// might be a writer waiting
			notifyAndWait();
		}
		Token ret = buffer[out];
		buffer[out++] = null;
		if (out >= buffer.length) {
			out = 0;
		}
		if (in == out) {
			// now empty
			in = -1;
		}
		return ret;
	}
}
