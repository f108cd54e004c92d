/*
 * Follows the app's start from the splash screen under Robolectric, with each test building a
 * fresh Phone and launching the splash. A fresh install passes through permissions to the
 * first-run setting and then home. A permanent permission denial ends in an alert that closes the
 * app. A phone without Bluetooth LE gets a message and closes before any permission is asked.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.dalverio.afm.United.activity.InitialSettingActivity;
import com.dalverio.afm.United.activity.MainActivity;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.alcofindUnited.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallGoesToFirstRunSettingThenHome() {
        Phone phone = new Phone();
        Activity splash = phone.launch();
        assertEquals(SplashActivity.class, splash.getClass());

        // After 2000 ms the splash has asked for permissions; granting them lets it start the
        // first-run setting, which follow opens.
        phone.advance(2000);
        phone.grantPermissions(splash);
        Activity setting = phone.follow(splash);
        assertEquals(InitialSettingActivity.class, setting.getClass());
        // the installed version is recorded, so the next start keeps the testers bonded since
        assertEquals(1, Runs.settings(phone).versionCode);

        setting.findViewById(R.id.btn_initial_setting_language).performClick();
        // Choosing the first language lets OK go on to MainActivity, whereas OK with no language
        // starts nothing, as SettingsTest checks.
        Runs.choose(0);
        setting.findViewById(R.id.btn_initial_setting_ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // A second launch skips the first-run setting, since it was completed, and goes straight
        // to MainActivity.
        Activity again = phone.launch();
        phone.advance(2000);
        phone.grantPermissions(again);
        assertEquals(MainActivity.class, phone.follow(again).getClass());
    }

    @Test
    public void permissionDeniedForGoodIsToldAndTheAppCloses() {
        Phone phone = new Phone();
        Activity splash = phone.launch();
        phone.advance(2000);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Drains the started-activity queue, so the null check after the denial sees only
        // activities started because of it.
        shadowOf(splash).getNextStartedActivity();
        // the user denies all with "don't ask again", so the system asks no more
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result goes to the activity directly, with the same request code and permission
        // names it asked for.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        phone.idle();
        assertNull(shadowOf(splash).getNextStartedActivity()); // no request again
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Need Permissions", shadowOf(alert).getMessage().toString());
        // The alert's positive button must finish the splash, closing the app.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void phoneWithoutBluetoothLeIsToldAndTheAppCloses() {
        Phone phone = new Phone();
        // The feature is switched off before launch, because the splash checks it at start, shows
        // its message at once and asks for no permissions.
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity splash = phone.launch();
        assertEquals(phone.app.getString(R.string.msg_ble_not_supported), Runs.dialogText(R.id.text_alert_message));
        assertNull(shadowOf(splash).getLastRequestedPermission());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        assertTrue(splash.isFinishing());
    }
}
