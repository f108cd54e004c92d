package com.dalverio.afm.United.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Asks for location to be turned on. When it already is, the listener is told at once; otherwise
 * the location settings open and the activity gets GPS_REQUEST in onActivityResult.
 */
public class GpsUtils {
	public static final int GPS_REQUEST = 1001;

	public interface onGpsListener {
		void gpsStatus(boolean isGPSEnable);
	}

	private final Context context;
	private final LocationManager locationManager;

	public GpsUtils(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void turnGPSOn(onGpsListener listener) {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (listener != null) {
				listener.gpsStatus(true);
			}
		} else if (context instanceof Activity) {
			((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST);
		}
	}
}
