/*
 * Drives the game mode end to end on a simulated phone and tester: the game menu, the player
 * count, the player rows, one blow per player and the ranking screen. Each step clicks a view or
 * acts on the tester, then moves the simulated clock with phone.advance or phone.idle and takes
 * the next screen with phone.follow, so the order of clicks and clock moves carries the flow.
 * Another test hands GameResultActivity a ready list of players to check shared places, and a
 * third makes the tester fail in the middle of a game.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverio.afm.United.activity.GameMainActivity;
import com.dalverio.afm.United.activity.GameResultActivity;
import com.dalverio.afm.United.activity.GameTestingActivity;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMGameMemberObject;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.alcofindUnited.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void playersBlowInTurnAndAreRankedByCloseness() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        home.findViewById(R.id.btn_bottom_menu_game).performClick();
        Activity game = phone.follow(home);
        phone.idle();
        // Opening the game screen sends the tester a message; only its first byte is checked,
        // taken from the last entry of tester.received once the looper has idled.
        assertEquals(0x4B, tester.received.get(tester.received.size() - 1)[0]);

        game.findViewById(R.id.btn_game_main_number).performClick();
        // Position 2 of the choice dialog is the third item, which the button then shows as "3
        // players", and the next screen builds one row per player.
        Runs.choose(2);
        assertEquals("3 players", Runs.text(game, R.id.btn_game_main_number));
        game.findViewById(R.id.btn_btn_game_main_next).performClick();
        Activity members = phone.follow(game);
        LinearLayout rows = members.findViewById(R.id.list_game_member);
        assertEquals(3, rows.getChildCount());
        phone.idle();
        // Reaching the player screen sends another message, told apart from the game screen's by
        // its first byte.
        assertEquals(0x4C, tester.received.get(tester.received.size() - 1)[0]);

        fill(rows, 0, "Ann", "0.05");
        fill(rows, 1, "Bob", "0.02");
        members.findViewById(R.id.btn_game_member_start).performClick();
        // With the third row still empty, Start does nothing: no activity is queued for launch.
        assertNull(shadowOf(members).peekNextStartedActivity());
        fill(rows, 2, "Cid", ".");
        members.findViewById(R.id.btn_game_member_start).performClick();
        // A lone dot as the estimate is refused too, so Start still queues nothing.
        assertNull(shadowOf(members).peekNextStartedActivity());
        fill(rows, 2, "Cid", "0.09");
        members.findViewById(R.id.btn_game_member_start).performClick();
        Activity testing = phone.follow(members);
        assertEquals(GameTestingActivity.class, testing.getClass());

        // while a player blows, the gauge shows whole and Back is covered
        Runnable blowing = () -> {
            // The status text must lie wholly inside the gauge's bounds in the window; Runs.tap
            // then touches the centre of the Back button, so whichever view is drawn on top there
            // receives the touch.
            assertTrue(Runs.bounds(testing, R.id.layout_game_testing_gage).contains(Runs.bounds(testing, R.id.text_game_testing_status)));
            Runs.tap(testing, R.id.btn_game_testing_back);
            // The screen must still be open 100 ms after the tap.
            Runs.after(100, () -> assertFalse(testing.isFinishing()));
        };
        // One raw alcohol value per player in row order: Ann blows 400, Bob 200, Cid 500.
        for (int value : new int[] {400, 200, 500}) {
            // Waits out the warm-up, warmUpTime steps of 100 ms plus one second, before each blow.
            phone.advance(1000 + tester.warmUpTime * 100L);
            tester.blow(value);
            // The check is posted 1000 ms ahead, so it runs inside the following 5000 ms advance
            // while the analysis is on screen.
            Runs.after(1000, blowing);
            if (value == 400) {
                // the first player's result is reported once more before the next one starts
                Runs.after(3600, () -> App.getInstance().getBLEService().readCharacteristic("da01"));
            }
            phone.advance(5000);
        }
        // After the third player's analysis, the testing screen opens the result screen itself.
        Activity result = phone.follow(testing);
        assertEquals(GameResultActivity.class, result.getClass());
        ListView ranking = result.findViewById(R.id.listview_game_result_list);
        // The expected order is Bob, Ann, Cid; only the first row shows the first-place image, and
        // Bob's result column reads 0.02.
        assertEquals("Bob", name(ranking, 0));
        assertEquals(View.VISIBLE, ranking.getChildAt(0).findViewById(R.id.image_list_item_game_result_ranking_1).getVisibility());
        assertEquals("0.02", ((TextView) ranking.getChildAt(0).findViewById(R.id.text_list_item_game_result_result)).getText().toString());
        assertEquals("Ann", name(ranking, 1));
        assertEquals("Cid", name(ranking, 2));

        // The tester's own button on the result screen leads back to the game's main screen.
        tester.pressButton();
        phone.idle();
        assertEquals(GameMainActivity.class, phone.follow(result).getClass());
    }

    @Test
    public void equalDistancesShareAPlace() {
        Phone phone = new Phone();
        ArrayList<AFMGameMemberObject> players = new ArrayList<>();
        // Each player's two numbers differ by 0.25 for Ann, 0 for Bob, 0.25 for Cid and 2 for Dee.
        players.add(new AFMGameMemberObject(1, "Ann", 0.25f, 0.5f));
        players.add(new AFMGameMemberObject(2, "Bob", 1.0f, 1.0f));
        players.add(new AFMGameMemberObject(3, "Cid", 0.75f, 0.5f));
        players.add(new AFMGameMemberObject(4, "Dee", 3.0f, 1.0f));
        // The result screen is started directly with the list in its intent, with no tester and no
        // earlier screens.
        Activity result = phone.start(new Intent(phone.app, GameResultActivity.class)
                .putParcelableArrayListExtra(GameResultActivity.INTENT_GAME_TESTER_RESULT_LIST, players));

        ListView ranking = result.findViewById(R.id.listview_game_result_list);
        assertEquals("Bob", name(ranking, 0));
        String[] places = new String[4];
        // Row 0 is checked by name only; rows 1 to 3 pair each name with its place text.
        for (int i = 1; i < 4; i++) {
            places[i] = name(ranking, i) + " " + ((TextView) ranking.getChildAt(i).findViewById(R.id.text_list_item_game_result_ranking)).getText();
        }
        // Ann and Cid tie at 0.25 and both get place 2; Dee gets place 4, not 3, because three
        // players stand ahead of Dee.
        assertEquals("Ann 2", places[1]);
        assertEquals("Cid 2", places[2]);
        assertEquals("Dee 4", places[3]);
    }

    @Test
    public void testerErrorRetestsTheSamePlayer() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        home.findViewById(R.id.btn_bottom_menu_game).performClick();
        Activity game = phone.follow(home);
        // Next is pressed without choosing a count; only row 0 is filled, and the tester's button
        // rather than the Start button moves on to testing.
        game.findViewById(R.id.btn_btn_game_main_next).performClick();
        Activity members = phone.follow(game);
        fill(members.findViewById(R.id.list_game_member), 0, "Ann", "0.05");
        tester.pressButton();
        phone.idle();
        Activity testing = phone.follow(members);
        assertEquals(GameTestingActivity.class, testing.getClass());

        phone.advance(1000 + tester.warmUpTime * 100L);
        // tester.fail(6) reports a failure in place of a blow, and the app shows the
        // over-blow-wait-time message in its alert dialog.
        tester.fail(6);
        phone.idle();
        assertEquals(phone.app.getString(R.string.msg_error_over_blow_wait_time), Runs.dialogText(R.id.text_alert_message));
        // After OK the warm-up runs again and the name shown is still Ann, so the same player is
        // tested again rather than skipped.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        phone.advance(1000 + tester.warmUpTime * 100L);
        assertEquals("Ann", Runs.text(testing, R.id.text_game_testing_Name));
        tester.blow(300);
        phone.advance(5000);
        // A single successful blow after the retry ends the game at the result screen.
        assertEquals(GameResultActivity.class, phone.follow(testing).getClass());
    }

    /**
     * Sets the name and estimate fields of one player row; the row index must be below the row
     * count, since getChildAt gives null past the end.
     */
    private static void fill(LinearLayout rows, int row, String name, String estimate) {
        ((TextView) rows.getChildAt(row).findViewById(R.id.edittext_list_item_game_member_name)).setText(name);
        ((TextView) rows.getChildAt(row).findViewById(R.id.edittext_list_item_game_member_estimated)).setText(estimate);
    }

    /**
     * Reads the name shown in one ranking row, taken from the ListView's laid-out children.
     */
    private static String name(ListView ranking, int row) {
        return ((TextView) ranking.getChildAt(row).findViewById(R.id.text_list_item_game_result_name)).getText().toString();
    }
}
