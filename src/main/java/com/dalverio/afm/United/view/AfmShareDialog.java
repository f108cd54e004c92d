/*
 * A preview dialog for sharing a message and a bitmap, titled by share type. The constructor
 * builds a TwitterShare helper at once when the type is Twitter, so it exists before any click.
 * onCreate sets the title from the type, puts the message in an editable field and shows the
 * bitmap. For the Twitter type, OK uploads the edited text with the same bitmap, and a toast
 * confirms when the helper reports completion. Close and cancel dismiss; OK leaves the dialog
 * open.
 */
package com.dalverio.afm.United.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.share.TwitterShare;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

public class AfmShareDialog extends Dialog implements View.OnClickListener{

    /**
     * Passed as the type argument; any other value leaves the layout's default title and creates
     * no Twitter helper.
     */
    public static final int SHARE_TYPE_FACEBOOK = 1;
    public static final int SHARE_TYPE_TWITTER  = 2;

    private Activity mActivity;

    private int     mShareType;
    private String  mMessage;
    private Bitmap  mBitmap;

    private BasicTextView mTextTitle;
    private BasicEditText mEditMessage;
    private ImageView     mImageCapture;

    /**
     * Set only for SHARE_TYPE_TWITTER; it is used only under the same type check in
     * onShareMessage.
     */
    private TwitterShare mTwitter;


    public AfmShareDialog(Activity activity, int type, String message, Bitmap bitmap){
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        mActivity  = activity;
        mShareType = type;
        mMessage   = message;
        mBitmap    = bitmap;

        // Runs in the constructor, before onCreate, so the helper is ready regardless of when the
        // dialog is shown.
        if (mShareType == SHARE_TYPE_TWITTER) {
            onCreateTwitter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // A heavier dim (50 %) than the other dialogs' 30 %.
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.layout_share_dialog);
        mTextTitle = (BasicTextView)findViewById(R.id.text_alert_title);
        mEditMessage = (BasicEditText)findViewById(R.id.edittext_alert_message);
        mImageCapture = (ImageView)findViewById(R.id.image_alert_capture);

        ImageButton btnClose = (ImageButton)findViewById(R.id.btn_alert_close);
        btnClose.setOnClickListener(this);

        BasicButton btnOk = (BasicButton)findViewById(R.id.btn_alert_edit_ok);
        btnOk.setOnClickListener(this);
        BasicButton btnCancel = (BasicButton)findViewById(R.id.btn_alert_edit_cancel);
        btnCancel.setOnClickListener(this);

        if (mShareType == SHARE_TYPE_FACEBOOK) {
            mTextTitle.setText(mActivity.getString(R.string.test_result_share_dialog_title_facebook));
        } else if (mShareType == SHARE_TYPE_TWITTER) {
            mTextTitle.setText(mActivity.getString(R.string.test_result_share_dialog_title_twitter));
        }
        // The message is shown for editing; the sent text is read back from this field, not from
        // mMessage.
        mEditMessage.setText(mMessage);
        // The preview shows the same Bitmap object that is uploaded later.
        mImageCapture.setImageBitmap(mBitmap);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_alert_close:
                dismiss();
                break;
            case R.id.btn_alert_edit_ok:
                // The dialog is not dismissed here; it stays open after the upload starts.
                onShareMessage();
                break;
            case R.id.btn_alert_edit_cancel:
                dismiss();
                break;
        }
    }

    private void onCreateTwitter(){
        TwitterShare.TwitterShareListener listener = new TwitterShare.TwitterShareListener() {
            @Override
            public void onShareComplete() {
                // The activity supplies both the toast context and the success string.
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.test_result_share_photo_success), Toast.LENGTH_SHORT).show();
            }
        };

        mTwitter = new TwitterShare(mActivity, listener);
    }

    private void onShareMessage() {
        // Uses the possibly edited text in the field.
        String message = mEditMessage.getText().toString();
        if (mShareType == SHARE_TYPE_TWITTER) {
            mTwitter.UploadPhoto(message, mBitmap);
        }
    }

}
