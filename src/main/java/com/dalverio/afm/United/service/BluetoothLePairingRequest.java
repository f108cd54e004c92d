/*
 * Broadcast receiver that compares each incoming intent's action with the Bluetooth
 * pairing-request action string.
 */
package com.dalverio.afm.United.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothLePairingRequest extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	    if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")){
	    	
	    }
	}
}
