/*
 * Checks how breath results reach a server. CompanyDatabase serves a common database that maps a
 * company code to the company's own database and result table, and RestServer takes results over
 * HTTP. Each test signs in through the settings screen's server dialog or saves settings directly,
 * runs a breath test after Runs.connect, and reads back what the server stored. Failures are
 * checked by the toast text and by what the settings keep. A RestServer started by a test is
 * stopped after it.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalverio.afm.United.activity.TestResultActivity;
import com.dalverio.afm.United.host.CompanyDatabase;
import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.RestServer;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.alcofindUnited.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * The address and port where CompanyDatabase listens and that the login dialog is given.
     */
    private static final String HOST = "127.0.0.1:14330";
    private RestServer rest;

    /**
     * JUnit builds a new instance for each test, so rest is null in tests that never start a REST
     * server.
     */
    @After
    public void stopServer() {
        if (rest != null) rest.stop();
    }

    @Test
    public void companyDatabaseIsLookedUpAndGetsEachResult() throws Exception {
        CompanyDatabase database = new CompanyDatabase(HOST);
        // The common database holds the company list: code C01 points to database acme, its user
        // and password, and its result table.
        database.addCommonDatabase("common", "secret");
        database.addCompany("common", "C01", "acme", "acmepw", "tb_result_acme");
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND SVR", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        // Item 0 of the server choice opens the database login dialog filled below.
        Activity settings = chooseServer(phone, home, 0);

        // With the common database password left empty, OK leaves the dialog open.
        Dialog login = fill(HOST, "common", "", "C01", "010-1234-5678");
        login.findViewById(R.id.btn_alert_edit_ok).performClick();
        assertTrue(login.isShowing());
        // With the right password, the app looks up C01 and keeps the company's connection string
        // and table name.
        fill(HOST, "common", "secret", "C01", "010-1234-5678").findViewById(R.id.btn_alert_edit_ok).performClick();
        Preference kept = Runs.settings(phone);
        // The connection string joins the host, the company database, and its user and password.
        assertEquals(HOST + "/acme;user=acme;password=acmepw;", kept.dburl);
        assertEquals("tb_result_acme", kept.table);
        try (Connection common = database.open("common")) {
            // the app's look-up left no session open: this one is the only one
            assertEquals(1, count(common, "INFORMATION_SCHEMA.SESSIONS"));
        }

        Activity result = Runs.breathTest(phone, tester, Runs.home(phone, settings), R.id.btn_select_user_mine, 420);
        assertEquals(TestResultActivity.class, result.getClass());
        try (Connection company = database.open("acme")) {
            // The insert is polled for with phone.waitFor instead of being expected the moment the
            // result screen opens.
            assertTrue(phone.waitFor(() -> count(company, "tb_result_acme") == 1));
            ResultSet row = company.createStatement().executeQuery("SELECT col_id, col_result, col_img_type, col_img_data FROM tb_result_acme");
            row.next();
            // col_id holds the typed phone number with its dashes removed, and col_result holds
            // the raw value 420.
            assertEquals("01012345678", row.getString(1));
            assertEquals("420", row.getString(2));
            // the photo of the blow goes along, scaled down
            assertEquals("JPG", row.getString(3));
            // The decoded image is 160 pixels wide, while PhotoTest sees the full photo at 1280.
            assertEquals(160, BitmapFactory.decodeByteArray(row.getBytes(4), 0, row.getBytes(4).length).getWidth());
        }
    }

    @Test
    public void wrongHostOrPasswordShowsTheConnectionFailure() throws Exception {
        CompanyDatabase database = new CompanyDatabase(HOST);
        database.addCommonDatabase("common", "secret");
        Phone phone = new Phone();
        Activity home = Runs.connect(phone, new Tester(phone.app, "ALCOFIND SVR", Runs.ADDRESS, true));
        chooseServer(phone, home, 0);
        // The host differs from the one the database was set up on, so the login fails with a
        // toast and dburl stays unset.
        fill("127.0.0.9:14330", "common", "secret", "C01", "0101234").findViewById(R.id.btn_alert_edit_ok).performClick();
        assertEquals("Server Connection Fail.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Runs.settings(phone).dburl);
    }

    @Test
    public void directInputIsSavedAndGetsEachResult() throws Exception {
        rest = new RestServer();
        // Registers an office code with a phone number and a name on the REST server.
        rest.addOffice("본사1", "01099998888", "Main office");
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND SVR", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        Activity settings = chooseServer(phone, home, 1);

        Dialog direct = ShadowDialog.getLatestDialog();
        // Direct input takes the full result address, the base URL plus RESULT_PATH, and saves it
        // as typed.
        type(direct, R.id.edittext_alert_url, rest.url + RestServer.RESULT_PATH);
        type(direct, R.id.edittext_alert_code, "본사1");
        type(direct, R.id.edittext_alert_phone, "010-9999-8888");
        direct.findViewById(R.id.btn_alert_edit_ok).performClick();
        assertEquals(rest.url + RestServer.RESULT_PATH, Runs.settings(phone).RESTAPI_URL);

        home = Runs.home(phone, settings);
        Activity testing = Runs.readyToBlow(phone, tester, home, R.id.btn_select_user_mine);
        tester.blow(350);
        phone.advance(5000);
        // Waits until the testing screen has queued the next screen, by which point the REST
        // server holds exactly one result.
        assertTrue(phone.waitFor(() -> shadowOf(testing).peekNextStartedActivity() != null));
        assertEquals(1, rest.results.size());
        assertEquals("350", rest.results.get(0).get("col_result"));
        // col_id carries the digits of the phone number that was typed with dashes.
        assertEquals("01099998888", rest.results.get(0).get("col_id"));
        assertEquals(TestResultActivity.class, phone.follow(testing).getClass());
    }

    @Test
    public void directInputAddressWithoutSchemeFailsAndTheTestEnds() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND SVR", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        Preference settings = Runs.settings(phone);
        settings.server = 2;
        settings.RESTAPI_URL = "127.0.0.1:8080" + RestServer.RESULT_PATH;
        settings.RESTAPI_COM = "K123";
        settings.RESTAPI_PHONE = "01099998888";
        Runs.save(phone, settings);

        Activity testing = Runs.readyToBlow(phone, tester, home, R.id.btn_select_user_mine);
        tester.blow(350);
        phone.advance(5000);
        assertTrue(phone.waitFor(() -> shadowOf(testing).peekNextStartedActivity() != null));
        // Sending fails with a toast, and the testing screen still moves on to the result screen.
        assertEquals("RestApi Send Fail.", ShadowToast.getTextOfLatestToast());
        assertEquals(TestResultActivity.class, phone.follow(testing).getClass());
    }

    @Test
    public void koreanServiceCentreIsCheckedWithTheServerAndGetsEachResult() throws Exception {
        rest = new RestServer();
        rest.addOffice("K777", "01055554444", "Service centre");
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND SVR", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        Preference korean = Runs.settings(phone);
        // With language set to 7, the dialog below offers a select button and the _s1 fields, and
        // its toasts come in Korean.
        korean.language = 7;
        Runs.save(phone, korean);
        Activity settings = chooseServer(phone, home, 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_alert_select).performClick();
        // The select button opens a choice dialog, and its first item is picked before the fields
        // are typed.
        Runs.choose(0);
        // a mistyped address: the server answers with its HTML page for an unknown path
        type(dialog, R.id.edittext_alert_url_s1, rest.url + "/uvs");
        type(dialog, R.id.edittext_alert_code_s1, "K777");
        type(dialog, R.id.edittext_alert_phone_s1, "01055554444");
        dialog.findViewById(R.id.btn_alert_next_s1).performClick();
        // The failure toast is polled for, because the check with the server finishes outside the
        // click.
        assertTrue(phone.waitFor(() -> "서버 접속에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast())));

        type(dialog, R.id.edittext_alert_url_s1, rest.url);
        type(dialog, R.id.edittext_alert_code_s1, "K000");
        dialog.findViewById(R.id.btn_alert_next_s1).performClick();
        // A wrong code gives nothing to poll for, so the test waits about one second of real time,
        // then checks that the agreement area is still hidden.
        long answered = System.currentTimeMillis() + 1000;
        phone.waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_agree).getVisibility());

        type(dialog, R.id.edittext_alert_code_s1, "K777");
        dialog.findViewById(R.id.btn_alert_next_s1).performClick();
        // The right code shows the agreement area; the checkbox is ticked before its OK, which
        // saves the code together with restCategory 1.
        assertTrue(phone.waitFor(() -> dialog.findViewById(R.id.layout_agree).getVisibility() == View.VISIBLE));
        ((CheckBox) dialog.findViewById(R.id.layout_agree_checkbox)).setChecked(true);
        dialog.findViewById(R.id.btn_alert_agree_ok_s1).performClick();
        Preference kept = Runs.settings(phone);
        assertEquals("K777", kept.RESTAPI_S1_COM);
        assertEquals(1, kept.restCategory);

        Runs.breathTest(phone, tester, Runs.home(phone, settings), R.id.btn_select_user_mine, 610);
        // The result reaches the REST server with the raw value and the phone number typed
        // earlier.
        assertTrue(phone.waitFor(() -> rest.results.size() == 1));
        Map<String, String> stored = rest.results.get(0);
        assertEquals("610", stored.get("col_result"));
        assertEquals("01055554444", stored.get("col_id"));
    }

    /**
     * Opens settings, presses the server button, confirms the dialog that opens first with its OK,
     * then picks item from the server choice; it returns the settings screen so the caller can go
     * home from it.
     */
    private static Activity chooseServer(Phone phone, Activity home, int item) {
        home.findViewById(R.id.btn_bottom_menu_setting).performClick();
        Activity settings = phone.follow(home);
        settings.findViewById(R.id.btn_setting_server).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_edit_ok).performClick();
        Runs.choose(item);
        return settings;
    }

    /**
     * Types the five login fields into the topmost dialog and returns it, so the caller can press
     * OK or check whether it stays open.
     */
    private static Dialog fill(String host, String id, String password, String code, String phoneNumber) {
        Dialog login = ShadowDialog.getLatestDialog();
        type(login, R.id.edittext_alert_ip, host);
        type(login, R.id.edittext_alert_id, id);
        type(login, R.id.edittext_alert_password, password);
        type(login, R.id.edittext_alert_code, code);
        type(login, R.id.edittext_alert_phone, phoneNumber);
        return login;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Counts the rows of a table or view with one query; try-with-resources closes the ResultSet,
     * and SQLException is rethrown unchecked, so the lambdas passed to phone.waitFor need no
     * handling.
     */
    private static int count(Connection connection, String table) {
        try (ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rows.next();
            return rows.getInt(1);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
