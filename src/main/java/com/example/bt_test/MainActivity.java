/*
 * Turns Bluetooth on, lists bonded devices in a ListView, shows whether any A2DP device is
 * connected, and connects or disconnects one device over A2DP. onCreate works in order: it asks
 * for permissions, registers the receiver, prompts to enable Bluetooth and pauses for one second.
 * It then builds the bonded list, which sets targetDevice, sets the status text, wires the buttons
 * and makes a first A2DP proxy request. Proxies arrive asynchronously in mProfileListener, which
 * stores them and connects targetDevice; the Disconnect button uses the stored A2DP proxy.
 * Connecting and disconnecting call the profiles' non-public connect/disconnect methods through
 * reflection and return false if reflection fails.
 */
package com.example.bt_test;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists bonded devices, shows whether an A2DP device is connected, and connects or disconnects
 * targetDevice over A2DP through the profile proxy.
 */
public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = "ALT_BT_INFO_MAIN";

    /**
     * Request code for the system enable-Bluetooth prompt, which both bluetoothOn and make_bt_list
     * launch.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int SCAN_MODE_CONNECTABLE = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
    private BluetoothAdapter bluetoothAdapter = null;

    Button connect_btn;
    Button disconnect_btn;
    ListView bt_list_view ;
    ArrayList <String> bt_list;
    ArrayAdapter adapter;
    BluetoothSocket mSocket ;

    /**
     * Registered in onCreate and unregistered in onDestroy. Screen on/off broadcasts reach only
     * receivers registered at runtime, not ones declared in the manifest.
     */
    ScreenOnReceiver screenOnReceiver = new ScreenOnReceiver();

    BluetoothHeadset mBluetoothHeadset = null;
    BluetoothA2dp mBluetoothA2dp = null;
    /**
     * Written by make_bt_list with the last bonded device it iterates. It stays null when there
     * are no bonded devices or no adapter, yet it is still what the proxy listener and the
     * Disconnect button act on.
     */
    BluetoothDevice targetDevice;
    Intent aaa;

    private java.util.Timer expire_timer = null;

    /**
     * Receives the result of the TedPermission check started in checkPermission. It only shows a
     * toast, so nothing else in the activity waits for the grant.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Toast.makeText(getApplicationContext(), "권한허가", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            Toast.makeText(getApplicationContext(), "권한거부", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Each getProfileProxy call ends here once the proxy binds. An A2DP proxy immediately triggers
     * a connect to targetDevice, so every Connect press attempts a connection. The A2DP proxy it
     * replaces is closed.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(LOG_TAG, "onServiceConnected profile : " + profile);
            // Reached only if a HEADSET proxy is requested; both requests in this class ask for
            // A2DP.
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                Log.d(LOG_TAG, "get BluetoothProfile.HEADSET");
                connectHeadset(mBluetoothHeadset, targetDevice);
            } else if (profile == BluetoothProfile.A2DP) {
                // The identity check stops a proxy that is delivered again from being closed just
                // before it is stored and used.
                if (mBluetoothA2dp != null && mBluetoothA2dp != proxy) {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                }
                mBluetoothA2dp = (BluetoothA2dp) proxy;
                Log.d(LOG_TAG, "BluetoothProfile.A2DP");
                connectA2dp(mBluetoothA2dp, targetDevice);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(LOG_TAG, "onServiceDisconnected profile : " + profile);
            // Clearing the field makes the Disconnect button do nothing until a new proxy binds,
            // because that button checks for null.
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
                Log.d(LOG_TAG, "onServiceDisconnected : BluetoothProfile.HEADSET");
            } else if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
                Log.d(LOG_TAG, "onServiceDisconnected : BluetoothProfile.A2DP");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bt_list = new ArrayList <String> ();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.e(LOG_TAG, "Start check permission");

        // The ArrayAdapter wraps bt_list itself, so the clear and add calls in make_bt_list change
        // what the list view draws.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bt_list);
        if (adapter == null){
            Log.d(LOG_TAG, "adapter is  null");
        }

        checkPermission();

        // One receiver gets screen on/off and battery changes. ACTION_BATTERY_CHANGED is sticky,
        // so registerReceiver also delivers the current battery state right away.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        ifilter.addAction(Intent.ACTION_SCREEN_ON);
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(screenOnReceiver, ifilter);

        bt_list_view = findViewById(R.id.bt_list_id);
        bt_list_view .setAdapter(adapter);

        // bluetoothOn only launches the enable prompt and doesn't wait for the answer. The
        // one-second sleep blocks the main thread to give the adapter time. If Bluetooth is still
        // off, getBondedDevices returns an empty set and the list shows "Not Founded".
        bluetoothOn();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            make_bt_list();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reads the adapter-wide A2DP state once, at creation, not whether targetDevice in
        // particular is connected.
        update_text_view();

        connect_btn = findViewById(R.id.bt_connect);
        connect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Connect button clicked");

                if (bluetoothAdapter == null) {
                    Log.d(LOG_TAG, "bluetoothAdapter is null");
                } else {
                    Log.d(LOG_TAG, "bluetoothAdapter is not null");
                    // The A2DP proxy is delivered asynchronously to mProfileListener
                    bluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);
                    }


            }
        });

        disconnect_btn = findViewById(R.id.bt_disconnect);
        disconnect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the disconnect when no A2DP proxy has bound yet or the proxy service has
                // disconnected.
                if (mBluetoothA2dp != null) {
                    disconnectA2dp(mBluetoothA2dp, targetDevice);
                }
            }
        });

        // This startup request also connects to targetDevice as soon as the proxy arrives, without
        // any button press.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate; a receiver still registered when the
        // activity is destroyed leaks it.
        unregisterReceiver(screenOnReceiver);
        if (mBluetoothA2dp != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        }
        super.onDestroy();
    }

    /**
     * An ordinary method, not a framework override. It logs the action and matches ACL
     * connected/disconnected case-insensitively, but both branches are empty.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "==================================> ALT : " + action);

        if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
        } else {
            if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            }
        }
    }


    /**
     * Returns silently when there is no adapter. The "turned on" toast appears as soon as the
     * prompt is launched, before the user answers it.
     */
    private void bluetoothOn(){
        if (bluetoothAdapter == null) {
            return;
        }
        if(!bluetoothAdapter.isEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            Toast.makeText(getApplicationContext(),"Bluetooth turned on",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(),"Bluetooth is already on",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a non-null adapter. disable() turns the radio off without asking the user.
     */
    private void bluetoothOff(){
        bluetoothAdapter.disable();
        Toast.makeText(getApplicationContext(),"Bluetooth turned Off",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests the Bluetooth, fine-location and boot permissions through TedPermission, with
     * rationale and denial dialogs and a settings button. The result reaches permissionlistener
     * asynchronously, so onCreate carries on at once.
     */
    public void checkPermission(){

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("필요한 권한")
                .setRationaleMessage("이 앱을 사용하기 위해서는 여러 권한이 필요 합니다.")
                .setDeniedTitle("이 앱을 사용하기 위해서는 여러 권한이 필요 합니다.")
                .setDeniedMessage("거부함 설정 > [권한] 에서 다시 허용 할수 있습니다.")
                .setGotoSettingButtonText("설정")
                .setPermissions(android.Manifest.permission.BLUETOOTH,
                        android.Manifest.permission.BLUETOOTH_ADMIN,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
                .check();

    }

    /**
     * Rebuilds bt_list from bonded (paired) devices, not from connected ones. With no adapter it
     * shows a toast and leaves both the list and targetDevice untouched. With Bluetooth off it
     * also launches the enable prompt and still goes on.
     */
    public void make_bt_list() throws IOException {
        Log.d(LOG_TAG, "start to make bt list");
        if (bluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(),
                    "이 장치는 Bluetooth를 지원하지 않습니다.",
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        if (hasBluetoothA2dpConnected()) {
            Log.d(LOG_TAG, "founded A2DP");
            Log.d(LOG_TAG, "not need to pairing");
        }

        boolean a2dp_connected = false;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Clearing first keeps repeated calls, such as those from CustomTimer, from appending
        // duplicate rows.
        if (!bt_list.isEmpty()) {
            bt_list.clear();
        }

        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (BluetoothDevice device : pairedDevices) {

                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                int bond_state = device.getBondState();
                Log.d(LOG_TAG, "===>" + deviceName + " ==> " + deviceHardwareAddress + " state : " + bond_state + "A2DP = " + a2dp_connected);
                // A bonded device gives a row like "Name ==> address===> bonded state : 12", where
                // 12 is BluetoothDevice.BOND_BONDED.
                bt_list.add(deviceName + " ==> " + deviceHardwareAddress + "===> bonded state : " + bond_state);
                // Overwritten on every pass, so with three bonded devices the third in the set's
                // iteration order becomes the target. A Set doesn't define that order.
                targetDevice = device;
            }
        } else {
            bt_list.add("Not Founded");
            Log.d(LOG_TAG, "Not founded");
        }
    }

    /**
     * Sets the status text once per call; onCreate is its only caller here.
     */
    void update_text_view(){
        TextView tv = findViewById(R.id.status_text_view);

        if (hasBluetoothA2dpConnected())  {
            tv.setText("Bt device connected");
            Log.d(LOG_TAG, "connected A2DP device");
        } else {
            tv.setText("disconnect A2DP device");
        }
    }

    /**
     * Refreshes the bonded list on the Timer's background thread once Start_bt_cheking schedules
     * it.
     */
    class CustomTimer extends java.util.TimerTask {
        @Override
        public void run() {
            try {
                make_bt_list();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void Start_bt_cheking(){
        java.util.Timer mtimer = new java.util.Timer();
        // A 10000 ms delay and a 5000 ms period give runs at 10 s, 15 s, 20 s and so on. The new
        // Timer is held only in a local.
        mtimer.schedule(new CustomTimer(), 10000, 5000);
    }

    void Start_expire(){
        java.util.Timer expire_timer = new java.util.Timer();
        // One-shot: ExpireTimer runs once, 120000 ms (2 minutes) after this call.
        expire_timer.schedule(new ExpireTimer(), 120000);
    }

    class ExpireTimer extends java.util.TimerTask {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(),
                    "페어링된 Bluetooth 장치가 존재하지 않습니다..",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the default adapter rather than the field, so it can be static. It returns false
     * whenever Bluetooth is off or missing.
     */
    public static boolean hasBluetoothA2dpConnected() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || !mAdapter.isEnabled())  return false;
        // getProfileConnectionState reports the adapter-wide A2DP state, so any connected A2DP
        // device counts, not only targetDevice.
        int a2dp = mAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        return a2dp == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Turns the adapter on without a prompt if it is off, then calls setScanMode with the given
     * mode, such as SCAN_MODE_CONNECTABLE. enable() returns before the radio is up. Returns false
     * if the method can't be found or accessed, or if it throws; otherwise it returns true.
     */
    private boolean setBluetoothScanMode(int scanMode) {
        BluetoothManager manager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = manager.getAdapter();

        if(!btAdapter.isEnabled()) {
            Log.d(LOG_TAG, "BT adapter is off, turning on");
            btAdapter.enable();
        }

        // setScanMode is hidden, so it is called via reflection
        Method setScanMode;
        try {
            setScanMode = btAdapter.getClass().getMethod("setScanMode", int.class);
        } catch (SecurityException ex) {
            return false;
        } catch (NoSuchMethodException ex) {
            return false;
        }

        try {
            setScanMode.invoke(btAdapter, scanMode);
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (IllegalAccessException ex) {
            return false;
        } catch (InvocationTargetException ex) {
            return false;
        }
        return true;
    }

    /**
     * Finds BluetoothA2dp's non-public connect(BluetoothDevice) and invokes it on the proxy. Any
     * reflection failure, including an exception thrown inside connect, is printed and the method
     * returns false.
     */
    public static boolean connectA2dp(BluetoothA2dp mA2dpProfile, BluetoothDevice device) {
        boolean isConnected = false;

        try {
            java.lang.reflect.Method connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
            connect.setAccessible(true);
            // invoke returns a boxed Boolean, and the cast unboxes it to the primitive result.
            isConnected = (boolean) connect.invoke(mA2dpProfile, device);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();

        }

        return isConnected;
    }

    /**
     * The same reflective pattern for the headset profile; only the HEADSET branch of the proxy
     * listener calls it.
     */
    public static boolean connectHeadset(BluetoothHeadset mHeadsetProfile, BluetoothDevice device) {
        boolean isConnected = false;

        try {
            java.lang.reflect.Method connect = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
            connect.setAccessible(true);
            isConnected = (boolean) connect.invoke(mHeadsetProfile, device);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();

        }

        return isConnected;
    }

    /**
     * Mirrors connectA2dp with the non-public disconnect. true is whatever disconnect returned;
     * false also covers reflection failures.
     */
    public static boolean disconnectA2dp(BluetoothA2dp mA2dpProfile, BluetoothDevice device) {
        boolean isDisConnected = false;

        try {
            java.lang.reflect.Method disConnect = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
            disConnect.setAccessible(true);
            isDisConnected = (boolean) disConnect.invoke(mA2dpProfile, device);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();

        }

        return isDisConnected;
    }

    /**
     * Headset counterpart of disconnectA2dp, with the same false-on-failure rule.
     */
    public static boolean disconnectHeadset(BluetoothHeadset mHeadsetProfile, BluetoothDevice device) {
        boolean isDisConnected = false;

        try {
            java.lang.reflect.Method disConnect = BluetoothHeadset.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
            disConnect.setAccessible(true);
            isDisConnected = (boolean) disConnect.invoke(mHeadsetProfile, device);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();

        }

        return isDisConnected;
    }
}
