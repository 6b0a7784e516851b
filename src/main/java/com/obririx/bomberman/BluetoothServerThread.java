/*
 * Runs a Bluetooth RFCOMM server on its own thread. The constructor opens the listening socket,
 * and run() loops until cancel(); each pass either waits briefly for a new client or sleeps, then
 * drains every client's ReadModel into callbackReciver and drops clients whose reader or writer
 * has failed. Each client is a Connection holding a ReadModel and a WriteModel thread over its
 * socket. The clients list is shared with send(), getDeviceConnections() and
 * getDeviceNameListIndex(), so every access locks it. BroadcastBeacon() and
 * IsBluetoothDiscoverbleAnswer() separately drive the system request to make the device
 * discoverable.
 */
package com.obririx.bomberman;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Server side of the RFCOMM links. It listens on the same UUID as BluetoothClientThread, accepts
 * clients while accept mode is on, and passes each client's received data and the send-ready state
 * to native code through callbackReciver, with the client's factor numbers. send() hands a buffer
 * to the writer of every connected client.
 */
public class BluetoothServerThread extends Thread {

	private static final String TAG = "SPP";
	private static final String SUBTAG = "BluetoothServerThread:";
	private static final boolean D = false;	// Logの有効、無効
	/**
	 * Clients must connect with this same service UUID, and the record is registered under
	 * SERVICE_NAME.
	 */
	private static final UUID SPP_UUID = UUID.fromString("CE9035F4-22E0-47CE-BB23-A9363FA9601A");
	private static final String SERVICE_NAME = "SPP";

	// コールバック要因定数定義
	private static final int COLLBACK_FACTOR_DATARECIVE							= 2;
	private static final int COLLBACK_FACTOR_DATASENDREADY						= 3;
	private static final int COLLBACK_FACTOR_DISCONNECTION						= 4;
	private static final int CALLBACK_FACTOR_CONNECTION							= 5;

	// コールバック成功失敗定数定義
	private static final int E_SUCCESS			= 0;

	/**
	 * Request code for startActivityForResult; this class never reads that result and instead
	 * polls the scan mode for the answer.
	 */
	private static final int REQUEST_DISCOVERABLE	= 4;
	// Each loop pass waits this long (in accept() while clients may join), so data keeps flowing.
	private static final int PASS_WAIT			= 10;

	static {
		// Loads the native library that implements callbackReciver before any instance can call
		// it.
		System.loadLibrary("bomberman");		// ライブラリ設定
	}

	/** One connected client. */
	private static class Connection {
		BluetoothSocket socket;
		ReadModel read;
		WriteModel write;
		String address;
		String name;
	}

	private BluetoothAdapter myServerAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothServerSocket serverSocket;
	private final int maxClients;
	/**
	 * Connections in join order; every access locks the list because the public methods can run on
	 * threads other than this one.
	 */
	private final List clients = new ArrayList();
	/**
	 * Both loop flags are volatile because other threads set them while run() reads them each
	 * pass.
	 */
	private volatile boolean acceptMode = true;
	private volatile boolean waitLoop = true;
	/**
	 * True from the discoverable request until IsBluetoothDiscoverbleAnswer sees it answered.
	 */
	private boolean fDiscoverableInquiry = false;
	private Activity mActivity = null;

	/**
	 * @param serverType the number of clients that may join; 0 or less sets no limit
	 * @throws IOException when the adapter is missing or cannot listen
	 */
	public BluetoothServerThread(int serverType) throws IOException {
		if (D) { Log.i(TAG, SUBTAG + "BluetoothServerThread is Called."); }
		if (myServerAdapter == null) {
			throw new IOException("Bluetooth is not supported");
		}
		maxClients = serverType;
		// An insecure RFCOMM socket uses an unauthenticated link, so devices need not be paired to
		// join.
		serverSocket = myServerAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
	}

	/**
	 * BluetoothServerThreadコールバック関数
	 * @param iFactor 要因定数
	 * @param iSuccess 成功失敗
	 * @param data データ配列
	 * @return 成功失敗
	 */
	public native int callbackReciver(int iFactor, int iSuccess, byte[] data);

