/*
 * Static entry points that native code calls to drive Bluetooth. ServiceStart creates the
 * BluetoothControl and SetActivity supplies the Activity used for prompts and receivers. The other
 * calls map onto the control, the server thread and the client thread held in static fields.
 * Return values follow the ERROR_ codes: 1 for success, 0 for in progress, negatives for failures.
 * ClientStart picks from the list a completed SearchStart produced. Send goes to whichever of
 * server or client exists, and Stop or Suspend tears them down.
 */
package com.obririx.bomberman;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

public class BluetoothInterface {

	private static final String SUBTAG = "BluetoothInterface:";
	private static final String TAG = "SPP";
	private static final boolean D = false;	// Logの有効、無効

	/**
	 * Must be set before DeviceCheck, SearchStart or BeaconStart, which pass it on.
	 */
	public static Activity activity;

	private static BluetoothControl mControl = null;
	private static BluetoothServerThread mServer = null;
	private static BluetoothClientThread mClient = null;
	
	private static final String DUMMY_NAME = "DummyDevice";

	/**
	 * checkEnable's 0, 1 and -1 map onto ERROR_PROCESSING, ERROR_SUCCESS and ERROR_DEVICE_DISABLE.
	 */
	public static final int ERROR_PROCESSING				= 0;	// 処理中
	public static final int ERROR_SUCCESS					= 1;	// 成功
	public static final int ERROR_SERVICE_NOT_START			= -1;	// サービスが開始していない
	public static final int ERROR_DEVICE_NOT_SUPPORT		= -2;	// デバイスが非対応
	public static final int ERROR_DEVICE_DISABLE			= -3;	// デバイス、または接続が無効
	public static final int ERROR_FAILUE					= -4;	// サービスが失敗した

	/**
	 * サーバへの接続ルーチン
	 * @return エラーコード
	 */
	public static int ClientStart(int index) {

		if (D) { Log.i(TAG, SUBTAG + "ClientStart is Called."); }
		
		// Walks the found-device set to position index and starts a client thread for that device;
		// e.g. index 2 skips two devices and connects the third. An index past the end, or an
		// empty list, starts nothing and still returns ERROR_SUCCESS. mControl must exist.
		int result = ERROR_SUCCESS;

		Iterator iterator = mControl.GetDeviceList().iterator();
		while (iterator.hasNext()) {
			if (index != 0) {
				// index is the position in the search list: skip the devices before it
				iterator.next();
				index--;
				continue;
			}
			try {
				mClient = new BluetoothClientThread((BluetoothDevice)iterator.next());
				mClient.start();
			} catch(IOException e) {
				result = ERROR_FAILUE;
			}
			// Stops after one attempt, so at most one client thread starts per call; the previous
			// mClient reference is overwritten.
			break;
		}
		
		return result;
	}
	
	/**
	 * 接続検索結果の受信
	 */
	public static int DeviceCheck() {
		
		if (D) { Log.i(TAG, SUBTAG + "DeviceCheck is Called."); }
		
		// サービス停止時
		int iCheckResult = ERROR_SERVICE_NOT_START;
		boolean hasAdapter = false;
		
		// Without a control the result stays ERROR_SERVICE_NOT_START; with a control but no
		// adapter it also keeps that value.
		if ( mControl != null ) {
			hasAdapter = mControl.checkDevice();
			// Passing the activity lets checkEnable prompt the user. While the prompt is pending
			// each call returns ERROR_PROCESSING, and the final answer arrives through the
			// DEVICEACTIVATED callback from the control's run loop.
			if (hasAdapter) {
				// デバイス対応中
				iCheckResult = mControl.checkEnable(activity);
		
				if (D) { Log.i(TAG, SUBTAG + "mControl.checkEnable iCheckResult=" + iCheckResult); }
				
				if (iCheckResult==0) {
					// 接続確認処理中
					iCheckResult = ERROR_PROCESSING;
				} else if (iCheckResult==-1) {
					// デバイスが無効
					iCheckResult = ERROR_DEVICE_DISABLE;
				} else {
					// 処理終了
					iCheckResult = ERROR_SUCCESS;
				}
			}
		}

		return iCheckResult;
	}
	
	/**
	 * ブルートゥースの利用有無を確認
	 * @return 利用可か否か
	 */
	public static boolean CheckEnable() {
		
		if (D) { Log.i(TAG, SUBTAG + "CheckEnable() is Called." ); }

		boolean enabled = false;		// 最終結果
		
		if ( mControl != null ) {
			enabled = mControl.checkDevice();
			if (enabled) {
				// A null activity checks the current state only and never prompts; a result of 1
				// also sends a DEVICEACTIVATED callback.
				int enableState = mControl.checkEnable(null);
				
				if (D) { Log.i(TAG, SUBTAG + "CheckEnable() iValue = " + enableState); }
				
				if (enableState == -1) {
					enabled = false;
				}
			} else {
				if (D) { Log.i(TAG, SUBTAG + "not exist ble device" ); }
			}
		}

		return enabled;
	}
	
