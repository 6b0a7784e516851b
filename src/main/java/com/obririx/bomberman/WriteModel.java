/*
 * A thread drains a first-in-first-out queue of byte arrays into one socket's output stream,
 * flushing after each. setbuffer() and cancel() use the queue's monitor to wake it.
 */
package com.obririx.bomberman;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Writer of one connected socket. Buffers handed over with setbuffer() are written in order;
 * getresult() turns negative once a write failed.
 */
public class WriteModel extends Thread {

	private final OutputStream output;
	private final LinkedList pending = new LinkedList();
	private volatile int result = 0;
	private volatile boolean waitLoop = true;

	/**
	 * @param socket 接続済みソケット
	 * @throws IOException
	 */
	public WriteModel(BluetoothSocket socket) throws IOException {
		output = socket.getOutputStream();
	}

	@Override
	public void run() {
		while (true) {
			byte[] buffer;
			synchronized (pending) {
				// Sleeps until a buffer arrives or cancel() runs; an interrupt ends the thread.
				while (waitLoop && pending.isEmpty()) {
					try {
						pending.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// Once cancelled, the thread exits even with buffers still queued, and those are
				// never written.
				if (!waitLoop) {
					return;
				}
				buffer = (byte[])pending.removeFirst();
			}
			try {
				output.write(buffer);
				output.flush();
			} catch (IOException e) {
				result = -1;
				return;
			}
		}
	}

	/**
	 * @param buffer 送信するデータ
	 */
	public void setbuffer(byte[] buffer) {
		synchronized (pending) {
			pending.add(buffer);
			pending.notify();
		}
	}

	public int getresult() {
		return result;
	}

	public void cancel() {
		synchronized (pending) {
			waitLoop = false;
			pending.notify();
		}
	}
}
