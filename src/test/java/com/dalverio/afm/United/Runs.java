package com.dalverio.afm.United;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.alcofindUnited.R;

import org.robolectric.shadows.ShadowDialog;

/** Steps that several tests take, each as a user does it. */
class Runs {
    static final String ADDRESS = "00:11:22:33:44:55";

    /** Home, the tester found, PIN 000000, connected and read. */
    static Activity connect(Phone phone, Tester tester) {
        return pair(phone, tester, phone.home());
    }

    /** The home screen finds the tester, PIN 000000, connected and read. */
    static Activity pair(Phone phone, Tester tester, Activity home) {
        tester.advertise();
        phone.idle();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.edittext_alert_pin)).setText("000000");
        pin.findViewById(R.id.btn_alert_pair_ok).performClick();
        phone.advance(5000);
        return home;
    }

    /** Start test, mine or friend, warm-up, a breath of alcoholValue, analysis: the result screen. */
    static Activity breathTest(Phone phone, Tester tester, Activity home, int userButton, int alcoholValue) {
        home.findViewById(R.id.btn_main_start_test).performClick();
        Activity select = phone.follow(home);
        select.findViewById(userButton).performClick();
        Activity testing = phone.follow(select);
        phone.advance(1000 + tester.warmUpTime * 100L);
        tester.blow(alcoholValue);
        phone.advance(5000);
        return phone.follow(testing);
    }

    /** The bottom menu's home button. */
    static Activity home(Phone phone, Activity screen) {
        screen.findViewById(R.id.btn_bottom_menu_home).performClick();
        return phone.follow(screen);
    }

    static Preference settings(Phone phone) {
        return PreferenceManager.getInstance(phone.app).getSetting();
    }

    static void save(Phone phone, Preference settings) {
        PreferenceManager.getInstance(phone.app).saveSetting(settings);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
