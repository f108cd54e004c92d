/*
 * Checks the three ways the breath-test result screen shares its picture: an SMS intent carrying a
 * content URI, a Twitter post made after a web sign-in, and a Facebook photo post made after the
 * SDK's login dialog. Each test reaches the result screen through resultScreen, which connects a
 * tester and runs a breath test. The Twitter and Facebook tests start a local TwitterServer or
 * FacebookServer that records what the app posts. The web sign-in is finished by asking that
 * server for the redirect and handing it to the page's WebViewClient. phone.waitFor then polls
 * until the background upload has landed.
 */
package com.dalverio.afm.United;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalverio.afm.United.host.FacebookServer;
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Set only by the tests that need them and stopped after each test. FacebookServer's stop also
     * restores the default TLS socket factory and the SDK's facebook.com domain, so one test's
     * server cannot leak into the next.
     */
    private TwitterServer twitter;
    private FacebookServer facebook;

    @After
    public void stopServers() {
        if (twitter != null) twitter.stop();
        if (facebook != null) facebook.stop();
    }

    @Test
    public void smsSendsTheResultImageThroughTheFileProvider() {
        Phone phone = new Phone();
        Activity result = resultScreen(phone);
        result.findViewById(R.id.btn_test_result_share_sms).performClick();

        // The SMS button starts the send intent directly rather than a share screen, so the intent
        // is read straight from the started-activity queue.
        Intent sms = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(phone.app.getString(R.string.test_result_share_message), sms.getStringExtra("sms_body"));
        Uri image = sms.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // The image goes out under the app's FileProvider authority, and the temporary share image
        // must already be written, non-empty, in the cache directory.
        assertEquals("com.dalverio.alcofindUnited", image.getAuthority());
        assertTrue(new File(phone.app.getCacheDir(), ShareActivity.SHARE_TEMP_IMAGE_NAME).length() > 0);
    }

    @Test
    public void twitterSignsInAndPostsTheStatusWithTheResultImage() throws Exception {
        twitter = new TwitterServer();
        Phone phone = new Phone();
        Activity share = twitterShare(phone, "0.040 after the party");
        // OK with a message of allowed length opens the Twitter web sign-in instead of posting at
        // once.
        share.findViewById(R.id.btn_share_ok).performClick();

        Activity login = phone.follow(share);
        assertEquals(TwitterWebviewActivity.class, login.getClass());
        WebView page = login.findViewById(R.id.webView);
        // The server signs the user in on the URL the WebView last loaded and returns the callback
        // redirect. Passing that to shouldOverrideUrlLoading acts as the page navigating there,
        // which ends the login activity.
        String redirect = twitter.signIn(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        phone.follow(login);

        // The upload runs off the main thread, so waitFor polls until a status has arrived and the
        // share screen is finishing.
        assertTrue(phone.waitFor(() -> !twitter.statuses.isEmpty() && share.isFinishing()));
        assertEquals("0.040 after the party", twitter.statuses.get(0));
        // The posted photo must decode as a bitmap of positive width, which shows that real image
        // bytes were sent.
        assertTrue(BitmapFactory.decodeByteArray(twitter.photos.get(0), 0, twitter.photos.get(0).length).getWidth() > 0);
        assertEquals(phone.app.getString(R.string.test_result_share_photo_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overLongTwitterTextIsRefused() throws Exception {
        twitter = new TwitterServer();
        Phone phone = new Phone();
        // A 121-character message is refused: the over-length dialog appears, no sign-in activity
        // starts and nothing is posted.
        Activity share = twitterShare(phone, "x".repeat(121));
        share.findViewById(R.id.btn_share_ok).performClick();
        assertEquals(phone.app.getString(R.string.test_result_share_twitter_over_length), Runs.dialogText(R.id.text_alert_message));
        assertNull(shadowOf(share).peekNextStartedActivity());
        assertTrue(twitter.statuses.isEmpty());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in Graph speaks, does not start over Conscrypt
    public void facebookSignsInAndPostsThePhotoWithTheMessage() throws Exception {
        facebook = new FacebookServer();
        Phone phone = new Phone();
        // facebook::signIn plays the user allowing the app: it issues a token the server knows,
        // which Graph then accepts for me/photos.
        Activity share = facebookShare(phone, "0.040 after the party", facebook::signIn);

        assertTrue(phone.waitFor(() -> !facebook.photos.isEmpty() && share.isFinishing()));
        assertEquals("0.040 after the party", facebook.messages.get(0));
        assertTrue(BitmapFactory.decodeByteArray(facebook.photos.get(0), 0, facebook.photos.get(0).length).getWidth() > 0);
        assertEquals(phone.app.getString(R.string.test_result_share_photo_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void facebookRefusingTheTokenKeepsTheShareScreen() throws Exception {
        facebook = new FacebookServer();
        Phone phone = new Phone();
        String failure = phone.app.getString(R.string.test_result_share_photo_fail);
        // The redirect carries a token the server never issued, so Graph answers with its OAuth
        // error. The app then shows the failure toast, nothing is stored and the share screen
        // stays open.
        Activity share = facebookShare(phone, "0.040", page -> "fbconnect://success#access_token=forged&expires_in=3600&granted_scopes=publish_actions");

        assertTrue(phone.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(facebook.photos.isEmpty());
        assertFalse(share.isFinishing());
    }

    /**
     * Connects a tester and runs a breath test for the own-user choice, then idles so the result
     * screen has finished its pending work before any share button is pressed.
     */
    private static Activity resultScreen(Phone phone) {
        Tester tester = new Tester(phone.app, "ALCOFIND", Runs.ADDRESS, true);
        Activity result = Runs.breathTest(phone, tester, Runs.connect(phone, tester), R.id.btn_select_user_mine, 400);
        phone.idle();
        return result;
    }

    /** The result shared on Facebook with message: OK, and the web login page ends on signIn's redirect. */
    private static Activity facebookShare(Phone phone, String message, UnaryOperator<String> signIn) {
        Activity result = resultScreen(phone);
        result.findViewById(R.id.btn_test_result_share_facebook).performClick();
        Activity share = phone.follow(result);
        assertEquals(phone.app.getString(R.string.test_result_share_dialog_title_facebook), Runs.text(share, R.id.text_share_title));
        ((TextView) share.findViewById(R.id.edittext_share_message)).setText(message);
        share.findViewById(R.id.btn_share_ok).performClick();

        Activity login = phone.follow(share);
        // The SDK's login activity is matched by class name. Its web page lives in the latest
        // dialog, whose private webView field is read by reflection to drive the sign-in.
        assertEquals("com.facebook.LoginActivity", login.getClass().getName());
        WebView page = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.apply(shadowOf(page).getLastLoadedUrl()));
        // After login, the activity that follows must be the same share screen, which then carries
        // out the post.
        assertEquals(share, phone.follow(login));
        return share;
    }

    /**
     * Types the message but leaves pressing OK to the caller, so the over-length test can check
     * the refusal before any sign-in starts.
     */
    private static Activity twitterShare(Phone phone, String message) {
        Activity result = resultScreen(phone);
        result.findViewById(R.id.btn_test_result_share_twitter).performClick();
        Activity share = phone.follow(result);
        assertEquals(ShareActivity.class, share.getClass());
        ((TextView) share.findViewById(R.id.edittext_share_message)).setText(message);
        return share;
    }
}
