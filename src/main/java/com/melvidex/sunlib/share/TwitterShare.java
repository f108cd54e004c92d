/*
 * Posts a message with a JPEG image to Twitter through twitter4j, and logs in through OAuth first
 * when no token is stored. UploadPhoto keeps the photo and message. It then either posts at once
 * or requests a token and opens TwitterWebviewActivity for a result. The host activity must
 * forward that result to onActivityResult, which trades the verifier for an access token, stores
 * it in SharedPreferences and posts. onActivityResult relies on mTwitter and mRequestToken having
 * been set by loginToTwitter on the same instance. Posting runs in an AsyncTask behind a loading
 * dialog, and the listener is called only when the post succeeds.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicLoadingDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterShare {

    /**
     * Static and reassigned by every constructor, so all instances read the preferences from the
     * latest one.
     */
    private static SharedPreferences mSharedPreferences;
    private static final String PREF_NAME = "sample_twitter_pref";
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    /**
     * Used as the extra key under which TwitterWebviewActivity returns the verifier.
     */
    public static final String mOAuthVerifier = "oauth_verifier";
    /**
     * Sent with the token request; TwitterWebviewActivity treats any page URL containing it as the
     * end of login.
     */
    public static final String mCallbackURL = "http://javatechig.android.app";

    /**
     * Lets onActivityResult recognise the result of the login page among other results.
     */
    public static final int WEBVIEW_REQUEST_CODE = 100;

    public Activity mActivity;

    private RequestToken mRequestToken;
    private Twitter mTwitter;

    private TwitterShareListener mListener;

    private Bitmap mPhoto;
    private String mMessage;

    private String mConsumer = "YOUR_TWITTER_CONSUMER_KEY";
    private String mConsumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Limit that ShareActivity checks before calling UploadPhoto; this class does not check it.
     */
    public static final int TWITTER_SHARE_MESSAGE_LENGTH = 120;

    public TwitterShare(Activity activity, TwitterShareListener listener){
        this.mActivity = activity;
        this.mListener = listener;

        // Mode 0 is MODE_PRIVATE.
        mSharedPreferences = mActivity.getSharedPreferences(PREF_NAME, 0);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public void UploadPhoto(String message, Bitmap image){
        mPhoto = image;
        mMessage = message;

        // The getters return "" when nothing is stored, so a missing token or secret leads to
        // login, and the post happens after login.
        if (getAccessToken().length() == 0 || getAccessTokenSecret().length() == 0){
            loginToTwitter();
        }else{
            postPhoto();
        }
    }

    private void saveTwitterInfo(AccessToken accessToken) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
        editor.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
        // commit writes the preferences synchronously before the post that follows.
        editor.commit();
    }

    private String getAccessToken() {
        return mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
    }

    private String getAccessTokenSecret() {
        return mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
    }

    /**
     * Builds a new client with the consumer credentials and gets a request token tied to the
     * callback URL. It then opens the authentication page for a result. If this throws
     * TwitterException, only a stack trace is printed and the user is shown nothing.
     */
    private void loginToTwitter() {

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(mConsumer);
        builder.setOAuthConsumerSecret(mConsumerSecret);

        Configuration configuration = builder.build();
        TwitterFactory factory = new TwitterFactory(configuration);
        mTwitter = factory.getInstance();

        try {
            mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
            Intent intent = new Intent(mActivity, TwitterWebviewActivity.class);
            intent.putExtra(TwitterWebviewActivity.EXTRA_URL, mRequestToken.getAuthenticationURL());
            mActivity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
        } catch (TwitterException e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        // Canceled results and other request codes are ignored, so a dismissed login page posts
        // nothing.
        if (responseCode == Activity.RESULT_OK && requestCode == WEBVIEW_REQUEST_CODE) {
            String verifier = intent.getExtras().getString(mOAuthVerifier);
            try {
                AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);

                long userID = accessToken.getUserId();
                // The user lookup only feeds the log lines below. If it fails, the catch skips
                // saving the token and posting.
                final User user = mTwitter.showUser(userID);
                String username = user.getName();

                Log.i("sunLog", "[TwitterShare_onActivityResult] userID - " + userID);
                Log.i("sunLog", "[TwitterShare_onActivityResult] username - " + username);

                saveTwitterInfo(accessToken);
                postPhoto();
            } catch (Exception e) {
                Log.i("sunLog", "[TwitterShare_onActivityResult] Twitter Login Failed - " + e.getMessage());
            }
        }
    }

    private void postPhoto() {
        // A new task every time, because an AsyncTask instance can run only once.
        new UploadTwitterTask().execute();
    }

    /* ******************************************* *
     *  Class - Twitter Upload
     * ******************************************* */
    class UploadTwitterTask extends AsyncTask<Void, Void, Void> {

        /**
         * mUploadSuccess is set in the background thread and read in onPostExecute on the UI
         * thread.
         */
        private BasicLoadingDialog mPopDialog;
        private boolean mUploadSuccess;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mUploadSuccess = false;

            mPopDialog = new BasicLoadingDialog(mActivity);
            mPopDialog.setCancelable(false);
            mPopDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.i("sunLog", "[TwitterShare_UploadTwitterTask] doInBackground");
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(mConsumer);
                builder.setOAuthConsumerSecret(mConsumerSecret);

                String access_token = getAccessToken();
                String accessTokenSecret = getAccessTokenSecret();

                // Rebuilds the token from preferences, so this works whether the post follows a
                // fresh login or a stored one.
                AccessToken accessToken = new AccessToken(access_token,accessTokenSecret);

                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Compressed in memory at JPEG quality 80 and attached as a stream under a fixed
                // file name.
                mPhoto.compress(Bitmap.CompressFormat.JPEG, 80, os);
                byte[] byteArray = os.toByteArray();
                ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);

                StatusUpdate status = new StatusUpdate(mMessage);
                status.setMedia("Alcofind.jpg", bis );

                twitter.updateStatus(status);
                mUploadSuccess = true;
            } catch (TwitterException e) {
                mUploadSuccess = false;
                Log.i("sunLog", "[TwitterShare_UploadTwitterTask] TwitterException - " + e.getExceptionCode());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the dialog in both outcomes. The listener is notified only on success, so
            // on failure the user remains on the share screen.
            mPopDialog.dismiss();

            if (mUploadSuccess){
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.test_result_share_photo_success), Toast.LENGTH_SHORT).show();
                mListener.onShareComplete();
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.test_result_share_photo_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface TwitterShareListener {
        public void onShareComplete();
    }
}