	/**
	 * 受信モード設定
	 * @param bAccept true to let new clients join
	 */
	public void accept(boolean bAccept) {
		acceptMode = bAccept;
	}

	/**
	 * サーバの停止
	 */
	public void cancel() {
		if (D) { Log.i(TAG, SUBTAG + "cancel is Called."); }
		waitLoop = false;
	}

	@Override
	public void run() {
		if (D) { Log.i(TAG, SUBTAG + "run is Called."); }

		while (waitLoop) {
			// Accepts only while accept mode is on and there is room; with maxClients 2 and two
			// clients joined, the pass sleeps instead. Either branch takes about PASS_WAIT ms, so
			// the loop never spins.
			if (acceptMode && (maxClients <= 0 || getDeviceConnections() < maxClients)) {
				acceptClient();
			} else {
				try {
					Thread.sleep(PASS_WAIT);
				} catch (InterruptedException e) {
					// An interrupt ends the loop after this pass, and the clean-up below still
					// runs.
					waitLoop = false;
				}
			}

			Connection[] list;
			// The loop works on a copy because disconnect() removes entries from the list while
			// the loop goes over it.
			synchronized (clients) {
				list = (Connection[])clients.toArray(new Connection[clients.size()]);
			}
			for (int i = 0; i < list.length; i++) {
				Connection conn = list[i];
				// Read first, so the bytes that came before the end of the stream are still passed on.
				boolean ended = conn.read.getresult() < 0 || conn.write.getresult() < 0;
				if (conn.read.isstandby()) {
					byte[] readBuffer = conn.read.getbuffer();
					if (readBuffer.length > 0) {
						callbackReciver(COLLBACK_FACTOR_DATARECIVE, E_SUCCESS, readBuffer);
					}
				}
				if (ended) {
					disconnect(conn);
				}
			}
			// Buffers go straight to the writers, so while clients are connected every pass is
			// ready to send, as the client reports with an empty queue.
			if (getDeviceConnections() > 0) {
				// Sent once per pass, about every PASS_WAIT ms, with null data.
				callbackReciver(COLLBACK_FACTOR_DATASENDREADY, E_SUCCESS, null);
			}
		}

		// The listening socket is closed first so no new client joins, then every remaining client
		// is closed and reported as disconnected.
		try {
			serverSocket.close();
		} catch (IOException e) {
			if (D) { Log.i(TAG, SUBTAG + "Server socket close failed"); }
		}
		Connection[] list;
		synchronized (clients) {
			list = (Connection[])clients.toArray(new Connection[clients.size()]);
		}
		for (int i = 0; i < list.length; i++) {
			disconnect(list[i]);
		}
	}

	/**
	 * Waits one short while for a client; a joined client gets its reader and writer and is
	 * reported with its address.
	 */
	private void acceptClient() {
		BluetoothSocket socket;
		try {
			// With a timeout, accept throws IOException when no client arrives within PASS_WAIT
			// ms, which is what happens on most passes.
			socket = serverSocket.accept(PASS_WAIT);
		} catch (IOException e) {
			// Nobody joined in time, or the socket is closed.
			return;
		}
		if (socket == null) {
			return;
		}
		Connection conn = new Connection();
		BluetoothDevice device = socket.getRemoteDevice();
		conn.socket = socket;
		conn.address = device.getAddress();
		conn.name = device.getName() != null ? device.getName() : conn.address;
		try {
			conn.read = new ReadModel(socket);
			conn.write = new WriteModel(socket);
		} catch (IOException e) {
			Log.e(TAG, SUBTAG + e.getMessage());
			try {
				socket.close();
			} catch (IOException e2) {
				if (D) { Log.i(TAG, SUBTAG + "Unable to close socket"); }
			}
			return;
		}
		conn.read.start();
		conn.write.start();
		synchronized (clients) {
			clients.add(conn);
		}
		// The address reaches native code as bytes in the platform default charset.
		callbackReciver(CALLBACK_FACTOR_CONNECTION, E_SUCCESS, conn.address.getBytes());
	}

