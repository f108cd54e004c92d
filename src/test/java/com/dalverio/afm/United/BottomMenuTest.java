/*
 * Checks the bottom menu: the game button stays disabled until a tester is paired. Then each menu
 * button, clicked on the screen the previous one led to, opens its screen in turn, ending back at
 * MainActivity with game still enabled.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalverio.afm.United.activity.DataActivity;
import com.dalverio.afm.United.activity.GameMainActivity;
import com.dalverio.afm.United.activity.HowToUseActivity;
import com.dalverio.afm.United.activity.MainActivity;
import com.dalverio.afm.United.activity.SettingsActivity;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.alcofindUnited.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomMenuTest {
    @Test
    public void menuMovesBetweenScreensAndGameNeedsATester() {
        Phone phone = new Phone();
        Activity home = phone.home();
        assertFalse(home.findViewById(R.id.btn_bottom_menu_game).isEnabled());

        // The home instance already shown must enable its game button once pairing is done.
        Runs.pair(phone, new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true), home);
        assertTrue(home.findViewById(R.id.btn_bottom_menu_game).isEnabled());

        Activity screen = home;
        int[] buttons = {R.id.btn_bottom_menu_data, R.id.btn_bottom_menu_guide, R.id.btn_bottom_menu_setting,
                R.id.btn_bottom_menu_game, R.id.btn_bottom_menu_home};
        Class<?>[] screens = {DataActivity.class, HowToUseActivity.class, SettingsActivity.class,
                GameMainActivity.class, MainActivity.class};
        // Each button is pressed on the screen reached by the one before, so the order matters:
        // the menu must be there on every screen, and the last step returns to MainActivity.
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            screen = phone.follow(screen);
            assertEquals(screens[i], screen.getClass());
        }
        // The enabled state has to hold after the round trip through the other screens.
        assertTrue(screen.findViewById(R.id.btn_bottom_menu_game).isEnabled());
    }
}