	/**
	 * デバイス名の設定
	 * @param deviceName 変更するデバイス名
	 */
	public static void SetDeviceName(String deviceName){
		
		if (D) { Log.i(TAG, SUBTAG + "SetDeviceName() is Called." ); }
		
		if (mControl != null) {
			mControl.setLocalDeviceName(deviceName);
		}

		if (D) { Log.i(TAG, SUBTAG + "deviceName =" + deviceName); }

		return;
	}
	
	/**
	 * デバイス名の取得
	 * @return デバイス名
	 */
	public static String GetDeviceName() {
		// DUMMY_NAME replaces a null from the adapter; without a control, this initial value is
		// returned unchanged.
		String deviceName = "";
		if ( mControl != null ) {
			deviceName = mControl.getLocalDeviceName();
		}
		if (deviceName == null) {
			if (D) { Log.i(TAG, SUBTAG + "getLocalDeviceName is null" ); }
			deviceName = DUMMY_NAME;	// ダミーで送る
		}
		if (D) { Log.i(TAG, SUBTAG + "deviceName =" + deviceName); }

		return deviceName;
	}
	
	/**
	 * デバイスのMACアドレス取得
	 * @return MACアドレス
	 */
	public static String GetMacAddress() {
		String macAddress = null;
		if ( mControl != null ) {
			macAddress = mControl.getLocalMacAddress();
		}
		return macAddress;
	}
	
	/**
	 * Null when there is no control or adapter, or Bluetooth is off; otherwise the last search's
	 * names as "name/address".
	 */
	public static String[] GetSearchNameList() {
		String deviceNames[] = null;
		// Bluetoothチェック
		if (mControl != null && mControl.checkDevice()) {
			int enableState = mControl.checkEnable(null);
			if (enableState == -1) {
				// ブルートゥースが無効
			} else {
				// ブルートゥースが有効
				deviceNames = mControl.GetDeviceNameList();
			}
		}
		
		return deviceNames;
	}
	/**
	 * デバイスの検索
	 * @param identifier 識別デバイス名
	 * @return 検索状態
	 */
	public static int SearchStart(String identifier) {

		if (D) { Log.i(TAG, SUBTAG + "SearchStart() is Called." ); }

		// サービス停止時
		int stateSearch = ERROR_SERVICE_NOT_START;

		// Outcomes: DEVICE_NOT_SUPPORT with no adapter, DEVICE_DISABLE when Bluetooth is off,
		// otherwise the search starts and this returns ERROR_SUCCESS at once. The list comes later
		// through SEARCHCOMPLETE.
		if ( mControl != null ) {
			if (D) { Log.i(TAG, SUBTAG + "START Bluetooth Searching" ); }
			// サービス起動時
			boolean hasAdapter = mControl.checkDevice();
			if (hasAdapter) {
				if (D) { Log.i(TAG, SUBTAG + "exist ble device" ); }
				// デバイス対応中
				int enableState = mControl.checkEnable(null);
				if (enableState == -1) {
					// デバイスが無効
					stateSearch = ERROR_DEVICE_DISABLE;										
					if (D) { Log.i(TAG, SUBTAG + "not ready ble device" ); }
				} else {
					// デバイスが有効
					mControl.SearchStartDevices(activity, identifier);
					stateSearch = ERROR_SUCCESS;										
					if (D) { Log.i(TAG, SUBTAG + "ready ble device" ); }
				}
			} else {
				// デバイス非対応
				stateSearch = ERROR_DEVICE_NOT_SUPPORT;
				if (D) { Log.i(TAG, SUBTAG + "not exist ble device" ); }
			}
		}else{
			if (D) { Log.i(TAG, SUBTAG + "not exist ble service" ); }
		}
		
		return stateSearch;
	}

	/**
	 * デバイスの検索状況
	 * @return 検索状況
	 */
	public static boolean SearchStatus() {
		boolean searching = false;

		if ( mControl == null ) {
			searching = false;
		} else {
			// True while the adapter is discovering, whichever caller started it.
			searching = mControl.IsSearchingDevices();
		}
		return searching;
	}
	/**
	 * デバイスの検索停止
	 * @return 検索状況
	 */
	public static int SearchStop() {
		// サービス停止時
		int stateSearch = ERROR_SERVICE_NOT_START;

		// With a control but no adapter, the result stays ERROR_SERVICE_NOT_START.
		if ( mControl != null ) {
			// サービス起動時
			boolean hasAdapter = mControl.checkDevice();
			if (hasAdapter) {
				// デバイス対応中
				int enableState = mControl.checkEnable(null);
				if (enableState == -1) {
					// デバイスが無効
					stateSearch = ERROR_DEVICE_DISABLE;										
					if (D) { Log.i(TAG, SUBTAG + "not ready ble device" ); }
				} else {
					// デバイスが有効
					mControl.SearchStopDevices();
					stateSearch = ERROR_SUCCESS;										
				}
			}
		}else{
			if (D) { Log.i(TAG, SUBTAG + "ble not exist service" ); }
		}
		
		return stateSearch;
	}
	
