/*
 * Shows a captured image in a dimmed popup with Close and OK buttons that both dismiss it. The
 * bitmap is loaded whenever setData runs, in the constructor or later, but reaches the image view
 * only in show, once the view exists. A null or empty path leaves no bitmap, so the view keeps
 * whatever the layout gives it.
 */
package com.dalverio.afm.United.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.File;

/**
 * 캡처 이미지 표시 다이얼로그
 *
 */
public class AfmCaptureDialog extends Dialog implements View.OnClickListener{

	private String mDataCapturePath;
	private int mDataId;
	private Bitmap mBitmapPicture;
	
	private BasicTextView mTextTitle;
	private ImageButton mBtnClose;
	private BasicButton mBtnOk;
	private ImageView mImageCapture;
	
	private Context mContext;

	public AfmCaptureDialog(Context context, int id, String str) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// mContext must be set before setData, which uses it to reach the cache directory and
		// decode the file.
		mContext = context;
		setData(id, str);		
	}	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
    	lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	lpWindow.dimAmount = 0.5f;
        this.getWindow().setAttributes(lpWindow);         
        
        setContentView(R.layout.layout_capture_dialog);
        
        mBtnClose = (ImageButton) findViewById(R.id.btn_alert_close);
        mBtnClose.setOnClickListener(this);
        
        mBtnOk = (BasicButton) findViewById(R.id.btn_alert_ok);
        mBtnOk.setOnClickListener(this);
        
        mTextTitle = (BasicTextView) findViewById(R.id.text_alert_title);

        mImageCapture = (ImageView) findViewById(R.id.image_alert_capture_image);
        
    }
	
    @Override
    public void onClick(View v)
    {
    	switch(v.getId())
    	{
    	case R.id.btn_alert_close:
    	case R.id.btn_alert_ok:
			dismiss();
    		break;
    	}
    }
    
    /**
     * super.show runs onCreate on first display, so mImageCapture exists before updateUI uses it;
     * a setData call while the dialog is showing only takes effect at the next show.
     */
    @Override
    public void show() {
    	super.show();    	
    	updateUI();
    }
    
    public void setData(int id, String str) 
    {
    	mDataId = id;
    	mDataCapturePath = str;
    	
    	// Cleared first so a new empty path drops the previous image instead of keeping it.
    	mBitmapPicture = null;
    	if (mDataCapturePath != null && !mDataCapturePath.isEmpty())
    	{
            File file;
            // From API 29 the path is relative to the app's cache directory, created if missing;
            // earlier versions resolve it against external storage, e.g. "a.jpg" becomes a file
            // named a.jpg directly in that directory.
            if (Build.VERSION.SDK_INT >= 29) {
                if(!mContext.getCacheDir().exists())
                    mContext.getCacheDir().mkdirs();
                file = new File(mContext.getCacheDir(), mDataCapturePath);
            }
            else {
                file = new File(Environment.getExternalStorageDirectory(), mDataCapturePath);
            }
	    	Uri output = Uri.fromFile(file);
	    	mBitmapPicture = GellaryUtil.getBitmapToUri(mContext, output);
    	}
    }
    
    /**
     * 화면 갱신
     */
    private void updateUI()
    {
    	if (mBitmapPicture != null)
    	{
    		mImageCapture.setImageBitmap(mBitmapPicture);
    	}
    }
}
