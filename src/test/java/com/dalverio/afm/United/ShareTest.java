package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalverio.afm.United.host.Phone;
import com.dalverio.afm.United.host.Tester;
import com.dalverio.afm.United.host.TwitterServer;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.share.ShareActivity;
import com.melvidex.sunlib.share.TwitterWebviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private TwitterServer twitter;

    @After
    public void stopServer() {
        if (twitter != null) twitter.stop();
    }

    @Test
    public void smsSendsTheResultImageThroughTheFileProvider() {
        Phone phone = new Phone();
        Activity result = resultScreen(phone);
        result.findViewById(R.id.btn_test_result_share_sms).performClick();

        Intent sms = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(phone.app.getString(R.string.test_result_share_message), sms.getStringExtra("sms_body"));
        Uri image = sms.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.dalverio.alcofindUnited", image.getAuthority());
        assertTrue(new File(phone.app.getCacheDir(), ShareActivity.SHARE_TEMP_IMAGE_NAME).length() > 0);
    }

    @Test
    public void twitterSignsInAndPostsTheStatusWithTheResultImage() throws Exception {
        twitter = new TwitterServer();
        Phone phone = new Phone();
        Activity share = twitterShare(phone, "0.040 after the party");
        share.findViewById(R.id.btn_share_ok).performClick();

        Activity login = phone.follow(share);
        assertEquals(TwitterWebviewActivity.class, login.getClass());
        WebView page = login.findViewById(R.id.webView);
        String redirect = twitter.signIn(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        phone.follow(login);

        assertTrue(phone.waitFor(() -> !twitter.statuses.isEmpty() && share.isFinishing()));
        assertEquals("0.040 after the party", twitter.statuses.get(0));
        assertTrue(BitmapFactory.decodeByteArray(twitter.photos.get(0), 0, twitter.photos.get(0).length).getWidth() > 0);
        assertEquals(phone.app.getString(R.string.test_result_share_photo_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overLongTwitterTextIsRefused() throws Exception {
        twitter = new TwitterServer();
        Phone phone = new Phone();
        Activity share = twitterShare(phone, "x".repeat(121));
        share.findViewById(R.id.btn_share_ok).performClick();
        assertEquals(phone.app.getString(R.string.test_result_share_twitter_over_length), Runs.dialogText(R.id.text_alert_message));
        assertNull(shadowOf(share).peekNextStartedActivity());
        assertTrue(twitter.statuses.isEmpty());
    }

    @Test
    public void facebookOpensItsSignIn() {
        Phone phone = new Phone();
        Activity result = resultScreen(phone);
        result.findViewById(R.id.btn_test_result_share_facebook).performClick();
        Activity share = phone.follow(result);
        assertEquals(phone.app.getString(R.string.test_result_share_dialog_title_facebook), Runs.text(share, R.id.text_share_title));
        share.findViewById(R.id.btn_share_ok).performClick();
        Intent signIn = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", signIn.getComponent().getClassName());
    }

    private static Activity resultScreen(Phone phone) {
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity result = Runs.breathTest(phone, tester, Runs.connect(phone, tester), R.id.btn_select_user_mine, 400);
        phone.idle();
        return result;
    }

    private static Activity twitterShare(Phone phone, String message) {
        Activity result = resultScreen(phone);
        result.findViewById(R.id.btn_test_result_share_twitter).performClick();
        Activity share = phone.follow(result);
        assertEquals(ShareActivity.class, share.getClass());
        ((TextView) share.findViewById(R.id.edittext_share_message)).setText(message);
        return share;
    }
}
