/*
 * Covers the result screen after a full breath test. The memo dialog writes into the stored
 * record, the warning dialog appears once the set number of results have reached the limit, and
 * Retest or the tester's button starts another test. The warning test also tracks database cursors
 * through three tests to check that reading records leaves none open.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dalverio.afm.United.activity.TestingActivity;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.alcofindUnited.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    @Test
    public void memoIsSavedToTheRecord() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity result = Runs.breathTest(phone, tester, Runs.connect(phone, tester), R.id.btn_select_user_mine, 400);

        result.findViewById(R.id.btn_test_result_share_memo).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        ((TextView) memo.findViewById(R.id.edittext_alert_message)).setText("before driving");
        memo.findViewById(R.id.btn_alert_edit_ok).performClick();
        assertEquals("before driving", App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE).get(0).memo);
    }

    @Test
    public void warningShowsWhenTheLimitIsReachedTheSetNumberOfTimes() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        Preference settings = Runs.settings(phone);
        settings.warningMessage = true;
        settings.warningMessageOnDate = "2000/01/01 00:00:00";
        settings.warningLimit = 2;        // 400 in the tester's raw unit
        // Two results at or over the limit are needed before the warning shows.
        settings.warningLimitNumber = 2;
        Runs.save(phone, settings);
        // Tracking starts here, after the settings are saved, so only cursors opened during the
        // three tests are counted.
        Set<Throwable> cursors = Runs.openCursors();

        // 450 is over 400, the first of the two needed, so no warning shows yet.
        Activity result = Runs.breathTest(phone, tester, home, R.id.btn_select_user_mine, 450);
        assertNull(Runs.dialogText(R.id.text_alert_message));
        // 300 stays under the limit, so the count stays at one.
        result = Runs.breathTest(phone, tester, Runs.home(phone, result), R.id.btn_select_user_mine, 300);
        assertNull(Runs.dialogText(R.id.text_alert_message));
        // 500 is the second value over 400, and the warning dialog now shows.
        Runs.breathTest(phone, tester, Runs.home(phone, result), R.id.btn_select_user_mine, 500);
        assertEquals(phone.app.getString(R.string.msg_warning_message), Runs.dialogText(R.id.text_alert_message));
        // each read of the records closes its cursor
        assertEquals(Set.of(), cursors);
    }

    @Test
    public void retestByButtonOrByTheTestersButton() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity result = Runs.breathTest(phone, tester, Runs.connect(phone, tester), R.id.btn_select_user_friend, 400);
        result.findViewById(R.id.btn_test_result_retest).performClick();
        // Retest opens a new testing screen for the same user; the friend choice carries over as
        // intent_user_type 2.
        Activity testing = phone.follow(result);
        assertEquals(TestingActivity.class, testing.getClass());
        assertEquals(2, testing.getIntent().getIntExtra("intent_user_type", 0));

        phone.advance(1000 + tester.warmUpTime * 100L);
        tester.blow(200);
        phone.advance(5000);
        result = phone.follow(testing);
        // On the second result screen, the tester's own button also starts a new test.
        tester.pressButton();
        phone.idle();
        assertEquals(TestingActivity.class, phone.follow(result).getClass());
    }
}
