/*
 * Robolectric tests that drive BluetoothInterface's static API against shadowed Bluetooth: shadows
 * set up the adapter, devices, sockets and activity manager, broadcasts imitate discovery, and
 * reflection reaches its private threads and sockets to feed and check traffic. Because those
 * threads live in static fields, the @After step calls ServiceStop and Stop and turns Bluetooth
 * support back on, so no test inherits another's state.
 */
package com.obririx.bomberman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BluetoothInterfaceTest {
    /**
     * The tests set up this default adapter through its shadow and expect BluetoothInterface to
     * report the same state.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void stop() {
        BluetoothInterface.ServiceStop();
        BluetoothInterface.Stop();
        // Support goes back on because returnCodesFollowTheServiceAndAdapterState turns it off,
        // and later tests need an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    /**
     * Reads a private field by reflection; a null owner reads a static field, as the tests do for
     * mControl, mServer and mClient.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Makes the shadow activity manager report one task with top in front, so a test can put the
     * system enable screen on top and later bring the game back.
     */
    private static void topActivity(Activity activity, ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Sends the broadcasts of one whole discovery (started, one found per device, then finished)
     * and calls Host.idle before the caller inspects the results.
     */
    private static void found(Activity activity, BluetoothDevice... devices) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice d : devices)
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.idle();
    }

    /** The bytes the game sent to the peer's socket, waiting up to 10 s for them. */
    private static String sent(BluetoothSocket socket, int n) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() is polled instead of making a blocking read, so a missing send fails the
        // assertion instead of hanging the test.
        assertTrue(Host.waitFor(() -> { try { return sink.available() >= n; } catch (Exception e) { return false; } }));
        byte[] b = new byte[n];
        assertEquals(n, sink.read(b));
        return new String(b);
    }

    /**
     * Writes data into the socket's input stream and flushes it, as if the peer had sent it.
     */
    private static void receive(BluetoothSocket socket, String data) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(data.getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    @Test
    public void deviceCheckAsksToEnableThenReportsAndIdentityIsTheAdapters() throws Exception {
        Activity activity = Host.launch().get();
        // Bluetooth starts off and the system enable screen is on top, so DeviceCheck has to ask
        // for enabling and report processing.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        topActivity(activity, new ComponentName("com.android.settings", "com.android.settings.RequestEnable"));
        BluetoothInterface.ServiceStart();
        // The control thread is taken right after ServiceStart so the test can wait for it to end
        // once Bluetooth is on.
        Thread control = (Thread) field(null, BluetoothInterface.class, "mControl");
        assertFalse(BluetoothInterface.CheckEnable());
        assertEquals(BluetoothInterface.ERROR_PROCESSING, BluetoothInterface.DeviceCheck());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(BluetoothInterface.ERROR_PROCESSING, BluetoothInterface.DeviceCheck());
        // A second DeviceCheck while the request is still pending starts no second enable
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(adapter).setEnabled(true);
        // Enabling the adapter and putting the game activity back on top lets the control thread
        // finish, and DeviceCheck then reports success.
        topActivity(activity, activity.getComponentName());
        control.join(10000);
        assertFalse(control.isAlive());
        assertEquals(BluetoothInterface.ERROR_SUCCESS, BluetoothInterface.DeviceCheck());
        assertTrue(BluetoothInterface.CheckEnable());
        BluetoothInterface.SetDeviceName("BombT1");
        assertEquals("BombT1", BluetoothInterface.GetDeviceName());
        assertEquals("00:11:22:33:44:55", BluetoothInterface.GetMacAddress());
        BluetoothInterface.ServiceStop();
        // After ServiceStop, DeviceCheck answers as if the service had never started.
        assertEquals(BluetoothInterface.ERROR_SERVICE_NOT_START, BluetoothInterface.DeviceCheck());
    }

    @Test
    public void searchKeepsDevicesWithThePrefix() throws Exception {
        Activity activity = Host.launch().get();
        shadowOf(adapter).setEnabled(true);
        BluetoothInterface.ServiceStart();
        assertEquals(BluetoothInterface.ERROR_SUCCESS, BluetoothInterface.SearchStart("Bomb"));
        assertTrue(BluetoothInterface.SearchStatus());
        // A new search while one runs: the end of the cancelled discovery, arriving late, does not end it.
        assertEquals(BluetoothInterface.ERROR_SUCCESS, BluetoothInterface.SearchStart("Bomb"));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Only BombHost matches: Phone lacks the prefix, and the third device has no name at all.
        found(activity, device("AA:BB:CC:DD:EE:01", "BombHost"), device("AA:BB:CC:DD:EE:02", "Phone"),
                device("AA:BB:CC:DD:EE:03", null));
        // Entries take the form name/address.
        assertArrayEquals(new String[] {"BombHost/AA:BB:CC:DD:EE:01"}, BluetoothInterface.GetSearchNameList());
        // The end of discovery unregistered the receiver (then reported the list to native code).
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        assertEquals(BluetoothInterface.ERROR_SUCCESS, BluetoothInterface.SearchStop());
        assertFalse(BluetoothInterface.SearchStatus());
    }

    @Test
    public void hostAcceptsAClientExchangesDataAndAsksForDiscoverable() throws Exception {
        Activity activity = Host.launch().get();
        shadowOf(adapter).setEnabled(true);
        // ServerStart succeeds here without a prior ServiceStart, leaving a server thread that
        // holds a listening socket in serverSocket.
        assertEquals(BluetoothInterface.ERROR_SUCCESS, BluetoothInterface.ServerStart(1));
        Object server = field(null, BluetoothInterface.class, "mServer");
        BluetoothServerSocket listener = (BluetoothServerSocket) field(server, BluetoothServerThread.class, "serverSocket");
        // The shadow listener accepts a simulated client named BombGuest and returns the peer's
        // end of the connection.
        BluetoothSocket peer = shadowOf(listener).deviceConnected(device("11:22:33:44:55:66", "BombGuest"));
        // The count is waited for because the accept is handled off the test thread.
        assertTrue(Host.waitFor(() -> BluetoothInterface.GetDeviceConnections() == 1));
        assertEquals("BombGuest", BluetoothInterface.GetDeviceListIndex(0));
        assertNull(BluetoothInterface.GetDeviceListIndex(1));
        receive(peer, "hi");
        BluetoothInterface.Send("yo".getBytes());
        assertEquals("yo", sent(peer, 2));
        // The adapter is not yet discoverable, so BeaconStart asks the system for 30 seconds of
        // discoverability and reports processing.
        assertEquals(BluetoothInterface.ERROR_PROCESSING, BluetoothInterface.BeaconStart(30));
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
        assertEquals(30, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // Suspend is expected to fail while a client is connected and to succeed once the client
        // has hung up.
        assertFalse(BluetoothInterface.Suspend());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertEquals(BluetoothInterface.ERROR_SUCCESS, BluetoothInterface.BeaconStart(30));
        // Closing the feeder ends the peer's stream, which drops the connection count to 0.
        shadowOf(peer).getInputStreamFeeder().close();
        assertTrue(Host.waitFor(() -> BluetoothInterface.GetDeviceConnections() == 0));
        assertTrue(BluetoothInterface.Suspend());
        ((Thread) server).join(10000);
        assertFalse(((Thread) server).isAlive());
    }

    @Test
    public void joinConnectsExchangesDataAndEndsOnHangUp() throws Exception {
        Activity activity = Host.launch().get();
        shadowOf(adapter).setEnabled(true);
        BluetoothInterface.ServiceStart();
        BluetoothInterface.SearchStart("Bomb");
        found(activity, device("AA:BB:CC:DD:EE:10", "BombHost0"), device("AA:BB:CC:DD:EE:11", "BombHost1"));
        // The address is the index in the search's name list.
        String second = BluetoothInterface.GetSearchNameList()[1];
        // ClientStart runs on a separate daemon thread and its result is awaited for at most 10 s,
        // so a connect that blocks fails the test instead of hanging it.
        FutureTask<Integer> join = new FutureTask<>(() -> BluetoothInterface.ClientStart(1)); // from the game's thread
        Thread game = new Thread(join);
        game.setDaemon(true);
        game.start();
        assertEquals(BluetoothInterface.ERROR_SUCCESS, (int) join.get(10, TimeUnit.SECONDS));
        Thread client = (Thread) field(null, BluetoothInterface.class, "mClient");
        // The socket is inspected only after the client thread has set its read field, which the
        // test treats as the sign that the connection is up.
        assertTrue(Host.waitFor(() -> { try { return field(client, BluetoothClientThread.class, "read") != null; } catch (Exception e) { return false; } }));
        BluetoothSocket socket = (BluetoothSocket) field(client, BluetoothClientThread.class, "clientSocket");
        // ClientStart(1) must have connected to the second entry's address, the text after its
        // slash.
        assertEquals(second.substring(second.indexOf('/') + 1), socket.getRemoteDevice().getAddress());
        assertTrue(socket.isConnected());
        receive(socket, "ab");
        BluetoothInterface.Send("cd".getBytes());
        assertEquals("cd", sent(socket, 2));
        // Closing the input acts as the host hanging up, and the client thread must then end
        // within 10 s.
        shadowOf(socket).getInputStreamFeeder().close();
        client.join(10000);
        assertFalse(client.isAlive());
    }

    @Test
    public void returnCodesFollowTheServiceAndAdapterState() throws Exception {
        // Only the activity is set and the service never starts, so every call reports not started
        // or gives an empty value.
        BluetoothInterface.SetActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(BluetoothInterface.ERROR_SERVICE_NOT_START, BluetoothInterface.SearchStart("Bomb"));
        assertEquals(BluetoothInterface.ERROR_SERVICE_NOT_START, BluetoothInterface.SearchStop());
        assertEquals(BluetoothInterface.ERROR_SERVICE_NOT_START, BluetoothInterface.DeviceCheck());
        assertFalse(BluetoothInterface.CheckEnable());
        assertEquals("", BluetoothInterface.GetDeviceName());
        assertNull(BluetoothInterface.GetSearchNameList());
        shadowOf(adapter).setEnabled(false);
        BluetoothInterface.ServiceStart();
        assertEquals(BluetoothInterface.ERROR_DEVICE_DISABLE, BluetoothInterface.SearchStart("Bomb"));
        assertEquals(BluetoothInterface.ERROR_DEVICE_DISABLE, BluetoothInterface.SearchStop());
        assertNull(BluetoothInterface.GetSearchNameList());
        // With the adapter name cleared to null, GetDeviceName falls back to DummyDevice.
        adapter.setName(null);
        assertEquals("DummyDevice", BluetoothInterface.GetDeviceName());
        BluetoothInterface.ServiceStop();
        // A device without Bluetooth: no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without an adapter, ServerStart fails outright; after ServiceStart, DeviceCheck still
        // reports the service as not started, while SearchStart reports the device as unsupported.
        assertEquals(BluetoothInterface.ERROR_FAILUE, BluetoothInterface.ServerStart(1));
        BluetoothInterface.ServiceStart();
        assertEquals(BluetoothInterface.ERROR_SERVICE_NOT_START, BluetoothInterface.DeviceCheck());
        assertEquals(BluetoothInterface.ERROR_DEVICE_NOT_SUPPORT, BluetoothInterface.SearchStart("Bomb"));
        assertFalse(BluetoothInterface.CheckEnable());
    }
}
