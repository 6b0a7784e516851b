/*
 * A thread reads one socket in chunks of up to 1024 bytes and appends them to a shared buffer. The
 * owner polls isstandby() and getbuffer() from its own thread, both locking that buffer, and
 * watches getresult() for the end of the stream.
 */
package com.obririx.bomberman;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of one connected socket. Received bytes gather until the owner takes them with
 * getbuffer(); getresult() turns negative once the stream failed or reached its end.
 */
public class ReadModel extends Thread {

	private final InputStream input;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile int result = 0;
	private volatile boolean waitLoop = true;

	/**
	 * @param socket 接続済みソケット
	 * @throws IOException
	 */
	public ReadModel(BluetoothSocket socket) throws IOException {
		input = socket.getInputStream();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		while (waitLoop) {
			try {
				// Blocks until data arrives, the stream ends or the socket fails.
				int length = input.read(buffer);
				if (length < 0) {
					result = -1;
					break;
				}
				synchronized (received) {
					// Appends under the lock so getbuffer() never sees half of a chunk.
					received.write(buffer, 0, length);
				}
			} catch (IOException e) {
				// A cancel() also ends a blocked read this way.
				result = -1;
				break;
			}
		}
	}

	public int getresult() {
		return result;
	}

	/**
	 * @return true while received bytes wait for getbuffer()
	 */
	public boolean isstandby() {
		synchronized (received) {
			return received.size() > 0;
		}
	}

	/**
	 * Hands over every byte received since the last call and clears the ready flag.
	 */
	public byte[] getbuffer() {
		synchronized (received) {
			// Copy and reset happen under one lock, so bytes that arrive meanwhile wait for the
			// next call; with nothing pending the array is empty.
			byte[] data = received.toByteArray();
			received.reset();
			return data;
		}
	}

	/**
	 * Ends the thread; the owner closes the socket, and the interrupt ends a read that the close
	 * does not reach.
	 */
	public void cancel() {
		waitLoop = false;
		interrupt();
	}
}
