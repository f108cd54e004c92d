/*
 * Launch screen that checks for Bluetooth LE support, fades in the logo, applies the saved
 * language, then asks for runtime permissions before opening the next screen. onCreate schedules
 * requestPermissions after a delay. requestPermissions builds a list that depends on the Android
 * version and hands it to ensurePermissions. ensurePermissions either asks the system for the
 * missing permissions or, once all are granted, records the app version and calls onNextStep.
 * onRequestPermissionsResult loops back into requestPermissions after each answer, so onNextStep
 * runs only when nothing is missing.
 */
package com.dalverio.afm.United;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dalverio.afm.United.activity.InitialSettingActivity;
import com.dalverio.afm.United.activity.MainActivity;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Util.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        // Without BLE the screen only shows an alert whose button finishes the activity; no
        // animation, language or permission step runs.
        if( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
        	String title = getResources().getString(R.string.alert_title);
			String msg = getResources().getString(R.string.msg_ble_not_supported);
        	
			AfmAlertDialog mAlertdialog = new AfmAlertDialog(this, title, msg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        	mAlertdialog.show();
        }
        else {
        	// The set shares its interpolator with its children. The single fade goes from fully
        	// transparent to opaque over 1000 ms and speeds up toward the end.
        	AnimationSet animationSet = new AnimationSet(true);
	        Animation anim = new AlphaAnimation(0.0f, 1.0f);
	        anim.setDuration(1000);
	        anim.setInterpolator(new AccelerateInterpolator());
	        animationSet.addAnimation(anim);
	        
	        Preference pf = PreferenceManager.getInstance(this).getSetting();
	        // pf.language is 1-based: a stored 1 picks the first entry of the language array, 2
	        // the second.
	        String language = getResources().getStringArray(R.array.language)[pf.language-1];
	        
			// For the Korean entry with no category chosen yet (0), category 1 is picked if
			// RESTAPI_S1_PHONE is set, else 2 if RESTAPI_PHONE is set. With both empty it stays 0.
			if(language!=null && language.equalsIgnoreCase("한국어") && pf.restCategory==0){
				if(!pf.RESTAPI_S1_PHONE.equals("")){
					pf.restCategory=1;
				}else if(!pf.RESTAPI_PHONE.equals("")){
					pf.restCategory=2;
				}
			}
			
	        LanguageUtil.setLanguage(this, language);
	        
	        ImageView image = (ImageView) findViewById(R.id.image_splash_logo);
	        image.startAnimation(animationSet);
	        
	        // The 2000 ms delay lets the 1000 ms fade finish before any permission prompt appears.
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                /* 권한 체크 수행 */
	                requestPermissions();
	            }
	        }, 2000);
        }
    }
   
    /**
     * Reached only from ensurePermissions, once every permission is granted. A true showTutorial
     * flag opens the main screen; false opens the initial setting screen.
     */
    private void onNextStep() {
        Preference pf = PreferenceManager.getInstance(this).getSetting();
        
        if ( pf.showTutorial == true ) {
            moveToMain();
        }
        else {
            moveToTutorial();
        }
    }
    
    /**
     * Starts the main screen and finishes this one, so Back does not return to the splash.
     */
    private void moveToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Same as moveToMain, but opens the initial setting screen.
     */
    private void moveToTutorial() {
        Intent intent = new Intent(this, InitialSettingActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Returns a new array one longer than the input, with element placed last; the input array is
     * left as it is. For example, 3 entries in gives 4 out.
     */
    private static String[] Add(String permission[], String element) {
    	String [] result = new String[permission.length+1];
    	System.arraycopy(permission, 0, result, 0, permission.length);
    	result[permission.length] = element;
    	return result;
    }
    
    /**
     * Starts from the two location permissions and camera, then appends by API level. API 31 and
     * up adds the three Bluetooth permissions. API 33 and up adds READ_MEDIA_AUDIO, while lower
     * levels add both external storage permissions. That makes 5 entries below API 31, 8 on API 31
     * and 32, and 7 from 33 up.
     */
    protected void requestPermissions() {
    	String[] permission = new String[] {
        	Manifest.permission.ACCESS_FINE_LOCATION, 
        	Manifest.permission.ACCESS_COARSE_LOCATION,
        	Manifest.permission.CAMERA
		};
    	
    	// 12버전 BluetoothPermission 인증
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
	    	permission = Add( permission, Manifest.permission.BLUETOOTH_SCAN );
	    	permission = Add( permission, Manifest.permission.BLUETOOTH_ADVERTISE );
	    	permission = Add( permission, Manifest.permission.BLUETOOTH_CONNECT );
    	}
    	
    	// Permission File
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			permission = Add(permission, Manifest.permission.READ_MEDIA_AUDIO);
		} else {
    		permission = Add(permission, Manifest.permission.READ_EXTERNAL_STORAGE);
			permission = Add(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
    	
        ensurePermissions(permission);
    }
    
    
    /**
     * Only permissions not yet granted are requested, so repeated calls shrink the prompt. The
     * request code 0 is not checked by onRequestPermissionsResult.
     */
    protected void ensurePermissions(String... permissions){
        List<String> targetPermissions = new ArrayList<>();
        for(String permission : permissions){
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                targetPermissions.add(permission);
            }
        }
    
         if(!targetPermissions.isEmpty()){
             String[] array = targetPermissions.toArray(new String[]{});
        	 ActivityCompat.requestPermissions(this, array,0);
         }else {
             try {
                 PackageManager pm = this.getPackageManager();
                 PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
                 
                 int versionCode = pi.versionCode;
                 
                 Preference pf = PreferenceManager.getInstance(this).getSetting();
                 
                 // When the installed versionCode is higher than the stored one, bonded BLE
                 // devices are removed once. For example, stored 12 and installed 13 triggers
                 // removal. The new code is then saved, so the next launch with 13 skips this
                 // step.
                 if( pf.versionCode < versionCode ) {
                	 /* remove bonded ble device */
                	 BluetoothLeService.removeBondBleDevice(this);
                 }
                 
                 pf.versionCode = versionCode;
                 PreferenceManager.getInstance(this).saveSetting(pf);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        	 
             onNextStep();
         }
     }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Shows a fixed "Need Permissions" message. When finish is true, OK closes the splash.
     */
    protected void showAlertDialog(String msg, boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Need Permissions");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    finish();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result means the request was interrupted; nothing further runs and the flow
        // waits.
        if(grantResults.length == 0){
            return;
        }
        // A denial asks again for the whole list. ensurePermissions narrows it to what is still
        // missing, so the user is prompted until everything is granted. A permission the system
        // no longer asks for (denied for good) ends in the alert, and the app closes.
        for(int i = 0; i < grantResults.length; i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])){
                    showAlertDialog("Need Permissions", true);
                    return;
                }
                requestPermissions();
                return;
            }
        }
        // All granted: ensurePermissions records the version, then moves on.
        requestPermissions();
    }
}
