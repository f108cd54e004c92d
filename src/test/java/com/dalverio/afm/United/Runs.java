package com.dalverio.afm.United;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.DBManager;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.alcofindUnited.R;

import org.robolectric.shadows.ShadowDialog;

import dalvik.system.CloseGuard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

    /** Start test, mine or friend, warm-up: the testing screen waits for a breath. */
    static Activity readyToBlow(Phone phone, Tester tester, Activity home, int userButton) {
        home.findViewById(R.id.btn_main_start_test).performClick();
        Activity select = phone.follow(home);
        select.findViewById(userButton).performClick();
        Activity testing = phone.follow(select);
        phone.advance(1000 + tester.warmUpTime * 100L);
        return testing;
    }

    /** Start test, mine or friend, warm-up, a breath of alcoholValue, analysis: the result screen. */
    static Activity breathTest(Phone phone, Tester tester, Activity home, int userButton, int alcoholValue) {
        Activity testing = readyToBlow(phone, tester, home, userButton);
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

    /** A record as the app stores one, age milliseconds old. */
    static int record(int type, int value, long age, String lat, String lng) {
        return record(type, value, age, lat, lng, "", "");
    }

    static int record(int type, int value, long age, String lat, String lng, String picture, String memo) {
        AFMObject record = new AFMObject();
        record.type = type;
        record.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - age));
        record.value = String.valueOf(value);
        record.position_lat = lat;
        record.position_lng = lng;
        record.picture = picture;
        record.memo = memo;
        DBManager db = App.getInstance().getDBManager();
        return (int) db.insertData(record);
    }

    /** Picks an item of the choice dialog on top. */
    static void choose(int position) {
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item);
        items.getChildAt(position).performClick();
    }

    /** The colour a view is filled with. */
    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Runs check on the main looper once the clock has gone millis further. An animation keeps
     * the looper busy and carries one advance on through its whole run, so a state in between is
     * looked at from a task of its own.
     */
    static void after(long millis, Runnable check) {
        new Handler(Looper.getMainLooper()).postDelayed(check, millis);
    }

    /** The database cursors opened from now on and not closed, as the framework's CloseGuard tracks them. */
    static Set<Throwable> openCursors() {
        Set<Throwable> open = ConcurrentHashMap.newKeySet();
        CloseGuard.setTracker(new CloseGuard.Tracker() {
            @Override
            public void open(Throwable allocationSite) {
                if (allocationSite.getMessage().contains("Cursor")) open.add(allocationSite);
            }

            @Override
            public void close(Throwable allocationSite) {
                open.remove(allocationSite);
            }
        });
        return open;
    }

    /** A finger's tap at the centre of a view: whatever lies on top there takes it. */
    static void tap(Activity activity, int id) {
        Rect at = bounds(activity, id);
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
    }

    /** Where a view lies in its window. */
    static Rect bounds(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
