/*
 * Robolectric tests that a boot broadcast starts bt_checking as a foreground service and that its
 * timer counts ticks while a GATT device is connected, drops the count when none is, and reboots
 * only once more than ten connected ticks follow the expiry. connectGattDevice registers a
 * connected device with the shadow BluetoothManager. boot passes an intent to AutoStart and
 * returns whatever service it started. tick runs one CustomTimer pass and waits for it to finish.
 * The static timeout_2min flag is put back to false after each test.
 */
package com.example.bt_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void clearTimeout() {
        // Building a new service does not reset a static field, so an expiry left by one test
        // would change how many ticks the next one needs before a reboot.
        ReflectionHelpers.setStaticField(bt_checking.class, "timeout_2min", false);
    }

    private void connectGattDevice() {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Registers the device as connected to the GATT_SERVER profile; the address only has to be
        // well-formed for getRemoteDevice.
        shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
    }

    private Intent boot(String action) {
        new AutoStart().onReceive(app, new Intent(action));
        // Returns null when the receiver started nothing, which the first test relies on.
        return shadowOf(app).getNextStartedService();
    }

    private void tick(bt_checking service) throws InterruptedException {
        // CustomTimer injects a key with Instrumentation, which refuses the main thread.
        Thread thread = new Thread(service.new CustomTimer());
        thread.start();
        // Joining makes each tick complete before the next tick or assertion.
        thread.join();
    }

    @Test
    public void bootStartsTheForegroundServiceAndNothingElseDoes() {
        // A non-boot action must start no service.
        assertNull(boot(Intent.ACTION_SCREEN_ON));

        Intent started = boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(bt_checking.class.getName(), started.getComponent().getClassName());
        // Only create() runs here, so the foreground notification with id 1 and a small icon is
        // expected to be posted from onCreate.
        bt_checking service = Robolectric.buildService(bt_checking.class, started).create().get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void serviceStartedAtBootCountsConnectedTicks() throws InterruptedException {
        connectGattDevice();
        // startCommand passes flags 0 and startId 1, after which the service's own timer is
        // expected to tick.
        bt_checking service = Robolectric.buildService(bt_checking.class, boot(Intent.ACTION_BOOT_COMPLETED))
                .create().startCommand(0, 1).get();

        // Polls every 50 ms for up to 30 s, so the test waits for the first tick without depending
        // on the timer's period.
        long end = System.currentTimeMillis() + 30000;
        while (service.connect_count == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(service.connect_count > 0);
    }

    @Test
    public void streakResetsAndRebootsOnlyPastTenAfterTheExpiry() throws InterruptedException {
        // Not created, so no timer of its own ticks beside the test's.
        bt_checking service = Robolectric.buildService(bt_checking.class).get();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        connectGattDevice();
        // Eleven connected ticks before any expiry must not reboot.
        for (int i = 0; i < 11; i++) {
            tick(service);
        }
        assertEquals(0, shadowOf(power).getTimesRebooted());

        // Clearing the shadow's devices makes the next tick see nothing connected, which resets
        // the count to 0.
        ShadowBluetoothManager.reset();
        tick(service);
        assertEquals(0, service.connect_count);

        // Runs the expiry directly on the test thread rather than waiting for it.
        service.new ExpireTimer().run();
        connectGattDevice();
        // After the expiry, ten connected ticks still leave the reboot count at 0 and the eleventh
        // makes it 1.
        for (int i = 0; i < 10; i++) {
            tick(service);
        }
        assertEquals(0, shadowOf(power).getTimesRebooted());
        tick(service);
        assertEquals(1, shadowOf(power).getTimesRebooted());

        // A null intent is accepted, and a restart puts the count back to 0.
        service.onStartCommand(null, 0, 1);
        assertEquals(0, service.connect_count);
    }
}
