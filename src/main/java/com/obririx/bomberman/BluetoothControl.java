/*
 * Wraps the local Bluetooth adapter for native code. It checks that an adapter exists and is on,
 * asks the user to turn it on, searches nearby devices whose names start with a given prefix, and
 * reads or sets the local name and address. Results go back through the native callbackReciver
 * with factor DEVICEACTIVATED or SEARCHCOMPLETE. A search registers one broadcast receiver that
 * collects matching devices into mSearchDeviceAdapter and reports their names when its discovery
 * finishes. When checkEnable has launched the system enable request, the run loop waits until the
 * requesting activity is on top again, then reports whether the adapter ended up enabled.
 */
package com.obririx.bomberman;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothControl extends Thread {
	
	private static final String SUBTAG = "BluetootheControl:";
	private static final String TAG = "SPP";
	private static final boolean D = false;	// Logの有効、無効
	
	// コールバック要因定数定義
	private static final int COLLBACK_FACTOR_DEVICEACTIVATED					= 0;
	/**
	 * Sent with the formatted device names when a search's discovery finishes; DEVICEACTIVATED
	 * above is sent when the enabled check resolves.
	 */
	private static final int COLLBACK_FACTOR_SEARCHCOMPLETE						= 1;
	
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE						= 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE					= 2;
	/**
	 * Request code for the enable request. onActivityResult here does nothing, so the outcome is
	 * found by polling in run.
	 */
	private static final int REQUEST_ENABLE_BLUETOOTH							= 3;
		
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Devices found in the current search. GetDeviceNameList and BluetoothInterface.ClientStart
	 * both walk this set in its iteration order, so an index into the name list picks the same
	 * device while the set is unchanged.
	 */
	Set mSearchDeviceAdapter = new HashSet();
	/**
	 * Set while the enable request started by checkEnable is outstanding; run clears it once the
	 * requesting activity is back on top.
	 */
	private volatile boolean fBluetoothEnableInquiry = false;
	/**
	 * A DISCOVERY_FINISHED seen while this is false is ignored by the receiver.
	 */
	private volatile boolean fDiscoveryStarted = false;		// this search's discovery has started

	private volatile boolean waitLoop = true;				// ループ用フラグ
	Activity mActivity = null;
	String identifier = "";

	static {
		// Loads the native library that backs callbackReciver; this runs once, when the class is
		// first initialised.
		System.loadLibrary("bomberman");		// ライブラリ設定
	}
	
	/**
	 * コンストラクタ
	 */
	public BluetoothControl() {
		if (D) {Log.i(TAG, SUBTAG + "BluetootheControl is Called." ); }
		// Get local Bluetooth adapter
		if (this.mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		// A null adapter means the device has no Bluetooth; checkDevice reports this to callers,
		// and methods that use the adapter directly assume it is present.
		if(mBluetoothAdapter != null){
			if (D) {Log.i(TAG, SUBTAG + "Create Bluetooth Interface Success." ); }
			waitLoop = true;
		} else {
			if (D) {Log.i(TAG, SUBTAG + "Create Bluetooth Interface failed." ); }
		}
	}

	/**
	 * BluetoothControlコールバック関数
	 * @param iFactor 要因定数
	 * @param iSuccess 成功失敗
	 * @param data データ配列
	 * @return 成功失敗
	 */
	final native int callbackReciver(int iFactor, int iSuccess, String[] data);

	public Set GetDeviceList(){
		return mSearchDeviceAdapter;
	}
	
	public String[] GetDeviceNameList(){
		// Builds "name/address" strings in set order; a device whose name is null yields "null/"
		// followed by its address, because of string concatenation.
		String deviceNames[] = new String[mSearchDeviceAdapter.size()];
		int i = 0;
		Iterator iterator = mSearchDeviceAdapter.iterator();
		while (iterator.hasNext()) {
			BluetoothDevice device = (BluetoothDevice)iterator.next();
			deviceNames[i] = device.getName() + "/" + device.getAddress();
			i++;
		}
		return deviceNames;
	}
	
	public boolean IsBluetoothEnableInquiry() {
		return fBluetoothEnableInquiry;
	}

	public boolean IsSearchingDevices() {
		// サービスが検索中
		return mBluetoothAdapter.isDiscovering();
	}
	
	/**
	 * Each search starts from an empty list. If a search is already running, the receiver is
	 * unregistered first so it is not registered twice. One receiver is registered for four
	 * actions, and it unregisters itself when the discovery it saw start finishes, so a late end
	 * of a cancelled discovery does not end the new search.
	 */
	public synchronized void SearchStartDevices(final Activity activity, String strIdentifier) {
		if (D) { Log.i(TAG, SUBTAG + "SearchDevices is Called." ); }

		identifier = strIdentifier; 
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
			activity.unregisterReceiver(discoveryReceiver);					// レシーバの登録解除
		}
		// Cleared before the receiver is registered, so the reported list holds only devices from
		// this search.
		mSearchDeviceAdapter.clear();
		mActivity = activity;
		fDiscoveryStarted = false;

		IntentFilter DeviceDiscoveryStartedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);	// 登録イベント内容
		activity.registerReceiver(discoveryReceiver, DeviceDiscoveryStartedFilter);
		// When discovery finds a device
		IntentFilter DeviceFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);				// 登録イベント内容
		activity.registerReceiver(discoveryReceiver, DeviceFoundFilter);
		
		IntentFilter DeviceNameChangedFilter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);	// 登録イベント内容
		activity.registerReceiver(discoveryReceiver, DeviceNameChangedFilter);
		
		// When discovery is finished
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);				// 登録イベント内容
		activity.registerReceiver(discoveryReceiver, filter);										// レシーバの登録設定
		// Returns at once; devices arrive later through discoveryReceiver on the main thread.
		mBluetoothAdapter.startDiscovery();													// デバイスの検索開始
	}
	
	/**
	 * Does not unregister the receiver; that is left to discoveryReceiver when it sees the
	 * discovery finish.
	 */
	public void SearchStopDevices() {
		// サービスが検索中
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}
	
	/**
	 * クライアントの停止
	 */
	public void cancel() {
		if (D) { Log.i(TAG, SUBTAG + "cancel is Called."); }
		
		// Ends the run loop, which otherwise keeps running until an enable request from
		// checkEnable resolves.
		waitLoop = false;
	}
	
	public boolean checkDevice() {
		// True only when a default adapter was found at construction.
		boolean hasAdapter = false;
		if (mBluetoothAdapter != null) {
			// Bluetoothデバイス有り
			hasAdapter = true;
		}
		if (D) { Log.i(TAG, SUBTAG + "return deviceenable=" + hasAdapter); }
		return hasAdapter;
	}
	
	/**
	 * One receiver object serves all four filters, so one unregisterReceiver call removes every
	 * registration at once.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (D) { Log.i(TAG, SUBTAG + "DevieFoundReceiver Is Called"  ); }

			// Bluetooth探索開始時
			if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				if (D) { Log.i(TAG, SUBTAG + "Discovery Started"  ); }
				fDiscoveryStarted = true;
			}
				
			// Bluetoothデバイスが範囲外から接続時
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String strName = device.getName();
				// Devices with no name yet are skipped here; a later NAME_CHANGED with a matching
				// name can still add them.
				if ( (strName != null) && (strName.startsWith(identifier)) ) {					// 予め決めた識別デバイス名
					if (D) { Log.i(TAG, SUBTAG + "No bonding device discovered: " + strName); }
					mSearchDeviceAdapter.add(device);											// 接続デバイスのバファに登録
				}
			}
			// デバイス名の変更
			if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String strName = device.getName();
				if (strName.startsWith(identifier)) {											// 予め決めた識別デバイス名
					if (D) { Log.i(TAG, SUBTAG + "Change Name: " + strName); }
					mSearchDeviceAdapter.add(device);											// 接続デバイスのバファに登録
				}
			}
			
			// Bluetooth検索時
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && fDiscoveryStarted) {
				
				mActivity.unregisterReceiver(this);					// レシーバの登録解除
				if (D) { Log.i(TAG, SUBTAG + "Discovery Finish"  ); }
				callbackReciver(COLLBACK_FACTOR_SEARCHCOMPLETE, 0, GetDeviceNameList());
			}
		}
	};//discoveryReceiver

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * 接続が有効か確認
	 */
	public int checkEnable(Activity activity) {
		if (D) { Log.i(TAG, SUBTAG + "CheckBluetoothEnable is Called."); }
		
		// Returns 1 and calls back DEVICEACTIVATED with 1 when the adapter is on. With a null
		// activity it returns -1 when off and does nothing more. With an activity and the adapter
		// off, it launches the enable request and returns 0. Calls made while that request is
		// pending return 0 without asking again, and run reports the outcome.
		int result = 0;
		if ( activity == null) {
			if (mBluetoothAdapter.isEnabled()) {
				if (D) { Log.i(TAG, SUBTAG + "the device");}
				result = 1;
				callbackReciver(COLLBACK_FACTOR_DEVICEACTIVATED, result, new String[0]);
			} else {
				if (D) { Log.i(TAG, SUBTAG + "RESULT connect to bluetoothdevice Failed"); }
				result = -1;
			}
			return result;
		}else{
			if (fBluetoothEnableInquiry) {
				if (D) { Log.i(TAG, SUBTAG + "CheckBluetoothEnable is NOT Ready"); }
				return result;
			}
			if (mBluetoothAdapter.isEnabled()) {
				if (D) { Log.i(TAG, SUBTAG + "the device is enable");}
				result = 1;
				callbackReciver(COLLBACK_FACTOR_DEVICEACTIVATED, result, new String[0]);
			} else {
				mActivity = activity;
				if (D) { Log.i(TAG, SUBTAG + "request enable bluetooth"); }
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
				// Set after launching, so run starts watching for the user's return from the
				// system screen.
				fBluetoothEnableInquiry = true;
			}
		}

		return result;
	}
	/**
	 * デバイス名の変更
	 * @param name 変更するデバイス名
	 */
	public void setLocalDeviceName(String name) {
		// デインロカルの場合のデバイス名変更
		if ( mBluetoothAdapter != null ) {
			mBluetoothAdapter.setName(name);
		}
	}
	/**
	 * デバイス名の取得
	 * @return デバイス名
	 */
	public String getLocalDeviceName() {
		if ( mBluetoothAdapter != null ) {
			return mBluetoothAdapter.getName();
		}
		return null;
	}
	
	/**
	 * MACアドレスの取得
	 * @return MACアドレス
	 */
	public String getLocalMacAddress() {
		if ( mBluetoothAdapter != null ) {
			if (D) { Log.d(TAG, SUBTAG + "getLocalMacAddress Called"); }
			return mBluetoothAdapter.getAddress();			
		}
		return null;
	}
	/**
	 * スレッドの処理
	 */
	@Override
	public void run() {
		if (D) { Log.i(TAG, SUBTAG + "run is Called."); }
		// Sent as the data for DEVICEACTIVATED so native code gets an empty array rather than
		// null.
		String[] noData = {};
		
		// Polls continuously, doing work only while an enable request is pending, and exits after
		// reporting that result once.
		while (waitLoop) {
			if (D) { Log.i(TAG, SUBTAG + "run is Called waitLoop = " + waitLoop); }
			if (fBluetoothEnableInquiry) {
				ActivityManager activityManager = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
				// The first entry is the task in front. When its top activity is the class that
				// launched the request, the system screen is taken as closed.
				List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(3);
				ComponentName componentName = tasks.get(0).topActivity;
				if (componentName.getClassName().equals(mActivity.getClass().getName())) {
					fBluetoothEnableInquiry = false;
					// Reports -1 if Bluetooth is still off and 1 if it is now on; the loop then
					// ends, so one instance reports at most one enable result.
					if (!mBluetoothAdapter.isEnabled()) {
						if (D) { Log.i(TAG, SUBTAG + "RESULT connect to bluetoothdevice"); }
						callbackReciver(COLLBACK_FACTOR_DEVICEACTIVATED, -1, noData);
					} else {
						if (D) { Log.i(TAG, SUBTAG + "RESULT connect to bluetoothdevice Success"); }
						callbackReciver(COLLBACK_FACTOR_DEVICEACTIVATED, 1, noData);
					}
					waitLoop = false;
				}
			}
		}
	}
}
