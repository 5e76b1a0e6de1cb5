package com.jalbenix.sfgtoolkit.streaming;

import com.jalbenix.sfgtoolkit.Token;

import java.io.IOException;

/**
 * Writes tokens into a connected PipedTokenInputStream. Each token is handed straight to the sink,
 * so ordering and blocking are up to the sink.
 */
public class PipedTokenOutputStream {

	private PipedTokenInputStream sink;

    /**
     * Creates a piped output stream connected to the specified piped input
     * stream. Tokens written to this stream will then be available as input
     * from <code>snk</code>.
     *
     * @param      snk   The piped input stream to connect to.
     * @exception  IOException  if the stream is already connected.
     */
	public PipedTokenOutputStream(PipedTokenInputStream snk)
	throws IOException {
		connect(snk);
	}

	/**
	 * Creates a piped output stream that is not yet connected to a
	 * piped input stream. It must be connected to a piped input stream
	 * before being used.
	 *
	 * @see     PipedTokenOutputStream#connect(PipedTokenInputStream)
	 */
	public PipedTokenOutputStream() {
	}


	/**
	 * Connects this piped output stream to a receiver. If this object
	 * or the receiver is already connected, an
	 * <code>IOException</code> is thrown.
	 *
	 * @param      snk   the piped input stream to connect to.
	 * @exception  IOException  if either side is already connected.
	 */
	public synchronized void connect(PipedTokenInputStream snk) throws IOException {
		if (snk == null) {
			throw new NullPointerException();
		} else if (sink != null || snk.connected) {
			throw new IOException("Already connected");
		}
		sink = snk;
		// The sink's positions are reset before connected is set to true.
		snk.in = -1;
		snk.out = 0;
		snk.connected = true;
	}

	/**
	 * Returns true if the sink is connected to a stream
	 */
	public synchronized boolean isConnected(){
		return null != sink && sink.connected;
	}

	/**
	 * Writes the specified token to the piped output stream.
	 *
	 * @param      t   the <code>Token</code> written.
	 * @exception  IOException  if the pipe is unconnected, or if the
	 *          receiver fails.
	 */

	public void write(Token t) throws IOException {
		// This method is not synchronized. It relies on sink having been set by connect
		// beforehand.
		if (sink == null) {
			throw new IOException("Pipe not connected");
		}
		sink.receive(t);
	}


	/**
	 * Writes <code>len</code> tokens from the specified token array
	 * starting at offset <code>off</code> to this piped output stream.
	 *
	 * @param      t   the data.
	 * @param      off   the start offset in the data.
	 * @param      len   the number of tokens to write.
	 * @exception  IOException  if the pipe is unconnected, or if the
	 *               receiver fails.
	 */
	public void write(Token[] t, int off, int len) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		} else if (t == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > t.length) || (len < 0) ||
				((off + len) > t.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		sink.receive(t, off, len);
	}

	/**
	 * Notifies any readers waiting on the connected input stream.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public synchronized void flush() throws IOException {
		if (null != sink) {
			// notifyAll requires holding the sink's monitor. Without this lock it would throw
			// IllegalMonitorStateException.
			synchronized (sink) {
				sink.notifyAll();
			}
		}
	}

	/**
	 * Closes this piped output stream by signalling the connected input
	 * stream that the last token has been received.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public void close() throws IOException {
		// Closing an unconnected stream does nothing. The sink reference is kept after close.
		if (sink != null) {
			sink.receivedLast();
		}
	}
}
