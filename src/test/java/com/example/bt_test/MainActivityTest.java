/*
 * Robolectric tests of MainActivity: the list of bonded devices, the status text taken from the
 * A2DP state, and the toasts for unsupported Bluetooth, the permission result and the adapter
 * state. They also cover A2DP connect and disconnect through the profile proxy, the static headset
 * helpers, and ScreenOnReceiver logging the battery's plug state until the activity is destroyed.
 * Before each test four permissions are granted and the shadow adapter is enabled, so launch()
 * finds Bluetooth on and permitted unless a test changes that first. TedPermission.check reads the
 * granted permissions without showing a dialog, so its toast is already shown when launch()
 * returns.
 */
package com.example.bt_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shadow of the default adapter, through which tests set the enabled state, bonded devices,
     * profile states and proxies before launching.
     */
    private ShadowBluetoothAdapter adapter;

    @Before
    public void bluetoothOnAndPermitted() {
        Application app = RuntimeEnvironment.getApplication();
        // ACCESS_FINE_LOCATION is the one later denied to drive the denial path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
    }

    private BluetoothDevice bond(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BOND_BONDED has the value 12, which is why each expected list entry ends in "bonded
        // state : 12".
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    @Test
    public void listsBondedDevices() {
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(bond("Speaker", "00:11:22:33:44:55"));
        bonded.add(bond("Headphones", "66:77:88:99:AA:BB"));
        adapter.setBondedDevices(bonded);

        Set<Object> expected = new HashSet<>();
        expected.add("Speaker ==> 00:11:22:33:44:55===> bonded state : 12");
        expected.add("Headphones ==> 66:77:88:99:AA:BB===> bonded state : 12");
        // Compared as sets because the order in which a HashSet of devices is listed is not fixed.
        assertEquals(expected, new HashSet<>(listed(launch())));
    }

    @Test
    public void listsNotFoundedWhenNothingIsBonded() {
        // With no bonded devices the list holds exactly one placeholder entry.
        assertEquals(Collections.singletonList("Not Founded"), listed(launch()));
    }

    @Test
    public void statusTextTellsWhetherA2dpIsConnected() {
        adapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // Each launch reads the A2DP state again, so changing it between launches changes the
        // text.
        assertEquals("Bt device connected", status(launch()));

        adapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("disconnect A2DP device", status(launch()));
    }

    @Test
    public void startsWithoutBluetoothAndSaysSo() {
        // With Bluetooth unsupported the activity still starts, shows its toast and keeps the
        // disconnected status text.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = launch();
        assertTrue(ShadowToast.showedToast("이 장치는 Bluetooth를 지원하지 않습니다."));
        assertEquals("disconnect A2DP device", status(activity));
    }

    @Test
    public void permissionCheckToastsGrantedOrDenied() {
        launch();
        assertTrue(ShadowToast.showedToast("권한허가"));
        // Everything is granted here, so only the granted toast appears.
        assertFalse(ShadowToast.showedToast("권한거부"));

        // Denying one of the four is enough, because check reports a denial when any permission is
        // not granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        assertTrue(ShadowToast.showedToast("권한거부"));
    }

    @Test
    public void asksToTurnBluetoothOnOnlyWhenItIsOff() {
        MainActivity activity = launch();
        assertTrue(ShadowToast.showedToast("Bluetooth is already on"));
        // An adapter that is already on must not trigger an enable request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        adapter.setEnabled(false);
        activity = launch();
        assertTrue(ShadowToast.showedToast("Bluetooth turned on"));
        // With the adapter off, an ACTION_REQUEST_ENABLE activity is started for result, and the
        // status stays disconnected.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("disconnect A2DP device", status(activity));
    }

    @Test
    public void connectsA2dpAtStartAndOnEachConnectPress() {
        BluetoothDevice device = bondOne();
        BluetoothA2dp a2dp = mock(BluetoothA2dp.class);
        // The proxy is set before launch, so the single bonded device is connected during
        // start-up, and each connect press adds one more call, two in total.
        adapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);

        MainActivity activity = launch();
        verify(a2dp).connect(device);
        activity.findViewById(R.id.bt_connect).performClick();
        verify(a2dp, times(2)).connect(device);
    }

    @Test
    public void disconnectsA2dpOnceTheProxyHasArrived() {
        BluetoothDevice device = bondOne();
        BluetoothA2dp a2dp = mock(BluetoothA2dp.class);

        MainActivity activity = launch();
        activity.findViewById(R.id.bt_disconnect).performClick();
        // This proxy is set only after the first disconnect press, and that press must not reach
        // it; a later connect press followed by a disconnect press does.
        adapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        verify(a2dp, never()).disconnect(device);

        activity.findViewById(R.id.bt_connect).performClick();
        activity.findViewById(R.id.bt_disconnect).performClick();
        verify(a2dp).disconnect(device);
    }

    @Test
    public void headsetHelpersReturnTheProxysAnswer() {
        BluetoothDevice device = bond("Headset", "00:11:22:33:44:55");
        BluetoothHeadset headset = mock(BluetoothHeadset.class);
        when(headset.connect(device)).thenReturn(true);

        assertTrue(MainActivity.connectHeadset(headset, device));
        // An unstubbed mock returns false, so disconnectHeadset answers false until stubbed,
        // showing both helpers return the proxy's own result.
        assertFalse(MainActivity.disconnectHeadset(headset, device));
        when(headset.disconnect(device)).thenReturn(true);
        assertTrue(MainActivity.disconnectHeadset(headset, device));
    }

    @Test
    public void screenReceiverLogsHowTheBatteryChargesUntilDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // USB, AC and 0 (not plugged) are expected to log a USB message, a "DOC" message and
        // "unknown : 0" in turn.
        int[] plugged = {BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_AC, 0};
        for (int value : plugged) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, value));
        }
        // Sent broadcasts are queued, so the main looper is idled to deliver them before the logs
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ALT_INFO_SCREEN")) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains("battery charging by USB : "));
        assertTrue(logged.contains("battery charging by DOC : "));
        assertTrue(logged.contains("unknown : 0"));

        controller.destroy();
        // After destroy no ScreenOnReceiver may remain registered with the application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof ScreenOnReceiver);
        }
    }

    private BluetoothDevice bondOne() {
        BluetoothDevice device = bond("Speaker", "00:11:22:33:44:55");
        adapter.setBondedDevices(Collections.singleton(device));
        return device;
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so everything done at
        // start-up has already run when the tests inspect it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<Object> listed(MainActivity activity) {
        ListView list = activity.findViewById(R.id.bt_list_id);
        List<Object> items = new ArrayList<>();
        // Items are read through the list's adapter, so no layout pass is needed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text_view)).getText().toString();
    }
}
