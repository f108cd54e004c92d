/*
 * Runs breath tests through the Phone and Tester helpers, checking the result screen, the stored
 * records, the testing screen's layout while blowing and analysing, error dialogs, the drawn gauge
 * and the beep. Each test builds its own phone and tester, connects, and moves time with advance
 * or idle so timed steps happen within the test.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.dalverio.afm.United.activity.TestResultActivity;
import com.dalverio.afm.United.activity.TestingActivity;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.view.ProgressGageView;
import com.dalverio.alcofindUnited.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BreathTestTest {
    @Test
    public void mineAndFriendResultsAreSavedAndShown() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);

        // A raw 500 shows as 0.050 %BAC and 800 as 0.080, a factor of 10000 between raw and shown
        // value in this unit; the record keeps the raw string.
        Activity result = Runs.breathTest(phone, tester, home, R.id.btn_select_user_mine, 500);
        assertEquals(TestResultActivity.class, result.getClass());
        assertEquals("0.050", Runs.text(result, R.id.text_test_result_value));
        assertEquals("%BAC", Runs.text(result, R.id.text_test_result_unit));

        // Runs.home brings back the home screen from the result, so the second test starts there,
        // this time for a friend.
        result = Runs.breathTest(phone, tester, Runs.home(phone, result), R.id.btn_select_user_friend, 800);
        assertEquals("0.080", Runs.text(result, R.id.text_test_result_value));

        // Each test is saved under its own type: one row each, the mine row holding the raw value
        // and latitude 37.5665.
        List<AFMObject> mine = App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE);
        List<AFMObject> friend = App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_FRIEND);
        assertEquals(1, mine.size());
        assertEquals("500", mine.get(0).value);
        assertEquals("37.5665", mine.get(0).position_lat);
        assertEquals(1, friend.size());
        assertEquals("800", friend.get(0).value);
        // The tester shows 12 tests when it connects (see ConnectTest), so two breath tests bring
        // its count to 14.
        assertEquals(14, tester.testCount);
    }

    @Test
    public void blowingAndAnalysingShowTheGaugeWholeWhileTheBarsAreCovered() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        // When readyToBlow returns, the capture layout must be visible and the camera preview must
        // not cover the progress value or the status text.
        Activity testing = Runs.readyToBlow(phone, tester, Runs.connect(phone, tester), R.id.btn_select_user_mine);
        assertTrue(testing.findViewById(R.id.layout_testing_capture).isShown());
        // this model's graph has eight rows
        assertEquals(View.INVISIBLE, testing.findViewById(R.id.text_testing_graph_ll_9).getVisibility());
        Rect camera = Runs.bounds(testing, R.id.previewView);
        assertFalse(Rect.intersects(camera, Runs.bounds(testing, R.id.text_testing_progress_value)));
        assertFalse(Rect.intersects(camera, Runs.bounds(testing, R.id.text_testing_status)));

        // The decor view height is the screen bottom, which the bottom menu must still reach while
        // blowing.
        int bottom = testing.getWindow().getDecorView().getHeight();
        // These checks are registered before the blow so they run mid-test: at 1000 ms the status
        // sits inside the gauge and the back and data-menu taps are made; at 2700 ms, while
        // analysing, those taps must not have finished the screen or started another.
        Runs.after(1000, () -> {
            assertTrue(Runs.bounds(testing, R.id.layout_testing_gage).contains(Runs.bounds(testing, R.id.text_testing_status)));
            assertEquals(bottom, Runs.bounds(testing, R.id.btn_bottom_menu_data).bottom);
            Runs.tap(testing, R.id.btn_testing_back);
            Runs.tap(testing, R.id.btn_bottom_menu_data);
        });
        Runs.after(2700, () -> {
            Rect analysing = Runs.bounds(testing, R.id.layout_testing_analyzing);
            assertTrue(analysing.contains(Runs.bounds(testing, R.id.text_testing_status_analyzing)));
            assertFalse(testing.isFinishing());
            assertNull(shadowOf(testing).peekNextStartedActivity());
        });
        // A 400 blow plus 5000 ms lets the test finish, after which the result screen follows.
        tester.blow(400);
        phone.advance(5000);
        assertEquals(TestResultActivity.class, phone.follow(testing).getClass());
    }

    @Test
    public void resultShowsInChosenUnitWithGraphAndLimitLine() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND AU", Runs.ADDRESS, false);
        Activity home = Runs.connect(phone, tester);
        Preference settings = Runs.settings(phone);
        settings.unit = 4;
        settings.alarmLimit = 3;
        Runs.save(phone, settings);

        Activity result = Runs.breathTest(phone, tester, home, R.id.btn_select_user_mine, 500);
        assertEquals("0.238", Runs.text(result, R.id.text_test_result_value));
        assertEquals("mg/L", Runs.text(result, R.id.text_test_result_unit));
        assertEquals("0.1", Runs.text(result, R.id.text_testing_graph_value_1));

        int lightBlue = phone.app.getColor(R.color.main_color_light_blue);
        assertEquals(lightBlue, Runs.color(result.findViewById(R.id.text_testing_graph_line_3)));
        assertNotEquals(lightBlue, Runs.color(result.findViewById(R.id.text_testing_graph_line_2)));
        ViewGroup bars = result.findViewById(R.id.layout_testing_graph_data);
        assertEquals(1, bars.getChildCount());
        assertEquals(lightBlue, Runs.color(((ViewGroup) bars.getChildAt(0)).getChildAt(0)));
    }

    @Test
    public void testerErrorBringsItsDialog() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        Activity testing = Runs.readyToBlow(phone, tester, home, R.id.btn_select_user_mine);

        // a code the app has no message for: its dialog still closes
        tester.fail(3);
        // idle lets the error report reach the screen before the dialog is read.
        phone.idle();
        assertEquals("Error Code : 3", Runs.dialogText(R.id.text_alert_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        assertNull(Runs.dialogText(R.id.text_alert_message));

        // Code 6 brings the over-blow-wait message, and the test stays on TestingActivity rather
        // than leaving.
        tester.fail(6);
        phone.idle();
        assertEquals(TestingActivity.class, testing.getClass());
        assertEquals(phone.app.getString(R.string.msg_error_over_blow_wait_time), Runs.dialogText(R.id.text_alert_message));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gaugeIsDrawnWithinItself() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity testing = Runs.readyToBlow(phone, tester, Runs.connect(phone, tester), R.id.btn_select_user_mine);
        ProgressGageView gauge = testing.findViewById(R.id.view_testing_progress_gage);
        // A left edge above zero shows the gauge has been laid out, with room on its left.
        assertTrue(gauge.getLeft() > 0);

        gauge.setProgress(100);
        // The bitmap is the gauge's own size, so anything drawn outside its bounds is lost and the
        // pixel check would fail.
        Bitmap drawn = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(drawn));
        // a full gauge reaches round to its left edge, half way down
        assertEquals(phone.app.getColor(R.color.main_color_light_blue), drawn.getPixel(gauge.getWidth() / 10, gauge.getHeight() / 2));
    }

    @Test
    public void beepPlaysWhileBlowingWithSoundOn() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        Preference settings = Runs.settings(phone);
        // Sound is switched on and saved before the testing screen opens.
        settings.soundOn = true;
        Runs.save(phone, settings);
        Activity testing = Runs.readyToBlow(phone, tester, home, R.id.btn_select_user_mine);

        tester.blow(300);
        phone.advance(5000);
        // started on the first blowing report, paused when analysing began: only a started
        // player can be paused
        MediaPlayer beep = ReflectionHelpers.getField(testing, "mBeepSound");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(beep).getState());
    }

}
