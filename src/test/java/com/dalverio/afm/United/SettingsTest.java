/*
 * Drives the settings screen under Robolectric and checks what each control stores in the
 * Preference that Runs.settings reads back and, when a tester is connected, which bytes reach it.
 * Each test builds a fresh Phone and reaches the home screen, either plainly or through
 * Runs.connect. It then opens settings with open, which clicks the bottom-menu button and follows
 * the started activity. Seek bars are moved with drag and the tester's messages are read with
 * last. Dialogs are checked through ShadowDialog's latest dialog, so each dialog check must come
 * right after the click that opened it.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import com.dalverio.afm.United.activity.InitialSettingActivity;
import com.dalverio.afm.United.activity.SettingsActivity;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Util.GellaryUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void eachControlIsKeptAndReachesTheTester() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity settings = open(phone, Runs.connect(phone, tester));
        // Idling runs the queued main-thread work, so whatever the settings screen sent on opening
        // has reached the tester before last reads it.
        phone.idle();
        assertEquals(0x71, last(tester)[0]);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.text_setting_test_number).getVisibility());
        assertEquals("v 1.0", Runs.text(settings, R.id.version_tv));

        // Each seek bar is kept one above its progress, as the assertions below show: alarm
        // progress 4 becomes alarmLimit 5, warning limit progress 2 becomes 3, and count progress
        // 4 becomes 5. At progress 4 the alarm label reads 0.10.
        drag(settings, R.id.seekbar_setting_alarm_limit, 4);
        assertEquals("0.10", Runs.text(settings, R.id.text_setting_alarm_limit_value));
        settings.findViewById(R.id.btn_setting_warning_message_off).performClick();
        drag(settings, R.id.seekbar_setting_warning_Limit, 2);
        drag(settings, R.id.seekbar_setting_warning_Limit_number, 4);
        settings.findViewById(R.id.btn_setting_sound_off).performClick();
        settings.findViewById(R.id.btn_setting_camera_on).performClick();

        // Runs.settings reads what the screen saved, so these checks go through storage rather
        // than the widgets. A set warningMessage also leaves a non-empty warningMessageOnDate.
        Preference kept = Runs.settings(phone);
        assertEquals(5, kept.alarmLimit);
        assertTrue(kept.warningMessage);
        assertFalse(kept.warningMessageOnDate.isEmpty());
        assertEquals(3, kept.warningLimit);
        assertEquals(5, kept.warningLimitNumber);
        assertTrue(kept.soundOn);
        assertFalse(kept.autoCapture);

        // Setting the BLE service's status to pairing start makes the app send the tester a new
        // message, which idling delivers. Its byte 7 must be 5, matching the values kept above, so
        // the saved settings are what reaches the device.
        BluetoothLeService.setChangeStatus(App.getInstance().getBLEService(), Consts.BLE_STATUS_PAIRING_START);
        phone.idle();
        assertEquals(5, last(tester)[7]);
    }

    @Test
    public void unitAndLanguageAreKept() {
        Phone phone = new Phone();
        // No tester is needed here: phone.home() gives a home screen that is enough for the unit
        // and language choices.
        Activity settings = open(phone, phone.home());
        settings.findViewById(R.id.btn_setting_unit).performClick();
        // The chosen list position plus one is stored: choose(2) gives unit 3, and choose(6) below
        // gives language 7.
        Runs.choose(2);
        assertEquals(3, Runs.settings(phone).unit);
        // The unit change relabels the alarm seek bar's minimum at once, to 100 for unit 3.
        assertEquals("100", Runs.text(settings, R.id.text_setting_alarm_limit_min));

        settings.findViewById(R.id.btn_setting_language).performClick();
        Runs.choose(6);
        assertEquals(7, Runs.settings(phone).language);
        // The language choice is applied to the open activity's resources, whose first locale must
        // then be ko.
        assertEquals("ko", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void deleteAllDataTakesRecordsAndPhotosAfterConfirm() {
        Phone phone = new Phone();
        // A real bitmap is saved so that the record below points at an existing photo file, whose
        // removal is checked at the end.
        String photo = GellaryUtil.savePhotoToGallery(phone.app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Runs.record(1, 300, 0, "", "", photo, "");
        Activity settings = open(phone, phone.home());

        settings.findViewById(R.id.btn_setting_delete_all_data).performClick();
        // Cancelling the confirm dialog must leave the one record in place; only OK deletes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_cancel).performClick();
        assertEquals(1, App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE).size());

        settings.findViewById(R.id.btn_setting_delete_all_data).performClick();
        assertEquals(phone.app.getString(R.string.msg_delete_all_data), Runs.dialogText(R.id.text_alert_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        assertEquals(0, App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE).size());
        // Deleting all data removes the stored photo file as well as the database rows.
        assertFalse(new File(phone.app.getCacheDir(), photo).exists());
    }

    @Test
    public void guideDialogsExplainEachSetting() {
        Phone phone = new Phone();
        Activity settings = open(phone, phone.home());
        // Each guide button opens the alert dialog with that setting's how-to text under its
        // title; the camera guide stands for the rest.
        settings.findViewById(R.id.btn_setting_guide_camera).performClick();
        assertEquals(phone.app.getString(R.string.how_to_use_setting_alarm_camera), Runs.dialogText(R.id.text_alert_message));
        assertEquals(phone.app.getString(R.string.setting_title_camera), Runs.dialogText(R.id.text_alert_title));
    }

    @Test
    public void serverListComesAfterTheTermsAreAgreed() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND SVR", Runs.ADDRESS, true);
        // With a tester whose name is ALCOFIND SVR, the server list row is shown on the settings
        // screen.
        Activity settings = open(phone, Runs.connect(phone, tester));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.server_lv).getVisibility());

        settings.findViewById(R.id.btn_setting_server).performClick();
        assertEquals("TERMS", Runs.dialogText(R.id.text_alert_title));
        // Agreeing in the terms dialog stores agree_check and then opens another dialog whose item
        // layout holds two entries.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_edit_ok).performClick();
        assertTrue(Runs.settings(phone).agree_check);
        assertEquals(2, ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item)).getChildCount());
    }

    @Test
    public void firstRunOkNeedsALanguage() {
        Phone phone = new Phone();
        // Reaching the first-run setting needs the same steps as in StartTest: 2000 ms on the
        // splash, then granted permissions.
        Activity splash = phone.launch();
        phone.advance(2000);
        phone.grantPermissions(splash);
        Activity setting = phone.follow(splash);
        assertEquals(InitialSettingActivity.class, setting.getClass());

        setting.findViewById(R.id.btn_initial_setting_ok).performClick();
        // With no language chosen, OK starts no activity and leaves showTutorial false.
        assertNull(shadowOf(setting).getNextStartedActivity());
        assertFalse(Runs.settings(phone).showTutorial);
    }

    /**
     * Clicks the bottom-menu settings button on the given screen and returns the activity it
     * started, failing unless it is SettingsActivity.
     */
    private static Activity open(Phone phone, Activity home) {
        home.findViewById(R.id.btn_bottom_menu_setting).performClick();
        Activity settings = phone.follow(home);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /**
     * setProgress alone does not run the listener's onStopTrackingTouch, the call that ends a
     * finger drag, so it is invoked by hand with the bar after the progress is set.
     */
    private static void drag(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * The most recent message the tester received, taken from the end of its received list.
     */
    private static byte[] last(Tester tester) {
        return tester.received.get(tester.received.size() - 1);
    }
}
