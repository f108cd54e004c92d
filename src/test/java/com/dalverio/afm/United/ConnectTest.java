/*
 * Covers connecting to a tester: PIN pairing for a new tester, direct connection for one whose
 * address is saved as recent, what home shows once connected, calibration reminders, the dialog
 * for a recent tester that is absent, syncing of tests stored on the tester, and leaving with two
 * presses of back. Time is moved with phone.advance or idle, so delays in the app run inside each
 * test.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.alcofindUnited.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void newTesterConnectsWithPinAndShowsItsState() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = phone.home();
        // With no stored address, advertising and idling bring up the PIN dialog.
        tester.advertise();
        phone.idle();

        Dialog pin = ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.edittext_alert_pin)).setText("123456");
        pin.findViewById(R.id.btn_alert_pair_ok).performClick();
        phone.advance(5000);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.text_alert_pin_error).getVisibility());
        assertFalse(App.getInstance().getBLEService().isConnectionState());

        ((TextView) pin.findViewById(R.id.edittext_alert_pin)).setText("000000");
        pin.findViewById(R.id.btn_alert_pair_ok).performClick();
        phone.advance(5000);
        // Once connected, home shows the tester's count, serial, battery icon and start button,
        // and the address is saved as the most recent one.
        assertTrue(App.getInstance().getBLEService().isConnectionState());
        assertEquals("Test number: 12", Runs.text(home, R.id.text_main_test_number));
        assertTrue(Runs.text(home, R.id.text_main_calibration_reminder).startsWith("Calibration D-"));
        assertEquals("S/N: AF-0001", Runs.text(home, R.id.text_device_serial_id));
        assertEquals(View.VISIBLE, home.findViewById(R.id.image_main_battery_03).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_main_start_test).getVisibility());
        assertEquals(Runs.ADDRESS, Runs.settings(phone).recentAddress0);

        // Clicking the serial copies only the number, without the S/N prefix.
        home.findViewById(R.id.text_device_serial_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AF-0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backTwiceLeaves() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        // the tester's state is read again, and the user leaves while the read that follows is due
        App.getInstance().getBLEService().readCharacteristic("da01");
        // The first back only toasts; the second, within the same scheduled block, finishes home
        // and starts nothing.
        Runs.after(100, () -> {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(phone.app.getString(R.string.msg_exit_app), ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(home.isFinishing());
            assertNull(phone.follow(home));
        });
        // 2000 ms is enough to run the block scheduled at 100 ms.
        phone.advance(2000);
    }

    @Test
    public void knownTesterConnectsWithoutPin() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Preference settings = Runs.settings(phone);
        // Saving the address as recent before home opens makes the app connect without a PIN
        // dialog.
        settings.recentAddress0 = Runs.ADDRESS;
        Runs.save(phone, settings);

        phone.home();
        tester.advertise();
        phone.advance(5000);
        assertTrue(App.getInstance().getBLEService().isConnectionState());
        assertNull(Runs.dialogText(R.id.edittext_alert_pin));
    }

    @Test
    public void testerDueForCalibrationBringsItsAlert() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, false);
        // Moving the last calibration back twelve months brings the must-calibrate alert.
        tester.lastCalibration.add(Calendar.MONTH, -12);
        Runs.connect(phone, tester);
        assertEquals(phone.app.getString(R.string.msg_must_calibration), Runs.dialogText(R.id.text_alert_message));
    }

    @Test
    public void testerDueTomorrowCountsDownWithoutItsAlert() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, false);
        // Last calibration a year less one day ago: the reminder reads D-1, so the due date is one
        // year after calibration, and no alert shows yet.
        tester.lastCalibration = Calendar.getInstance();
        tester.lastCalibration.add(Calendar.YEAR, -1);
        tester.lastCalibration.add(Calendar.DATE, 1);
        Activity home = Runs.connect(phone, tester);
        assertEquals("Calibration D-1", Runs.text(home, R.id.text_main_calibration_reminder));
        assertNull(Runs.dialogText(R.id.text_alert_message));
    }

    @Test
    public void missingRecentTesterBringsReconnectDialog() {
        // No tester advertises here, so after 7000 ms the app gives up on the recent address and
        // shows the not-found dialog.
        Phone phone = new Phone();
        Preference settings = Runs.settings(phone);
        settings.recentAddress0 = Runs.ADDRESS;
        Runs.save(phone, settings);

        phone.home();
        phone.advance(7000);
        assertEquals(phone.app.getString(R.string.msg_not_find_pre_divice), Runs.dialogText(R.id.text_alert_message));
    }

    @Test
    public void storedSingleTestsAreSyncedPageByPage() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, false);
        // Values 100 to 1200 in steps of 100 sum to 7800; with the count of 12, the sum checks
        // that the values came through the paged sync.
        for (int i = 1; i <= 12; i++) {
            tester.singleTests.add(i * 100);
        }
        Runs.connect(phone, tester);
        // 3000 ms gives the sync time to fetch every page.
        phone.advance(3000);

        List<AFMObject> stored = App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE);
        assertEquals(12, stored.size());
        int sum = 0;
        for (AFMObject record : stored) {
            assertTrue(record.single_test);
            sum += Integer.parseInt(record.value);
        }
        assertEquals(7800, sum);
    }
}
