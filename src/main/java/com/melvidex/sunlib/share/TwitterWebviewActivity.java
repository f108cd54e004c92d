/*
 * Shows the Twitter authorization page in a WebView and returns the OAuth verifier to the activity
 * that started it. When a navigation URL contains TwitterShare's callback address, the activity
 * reads the oauth_verifier query parameter and returns it with RESULT_OK under
 * TwitterShare.mOAuthVerifier, then finishes. Leaving with back returns no OK result, which
 * TwitterShare ignores.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalverio.alcofindUnited.R;

public class TwitterWebviewActivity extends Activity {

    private WebView webView;
    private String mURL;

    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_twitter_webview);

        this.setTitle("Login");
        Intent intent = getIntent();

        mURL = intent.getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to log in to, so the activity shows a failure toast and
        // finishes.
        if (mURL == null) {
            Toast.makeText(this, getResources().getString(R.string.test_result_share_photo_fail), Toast.LENGTH_SHORT).show();
            finish();
        }

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(mURL);
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching with contains catches the callback address with its query string attached.
            // Returning true keeps the WebView from loading the callback address itself.
            if (url.contains(TwitterShare.mCallbackURL)) {
                Uri uri = Uri.parse(url);
                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                Intent resultIntent = new Intent();
                resultIntent.putExtra(TwitterShare.mOAuthVerifier, oauthVerifier);
                setResult(RESULT_OK, resultIntent);
                finish();
                return true;
            }
            return false;
        }
    }
}