	/**
	 * 接続の検索開始
	 * @return 提供数
	 */
	public static int BeaconStart(int count) {
		
		if (D) { Log.i(TAG, SUBTAG + "BeaconStart is Called."); }
		
		int result = ERROR_FAILUE;
		
		// Discoverable timeout default value
		int duration = 120;
		if (count > 0)
			duration = count;
		// A 0 from BroadcastBeacon is reported as still processing; any other value is reported as
		// success.
		if (mServer.BroadcastBeacon(duration, activity) == 0) {
			result = ERROR_PROCESSING;//PROCESSING
		}
		else{
			result = ERROR_SUCCESS;//SUCCESS
		}
		
		return result;
	}
	/**
	 * 送信処理
	 */
	public static void Send(byte[] bData) {
		
		if (D) { Log.i(TAG, SUBTAG + "Send is Called."); }

		// If both server and client exist, the data goes through each; their return values are not
		// passed back.
		if (mServer != null) {
			if (D) { Log.i(TAG, SUBTAG + "server is not null"); }
			mServer.send(bData);
		}
		if (mClient != null) {
			if (D) { Log.i(TAG, SUBTAG + "client is not null"); }
			mClient.send(bData);
		}
	}
	/**
	 * サーバの受信
	 * @return
	 */
	public static int ServerStart(int serverType) {
		
		if (D) { Log.i(TAG, SUBTAG + "ServerStart is Called."); }
		
		int result = ERROR_SUCCESS;

		// Only the first call creates a server; later calls return ERROR_SUCCESS without touching
		// it or using serverType.
		if (mServer == null) {
			try {
				mServer = new BluetoothServerThread(serverType);
				mServer.start();
			} catch (IOException e) {
				result = ERROR_FAILUE;
			}
		}	
		return result;
	}
	/**
	 * サーバの受信モード設定
	 */
	public static void ServerAcceptMode(boolean bAccept) {
		if (D) { Log.i(TAG, SUBTAG + "ServerAcceptMode is Called."); }
		if (mServer != null) mServer.accept(bAccept);
	}
	/**
	 * サーバの受信停止
	 */
	public static void Stop() {
		if (D) { Log.i(TAG, SUBTAG + "Stop is Called."); }
		// References are dropped right after cancel, so a new start can begin while the old
		// threads still wind down.
		if (mServer != null) {
			mServer.cancel();
			mServer = null;
		}
		if (mClient != null) {
			mClient.cancel();
			mClient = null;
		}

		if (mControl != null) {
			mControl.SearchStopDevices();
		}

	}

	/**
	 * サーバの受信停止
	 */
	public static boolean Suspend() {
		boolean stopped = false;

		if (D) { Log.i(TAG, SUBTAG + "Suspend is Called."); }

		// Does nothing while the control's enable request is outstanding. The server is kept while
		// IsBluetoothDiscoverbleAnswer is true, and the client is stopped in every other case.
		// Returns true if either was stopped.
		if (mControl == null || !mControl.IsBluetoothEnableInquiry()) {
			if (mServer != null) {
				if (!mServer.IsBluetoothDiscoverbleAnswer()) {
					mServer.cancel();
					mServer = null;
					stopped = true;
				}
			}
			if (mClient != null) {
				mClient.cancel();
				mClient = null;
				if (mControl != null) {
					mControl.SearchStopDevices();
				}				
				stopped = true;
			}
		}
		
		return stopped;
	}
	
	/**
	 * サーバーにいくつのクライアントが接続しているか
	 */
	public static int GetDeviceConnections() {
		if (D) { Log.i(TAG, SUBTAG + "Bluetooth Inquiry is Called."); }
		// 0 when no server runs.
		if (mServer == null) return 0;
		return mServer.getDeviceConnections();
	}
	/**
	 * 接続デバイス名の取得
	 */
	public static String GetDeviceListIndex(int index) {
		if (D) { Log.i(TAG, SUBTAG + "Bluetooth ListIndex is Called."); }
		if (mServer == null) return null;
		return mServer.getDeviceNameListIndex(index);
	}
	/**
	 * サービスの開始
	 */
	public static void ServiceStart() {
		// サービスの開始
		
		if (D) { Log.i(TAG, SUBTAG + "ServiceStart is Called." ); }

		// Replaces any existing control without cancelling it; ServiceStop is what cancels the
		// current one.
		mControl = new BluetoothControl();
		mControl.start();
	}// ServiceStart 

	/**
	 * サービスの停止
	 */
	public static void ServiceStop() {
		// サービスの停止
		
		if (D) { Log.i(TAG, SUBTAG + "ServiceStop is Called." ); }

		if (mControl != null) {
			// cancel only ends the control's run loop; a search in progress is not stopped here.
			mControl.cancel();
			mControl = null;
		}
	}// ServiceStop 

	/**
	 * アクティビティの設定
	 */
	public static void SetActivity(Activity act) {
		// アクティビティの設定
		
		if (D) { Log.i(TAG, SUBTAG + "SetActivity is Called." ); }
		activity=act;
	}// SetActivity 

}// class
