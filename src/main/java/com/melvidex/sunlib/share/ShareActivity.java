/*
 * Shows a screen for posting a captured image with an editable message to Facebook or Twitter, and
 * posts it on OK. onCreate reads the share type, message and encoded image from the launching
 * intent, writes the image to a temporary JPEG and looks for an installed app that handles sending
 * to that service. If such an app is found, OK passes the message and image to it through an
 * explicit send intent. Otherwise onCreate builds a FacebookShare or TwitterShare helper, and this
 * activity forwards lifecycle calls and activity results to it. OK then calls that helper's
 * UploadPhoto.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalverio.afm.United.activity.BaseActivity;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    // share_type : 1 - facebook, 2 - twitter
    public static final int SHARE_TYPE_FACEBOOK = 1;
    public static final int SHARE_TYPE_TWITTER = 2;

    /**
     * Intent extra keys the caller sets: an int share type, a message string, and the image as a
     * byte array that BitmapFactory can decode.
     */
    public static final String INTENT_SHARE_TYPE = "share_type";
    public static final String INTENT_SHARE_UPLOAD_MESSAGE = "upload_message";
    public static final String INTENT_SHARE_UPLOAD_BITMAP = "upload_image";

    /**
     * The same name is used for every share, so each save overwrites the previous temporary image.
     */
    public static final String SHARE_TEMP_IMAGE_NAME = "share_temp.jpg";

    /**
     * Stays 0 until onCreate reads the extra; a value other than 1 or 2 matches no switch case, so
     * neither helper is created.
     */
    private int mShareType = 0;
    /**
     * At most one of the two helpers is ever created, and only when findShareApp found no
     * installed app.
     */
    private TwitterShare mTwitter;
    private FacebookShare mFacebook;
    private String mShareMessage;
    private Bitmap mShareImage;
    /**
     * File URI of the saved temporary JPEG, or null if writing it failed.
     */
    private Uri mShareImageUri;
    private BasicEditText mEditMessage;
    private ImageView mImagePhoto;
    /**
     * Explicit target for the send intent; null means the in-app helper does the upload instead.
     */
    private ComponentName mShareAppName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        Intent intentShare = getIntent();
        // A missing type falls back to Facebook.
        mShareType = intentShare.getIntExtra(INTENT_SHARE_TYPE, SHARE_TYPE_FACEBOOK);
        mShareMessage = intentShare.getStringExtra(INTENT_SHARE_UPLOAD_MESSAGE);
        byte[] bytes = intentShare.getByteArrayExtra(INTENT_SHARE_UPLOAD_BITMAP);
        // The decoded bitmap is shown in the preview, written to the temp file, and handed to the
        // helper when the upload is done in-app.
        mShareImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // The file is written up front so its URI is ready when OK is pressed.
        mShareImageUri = saveShareTempImage(this, mShareImage);

        ImageButton ibtnClose = (ImageButton)findViewById(R.id.btn_share_close);
        ibtnClose.setOnClickListener(this);

        BasicButton bbtnOk = (BasicButton)findViewById(R.id.btn_share_ok);
        bbtnOk.setOnClickListener(this);

        BasicButton bbtnCancel = (BasicButton)findViewById(R.id.btn_share_cancel);
        bbtnCancel.setOnClickListener(this);

        mEditMessage = (BasicEditText)findViewById(R.id.edittext_share_message);
        mEditMessage.setText(mShareMessage);

        mImagePhoto = (ImageView)findViewById(R.id.image_share_capture);
        mImagePhoto.setImageBitmap(mShareImage);

        // Looked up before the switch because a null result is what decides whether a helper is
        // built.
        mShareAppName = findShareApp(this, mShareType);

        switch (mShareType){
            case SHARE_TYPE_FACEBOOK : {
                BasicTextView textTitle = (BasicTextView)findViewById(R.id.text_share_title);
                textTitle.setText(getString(R.string.test_result_share_dialog_title_facebook));
                // With an installed app found, mFacebook stays null, so the resume, pause and
                // result forwarding below does nothing.
                if (mShareAppName == null){
                    onCreateFacebook(savedInstanceState);
                }
            } break;

            case SHARE_TYPE_TWITTER : {
                BasicTextView textTitle = (BasicTextView)findViewById(R.id.text_share_title);
                textTitle.setText(getString(R.string.test_result_share_dialog_title_twitter));
                if (mShareAppName == null){
                    // Unlike the Facebook helper, the Twitter helper takes no saved state.
                    onCreateTwitter();
                }
            } break;
            
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the Facebook helper receives resume and pause; the Twitter helper has no lifecycle
        // hooks.
        if (mShareType == SHARE_TYPE_FACEBOOK){
            if (mFacebook != null) mFacebook.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mShareType == SHARE_TYPE_FACEBOOK){
            if (mFacebook != null) mFacebook.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Twitter helper needs this result to finish its login, because its web login page is
        // started for a result from this activity.
        if (mShareType == SHARE_TYPE_TWITTER) {
            if (mTwitter != null){
                mTwitter.onActivityResult(requestCode, resultCode, data);
            }
        } else if (mShareType == SHARE_TYPE_FACEBOOK){
            if (mFacebook != null){
                mFacebook.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Close and cancel both finish without sharing; only OK leads to an upload.
        switch (v.getId()) {
            case R.id.btn_share_close :
                finish();
                break;

            case R.id.btn_share_ok:
                onShare();
                break;

            case R.id.btn_share_cancel:
                finish();
                break;
        }
    }

    /**
     * Below API 29 the file goes to the root of external storage; from API 29 it goes to the app
     * cache directory. The bitmap is written as JPEG at quality 100, and a URI is returned only
     * when the write and flush complete. Any exception is printed and yields null.
     */
    public Uri saveShareTempImage (Context context, Bitmap image) {
        Uri contentUri = null;
        File fileCacheItem = null;
        if (android.os.Build.VERSION.SDK_INT < 29) {
            File sdCard = Environment.getExternalStorageDirectory();
            fileCacheItem = new File(sdCard, SHARE_TEMP_IMAGE_NAME);
        } else {
            if (!context.getCacheDir().exists()) {
                context.getCacheDir().mkdirs();
            }
            fileCacheItem = new File(context.getCacheDir(), SHARE_TEMP_IMAGE_NAME);
        }

        try (FileOutputStream out = new FileOutputStream(fileCacheItem)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            // Set only after a complete write, so a failed write leaves the result null.
            contentUri = Uri.fromFile(fileCacheItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contentUri;
    }

    /**
     * Takes a file URI such as the one from saveShareTempImage, where getPath is a filesystem
     * path. A null URI or a missing file is ignored.
     */
    public static void deleteShareTempImage(Uri imageUri) {
        if (imageUri == null) return;

        File sharedTempImage = new File(imageUri.getPath());
        if(sharedTempImage.exists()) sharedTempImage.delete();
    }

    /**
     * On success the listener shows a toast and closes the screen. On error it only shows a toast,
     * so the user stays on the screen and can press OK again.
     */
    private void onCreateFacebook (Bundle savedInstanceState) {
        FacebookShare.FacebookShareListener listener = new FacebookShare.FacebookShareListener() {
            @Override
            public void onShareComplete() {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.test_result_share_photo_success), Toast.LENGTH_SHORT).show();
                mActivity.finish();
            }

            @Override
            public void onShareError() {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.test_result_share_photo_fail), Toast.LENGTH_SHORT).show();
            }
        };

        mFacebook = new FacebookShare(this, savedInstanceState, listener);
    }

    /**
     * A completed Twitter post reaches successShare, which closes this screen.
     */
    private void onCreateTwitter				()
    {
        TwitterShare.TwitterShareListener listener = new TwitterShare.TwitterShareListener ()
        {
            @Override
            public void onShareComplete()
            {
                successShare	();
            }
        };
        mTwitter				= new TwitterShare (this, listener);
    }

    /**
     * Returns the first ACTION_SEND handler that matches the service, or null if none does. For
     * Facebook the activity class name must contain a specific share alias; for Twitter the
     * package name must start with the app's package prefix. It is static and needs only an
     * Activity for its package manager.
     */
    public static ComponentName findShareApp(Activity activity, int shareType){
        ComponentName component = null;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setType("image/*");
        List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : appList) {
            ActivityInfo activityInfo = info.activityInfo;
            if (shareType == SHARE_TYPE_FACEBOOK) {
                if (info.activityInfo.name.contains("facebook") && info.activityInfo.name.contains("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias")) {
                    component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    break;
                }
            } else if (shareType == SHARE_TYPE_TWITTER) {
                if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                    component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    break;
                }
            }
        }

        return component;
    }

    /**
     * Uses the message as edited on screen, not the one passed in the intent.
     */
    private void onShare() {
        String message = mEditMessage.getText().toString();

        if (mShareAppName != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(mShareAppName);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // mShareImageUri may be null if saving failed, in which case no image is attached.
            // The other app reads the file through the FileProvider, as a file URI is not
            // readable to it.
            intent.putExtra(android.content.Intent.EXTRA_STREAM, mShareImageUri == null ? null
                    : FileProvider.getUriForFile(this, getPackageName(), new File(mShareImageUri.getPath())));
            // The MIME type tells the target app that an image is attached.
            intent.setType("image/*");
            startActivity(intent);
        } else {
            switch (mShareType) {
                case SHARE_TYPE_FACEBOOK :
                {
                    // The helper is null only for share types other than 1 or 2, which matched
                    // nothing in onCreate.
                    if (mFacebook != null) mFacebook.UploadPhoto(message, mShareImage);
                }
                break;

                case SHARE_TYPE_TWITTER :
                {
                    // Only the Twitter path checks length: with the limit of 120, a 121-character
                    // message shows the dialog and nothing is posted, while 120 characters are
                    // posted. The dialog cannot be dismissed by back.
                    if (message.length() > TwitterShare.TWITTER_SHARE_MESSAGE_LENGTH) {
                        AfmAlertDialog alertDialog = new AfmAlertDialog(this, getString(R.string.test_result_share_dialog_title_twitter), getString(R.string.test_result_share_twitter_over_length), null);
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    } else {
                        if (mTwitter != null) mTwitter.UploadPhoto(message, mShareImage);
                    }
                }
                break;
            }
        }
    }

    /**
     * Logs the result, shows the success toast and closes the screen.
     */
    private void successShare				()
    {
        Log.d("sunLog", "successShare");
        Toast.makeText(this, getString(R.string.test_result_share_photo_success), Toast.LENGTH_SHORT).show();
        finish();
    }

}
