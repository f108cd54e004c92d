/*
 * Posts a photo with an optional message to the user's Facebook account through the SDK's Session
 * API and reports the outcome to a FacebookShareListener. UploadPhoto stores the photo and text,
 * marks POST_PHOTO as pending and calls CreateSession, which opens a new session asking for
 * publish permission. Each session state change reaches onSessionStateChange through
 * mStatusCallback; once the session is open with that permission, the pending action runs and
 * postPhoto uploads asynchronously. The host activity must forward its onActivityResult here,
 * because the login result reaches the session only that way.
 */
package com.melvidex.sunlib.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.dalverio.alcofindUnited.R;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.widget.FacebookDialog;
import com.melvidex.sunlib.Log.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class FacebookShare
{
	private static final String TOKEN_CACHE_NAME_KEY = "TokenCacheName";
	private static final String PERMISSION = "publish_actions";
	
	private Activity	mActivity;
	private FacebookShareListener mListener;

	/**
	 * Action to run once the session is open with publish permission; NONE when nothing is
	 * waiting.
	 */
	private PendingAction	mPostType = PendingAction.NONE;
	private Session	mCurrentSession;
	
	private Bitmap	mPhoto;
	private String	mMessage;
	private boolean mIsFacebookApp = false;
	
    private enum PendingAction 
    {
        NONE, POST_PHOTO, POST_STATUS_UPDATE
    }
    
    public interface FacebookShareListener
    {
    	public abstract void onShareComplete();
    	public abstract void onShareError();
    }
	
	public FacebookShare(Activity activity, Bundle savedInstanceState, FacebookShareListener listener)
	{
		mActivity = activity;
		mListener = listener;

		if (savedInstanceState != null)
		{
			Log.i("sunLog", "onCreate _ savedInstanceState");
			// The token cache name comes from the saved bundle; mStatusCallback is already set
			// because field initializers run before this body.
			SharedPreferencesTokenCachingStrategy sharedPreferencesTokenCaching = new SharedPreferencesTokenCachingStrategy(mActivity, savedInstanceState.getString(TOKEN_CACHE_NAME_KEY));
			mCurrentSession = Session.restoreSession(mActivity, sharedPreferencesTokenCaching, mStatusCallback, savedInstanceState);
		}
	}

	public void printHashKey()
	{
	    try
	    {
	        // Logs, for each signing certificate of the named package, the Base64 of its SHA-1
	        // digest, the key-hash form Facebook uses; lookup failures are ignored without a log.
	        PackageInfo info = mActivity.getPackageManager().getPackageInfo("com.dalverio.afm", PackageManager.GET_SIGNATURES);
	    
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("sunLog", "Hash Key :" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	        
	    }
	    catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
	    }
	}
	
	public void CreateSession()
	{
		Log.i("sunLog", "[Facebook_CreateSession]");

		printHashKey();

		// 기존 활성 세션을 닫고 새 세션을 만든다.
		mCurrentSession = Session.getActiveSession();	
		// An existing active session is closed and replaced, so each upload starts a fresh login
		// instead of reusing its token.
		if (mCurrentSession != null)
		{
			mCurrentSession.close();
			mCurrentSession = null;
		}
		if (mCurrentSession == null)
		{
			mCurrentSession = new Session.Builder(mActivity).build();
			Session.setActiveSession(mCurrentSession);	
			Log.i("sunLog", "[Facebook_CreateSession] state - " + mCurrentSession.getPermissions());
		}
		// Registered before opening so the state changes caused by openForPublish reach
		// onSessionStateChange.
		mCurrentSession.addCallback(mStatusCallback);

		Session.OpenRequest request = new Session.OpenRequest(mActivity);
		// Logs in through the installed Facebook app when possible and falls back to a web dialog
		// otherwise.
		request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		request.setPermissions(PERMISSION);
		mCurrentSession.openForPublish(request);

		printHashKey();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if (mCurrentSession != null)
		{
			Log.i("sunLog", "[Facebook_onActivityResult] requestCode : " + requestCode);
			Log.i("sunLog", "[Facebook_onActivityResult] resultCode : " + resultCode);
			// Passing the result on lets the session finish the login or permission request it
			// started; otherwise it does not learn the outcome.
			mCurrentSession.onActivityResult(mActivity, requestCode, resultCode, data);
		}
    }

	public void onResume() 
	{
	}

	public void onPause()
	{
		
	}
	
	public void UploadPhoto(String message, Bitmap photo)
	{
		mPhoto = photo;
		mMessage = message;

		mPostType = PendingAction.POST_PHOTO;
		CreateSession();
	}
	
    private void handlePendingAction() 
    {
        // Cleared before dispatch so a later open-state callback cannot post the same photo twice;
        // postPhoto sets it again if it must ask for permission.
        PendingAction previouslyPendingAction = mPostType;
        mPostType = PendingAction.NONE;
        
        switch (previouslyPendingAction)
        {
        case POST_PHOTO:
        	postPhoto();
        	break;
        case POST_STATUS_UPDATE:
            break;
        case NONE:
            break;
        default:
            break;
        }
    }
	
	public void postPhoto()
	{
		Log.d("sunLog", "[Facebook_postPhoto] photo : " + mPhoto);
		Log.d("sunLog", "[Facebook_postPhoto] message : " + mMessage);
		
		if(mIsFacebookApp)
		{
			FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(
					mActivity);
			builder.addPhotos(Arrays.asList(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher)));
			builder.build();
		}
		else
		{
			if (Session.getActiveSession() != null)
			{
				Log.d("sunLog", "[Facebook_postPhoto] Session opened. same PERMISSION.");
				
				// Its callback calls onShareComplete when the response carries no error and
				// onShareError otherwise.
				Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), mPhoto, new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						if (response.getError() == null)
						{
							Log.i("sunLog", "[Facebook_postPhoto] Request onCompleted Success.");
							mListener.onShareComplete();
						}
						else
						{
							Log.d("sunLog", "[Facebook_postPhoto] Request onCompleted Fail.");
							mListener.onShareError();
						}
					}
				});
				
				String message = mMessage;
				// The caption is attached only when non-empty; a null or empty message uploads the
				// photo alone.
				if(message != null && message.length() != 0)
				{
					request.getParameters().putString("message", mMessage);
				}
				request.executeAsync();
			}
			else
			{
				Log.d("sunLog", "[Facebook_postPhoto] Session is null or different PERMISSION.");
				// Marked pending again so the photo posts from onSessionStateChange once the new
				// permission is granted.
				mPostType = PendingAction.POST_PHOTO;
				mCurrentSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, PERMISSION));
			}
		}
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		Log.i("sunLog", "[Facebook_onSessionStateChange] state - " + state);
		Log.i("sunLog", "[Facebook_onSessionStateChange] permission - " + session.getPermissions());
		Log.i("sunLog", "[Facebook_onSessionStateChange] token - " + (session.getAccessToken() != null && session.getAccessToken().length() != 0 ? "present" : "none"));

		// Callbacks from any other session, such as one closed by CreateSession, are ignored.
		if (session != mCurrentSession)
		{
			return;
		}
		// A cancelled login or refused authorization drops the pending post and tells the user,
		// with no retry.
		if (mPostType != PendingAction.NONE && (exception instanceof FacebookOperationCanceledException ||
						exception instanceof FacebookAuthorizationException))
		{
			new AlertDialog.Builder(mActivity).setTitle("Cancelled")
					.setMessage("Unable to perform selected action because permissions were not granted.")
					.setPositiveButton("OK", null).show();
            
			mPostType = PendingAction.NONE;
		}
		else if (state.isOpened())
		{
			Log.i("sunLog", "[Facebook_onSessionStateChange] session opened.");
			// An open session without publish_actions asks for it; the resulting state change
			// returns here and, with the permission now present, runs the pending action.
			if (mCurrentSession.getPermissions().contains(PERMISSION) == false)
			{
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, Arrays.asList(PERMISSION)));
			}
			else
			{
				handlePendingAction();
			}
		}
	}	

	 private Session.StatusCallback mStatusCallback = new Session.StatusCallback()
	    {
	        @Override
	        public void call(Session session, SessionState state, Exception exception)
	        {
	            onSessionStateChange(session, state, exception);
	        }
	    };

}