	/**
	 * Closes one client, waits for its reader and writer to end (buffers not yet written are
	 * dropped) and reports the disconnection with its address.
	 */
	private void disconnect(Connection conn) {
		// Removed first so send() stops queuing to this client before its socket closes.
		synchronized (clients) {
			clients.remove(conn);
		}
		try {
			conn.socket.close();
		} catch (IOException e) {
			if (D) { Log.i(TAG, SUBTAG + "Client socket close failed"); }
		}
		// Closing the socket ends a blocked read or write, cancel() stops both loops, and the
		// joins keep either thread from outliving the report below.
		conn.read.cancel();
		conn.write.cancel();
		try {
			conn.read.join();
			conn.write.join();
		} catch (InterruptedException e) {
			if (D) { Log.i(TAG, SUBTAG + "Interrupted while closing"); }
		}
		callbackReciver(COLLBACK_FACTOR_DISCONNECTION, E_SUCCESS, conn.address.getBytes());
	}

	/**
	 * 送信処理
	 * @param message 送信するデータ
	 * @return 1 when handed to at least one client, else 0
	 */
	public int send(byte[] message) {
		if (D) { Log.i(TAG, SUBTAG + "send is Called."); }
		synchronized (clients) {
			// The same array object is queued to every writer, all under the lock, so no client
			// joins or leaves midway.
			for (int i = 0; i < clients.size(); i++) {
				((Connection)clients.get(i)).write.setbuffer(message);
			}
			return clients.isEmpty() ? 0 : 1;
		}
	}

	/**
	 * Asks the system to make the device discoverable for duration seconds.
	 * @return 0 while the user's answer is pending; 1 once the device is discoverable, -1 once the
	 *         user answered without making it so
	 */
	public int BroadcastBeacon(int duration, Activity activity) {
		if (D) { Log.i(TAG, SUBTAG + "BroadcastBeacon is Called."); }
		// While a request is pending, each call polls and returns 0 until it is answered, then 1
		// or -1. After that the flag is clear, so the next call starts a new request if the device
		// is still not discoverable.
		if (fDiscoverableInquiry) {
			return IsBluetoothDiscoverbleAnswer() ? 0 : discoverableResult();
		}
		// Already discoverable: no request is made and 1 is returned at once.
		if (myServerAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			return 1;
		}
		// Kept so IsBluetoothDiscoverbleAnswer can check whether this activity is back on top.
		mActivity = activity;
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
		activity.startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
		fDiscoverableInquiry = true;
		return 0;
	}

	private int discoverableResult() {
		return myServerAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ? 1 : -1;
	}

	/**
	 * True while the discoverable request waits for the user. It is answered once the device is
	 * discoverable or the game's activity is back on top.
	 */
	public boolean IsBluetoothDiscoverbleAnswer() {
		if (fDiscoverableInquiry) {
			boolean answered = discoverableResult() > 0;
			if (!answered) {
				// getRunningTasks(1) gives the top task. When its top activity is mActivity's
				// class, the system dialog has closed, whatever the user chose.
				ActivityManager activityManager = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
				answered = !tasks.isEmpty() && tasks.get(0).topActivity != null
						&& tasks.get(0).topActivity.getClassName().equals(mActivity.getClass().getName());
			}
			if (answered) {
				fDiscoverableInquiry = false;
			}
		}
		return fDiscoverableInquiry;
	}

	/**
	 * @return 接続中のクライアント数
	 */
	public int getDeviceConnections() {
		synchronized (clients) {
			return clients.size();
		}
	}

	/**
	 * @return the name of connected client index (its address when it has none), or null when out
	 *         of range
	 */
	public String getDeviceNameListIndex(int index) {
		synchronized (clients) {
			// Indices follow join order and shift down when an earlier client leaves, so an index
			// holds only against the current getDeviceConnections() count.
			if (index < 0 || index >= clients.size()) {
				return null;
			}
			return ((Connection)clients.get(index)).name;
		}
	}
}
