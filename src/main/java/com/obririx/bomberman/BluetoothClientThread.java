/*
 * Opens an RFCOMM link to one remote device on a background thread and relays traffic between it
 * and native code through callbackReciver. The constructor only creates the socket. run connects,
 * starts a ReadModel and a WriteModel on that socket and reports the connection outcome. It then
 * polls: received buffers are passed up, buffers queued by send go to the writer one at a time,
 * and a send-ready callback fires whenever the queue is empty. After the loop ends, the socket is
 * closed, both models are cancelled and awaited, and a disconnection callback carries the remote
 * address.
 */
package com.obririx.bomberman;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothClientThread extends Thread {
	
	private static final String TAG = "SPP";
	private static final String SUBTAG = "BluetoothClientThread:";
	private static final boolean D = false;	// Logの有効、無効
	/**
	 * Service record the connect in run looks up on the remote device; the remote side must
	 * advertise the same UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("CE9035F4-22E0-47CE-BB23-A9363FA9601A");
	
	// コールバック要因定数定義
	private static final int COLLBACK_FACTOR_DATARECIVE							= 2;
	private static final int COLLBACK_FACTOR_DATASENDREADY						= 3;
	private static final int COLLBACK_FACTOR_DISCONNECTION						= 4;
	/**
	 * Connection outcome, sent with E_SUCCESS or E_FAILURE and the remote address bytes as data.
	 */
	private static final int CALLBACK_FACTOR_CONNECTION							= 5;

	// コールバック成功失敗定数定義
	private static final int E_SUCCESS			= 0;
	private static final int E_FAILURE          = 1;
	
	private BluetoothAdapter myClientAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket clientSocket;
	private ReadModel read = null;					// 受信クラスインスタンス
	private WriteModel write = null;				// 送信クラスインスタンス
	/**
	 * Queue of outgoing byte[] buffers: send appends to it and run takes from index 0, one entry
	 * per loop pass.
	 */
	private List writeArray = new ArrayList();		// 送信有りのとき、格納用リスト
	/**
	 * Cleared by cancel, or by run itself on a negative read or write result; run leaves its poll
	 * loop once it is false.
	 */
	private boolean waitLoop = true;				// ループ用フラグ

	/**
	 * コンストラクタ
	 * @param device ブルートゥースデバイスクラス
	 * @throws IOException
	 */
	public BluetoothClientThread(BluetoothDevice device) throws IOException {
		if (D) { Log.i(TAG, SUBTAG + "BluetoothClientThread is Called."); }

		BluetoothSocket socket;

		try {
			// Insecure RFCOMM asks for no authentication; the actual connect is deferred to run.
			socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			// Wrapped so the constructor fails with the original exception as cause and no
			// half-built thread is returned.
			throw new IOException(e);
		}
		
		clientSocket = socket;
	}

	/**
	 * BluetoothClientThreadコールバック関数
	 * @param iFactor 要因定数
	 * @param iSuccess 成功失敗
	 * @param data データ配列
	 * @return 成功失敗
	 */
	public native int callbackReciver(int iFactor, int iSuccess, byte[] data);
	
	/**
	 * クライアントの停止
	 */
	public void cancel() {
		if (D) { Log.i(TAG, SUBTAG + "cancel is Called."); }

		// Only signals the loop in run, which then does the socket close and cleanup on its own
		// thread.
		waitLoop = false;
	}
	
	/**
	 * スレッドの処理
	 */
	@Override
	public void run() {
		
		int errorResult = E_SUCCESS;

		if (D) { Log.i(TAG, SUBTAG + "run is Called."); }
		
		// An ongoing discovery slows an RFCOMM connect, so it is cancelled before connecting.
		if (myClientAdapter.isDiscovering()) {
			myClientAdapter.cancelDiscovery();
		}

		// Captured before connecting so every callback, the failure ones included, names the
		// device, and it stays usable after clientSocket is set to null.
		final String address = clientSocket.getRemoteDevice().getAddress();
		
		try {
			// connect blocks until linked or throws; the models are built only after it succeeds,
			// so they never get an unconnected socket.
			clientSocket.connect();
			read = new ReadModel(clientSocket);
			write = new WriteModel(clientSocket);
			read.start();
			write.start();
		} catch (IOException e) {
			Log.e(TAG, SUBTAG + e.getMessage());

			// On failure exactly one CONNECTION callback with E_FAILURE is sent and run returns,
			// whether or not the close succeeded; no DISCONNECTION follows.
			errorResult = E_FAILURE;
			try {
				clientSocket.close();
				if (D) { Log.i(TAG, SUBTAG + "Connection failed and socket closed"); }
				callbackReciver(CALLBACK_FACTOR_CONNECTION, errorResult, address.getBytes());
				return;
			} catch (IOException e2) {
				if (D) { Log.i(TAG, SUBTAG + "Unable to close socket during connection failure"); }
				callbackReciver(CALLBACK_FACTOR_CONNECTION, errorResult, address.getBytes());
				return;
			}
		}

		callbackReciver(CALLBACK_FACTOR_CONNECTION, errorResult, address.getBytes());
		
		// Each pass checks the reader, hands at most one queued buffer to the writer, then reports
		// send-ready if nothing is left queued.
		while (waitLoop) {
			if ( read != null ) {
				int readResult = read.getresult();
				// A negative result from the reader ends the session.
				if ( readResult < 0) {
					waitLoop = false;
					break;
				}
				if (read.isstandby()) {
					byte[] readBuffer = read.getbuffer();	// 受信バッファ
					if (D) { Log.i(TAG, SUBTAG + "Data Reading Check E_SUCCESS"); }
					// Empty buffers are not reported to native code.
					if ( readBuffer.length > 0 ) {
						if (D) { Log.i(TAG, SUBTAG + "Data ReadSuccess"); }
						callbackReciver(COLLBACK_FACTOR_DATARECIVE, E_SUCCESS, readBuffer);
					}
				}
			}
			// The writer result is checked only when data is queued. E.g. with two buffers queued,
			// pass one hands over buffer A, pass two buffer B, and that second pass then also
			// fires DATASENDREADY.
			if (writeArray.isEmpty() == false) {
				int writeResult = write.getresult();
				if ( writeResult < 0) {
					if (D) { Log.i(TAG, SUBTAG + "Data Writing Check E_FAILURE"); }
					waitLoop = false;
					break;
				}
				byte[] writeBuffer = (byte[])writeArray.get(0);		// 送信バッファ
				write.setbuffer(writeBuffer);
				writeArray.remove(0);
			}
			// Fires on every pass with an empty queue, data null, so native code sees it
			// repeatedly while idle.
			if (writeArray.isEmpty()) {
				if (D) { Log.i(TAG, SUBTAG + "Data SendReady"); }
				callbackReciver(COLLBACK_FACTOR_DATASENDREADY, E_SUCCESS, null);
			}
		}
		
		// Buffers still queued when the loop ends are dropped; the loop only logs the short ones
		// when D is set.
		if (writeArray.isEmpty() == false) {
			int memberCnt = writeArray.size();
			byte[] writeBuffer;	// 送信バッファ
			for (int i = 0; memberCnt > i; i++) {
				writeBuffer = (byte[])writeArray.get(i);
				if (writeBuffer.length < 32) {
					if (D) { Log.i(TAG, SUBTAG + "bufferData=" + new String(writeBuffer)); }
				}
			}
			writeArray.clear();
		}

		// If close throws, the two model cancels after it are skipped.
		try {
			clientSocket.close();
			read.cancel();
			write.cancel();
		} catch (IOException e) {
			if (D) { Log.i(TAG, SUBTAG + "Client non processing failed"); }
		}

		// Spins until both model threads have ended, so the DISCONNECTION callback comes only
		// after they stop.
		while(true) {
			if (!read.isAlive()) {
				break;
			}
		}
		while(true) {
			if (!write.isAlive()) {
				break;
			}
		}

		read = null;
		write = null;
		clientSocket = null;
		
		// errorResult is E_SUCCESS here, because the failure path returned earlier.
		callbackReciver(COLLBACK_FACTOR_DISCONNECTION, errorResult, address.getBytes());
		
		if (D) { Log.i(TAG, SUBTAG + "Finish Recive Correct"); }
	}
	
	/**
	 * 送信処理
	 * @param message 送信するデータ
	 * @return 成功失敗
	 */
	public int send(byte[] message) {
		if (D) { Log.i(TAG, SUBTAG + "send is Called."); }

		// Returns 1 when queued, or 0 when clientSocket is null after run has finished; the
		// message is then discarded.
		int sendResult = 0;
		
		if ( clientSocket != null) {
			sendResult = 1;
			writeArray.add(message);
		}
		
		return sendResult;
	}
}
