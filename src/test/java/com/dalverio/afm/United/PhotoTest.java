/*
 * Checks the photo taken during a breath test. With auto capture on, the stored record names a
 * file in the app's cache and the result screen shows the picture; with it off, neither happens.
 * Both tests run a full test of the user's own type with a value of 450 through Runs.breathTest.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Test
    public void autoCaptureKeepsAPhotoOfTheBlowAndTheResultShowsIt() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity result = Runs.breathTest(phone, tester, Runs.connect(phone, tester), R.id.btn_select_user_mine, 450);

        AFMObject record = App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE).get(0);
        // The record's picture field holds a file name relative to the cache directory.
        assertTrue(new File(phone.app.getCacheDir(), record.picture).exists());
        assertEquals(View.VISIBLE, result.findViewById(R.id.layout_test_result_picture).getVisibility());
        ImageView picture = result.findViewById(R.id.image_test_result_picture);
        // The bitmap shown on the result screen is 1280 pixels wide.
        assertEquals(1280, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withAutoCaptureOffNoPhotoIsTaken() {
        Phone phone = new Phone();
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity home = Runs.connect(phone, tester);
        Preference settings = Runs.settings(phone);
        settings.autoCapture = false;
        // Saved before the test starts, so the whole test runs with auto capture off.
        Runs.save(phone, settings);

        Activity result = Runs.breathTest(phone, tester, home, R.id.btn_select_user_mine, 450);
        // The stored record gets no picture name, and the picture area is not visible.
        assertEquals("", App.getInstance().getDBManager().getDataListByType(Consts.DATA_TYPE_MINE).get(0).picture);
        assertFalse(result.findViewById(R.id.layout_test_result_picture).getVisibility() == View.VISIBLE);
    }
}
