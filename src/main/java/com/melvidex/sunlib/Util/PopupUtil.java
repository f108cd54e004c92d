/*
 * Shows Holo-themed alert dialogs and sets the dim behind a dialog. The showAlert overloads fill
 * in defaults step by step (no actions, OK and Cancel labels, cancelable, the app's alert title,
 * no centering) and all end in the nine-argument version, which builds the dialog, wires its
 * buttons and the back key to the given Runnables, and shows it.
 */
package com.melvidex.sunlib.Util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalverio.alcofindUnited.R;

public class PopupUtil
{
	private static android.app.Dialog alert;
	
	public static void setDimBehind(Dialog dialog, float dimAmount)
	{
		// The dialog must already have a window; the changed attributes are written back and
		// FLAG_DIM_BEHIND added so dimAmount (0 none, 1 fully dark) takes effect.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount=dimAmount;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	public static void showAlert(final Context context, final String messageTxt)
	{
		showAlert(context, messageTxt, null, null);
	}
	
	public static void showAlert(final Context context, final int messageTxt)
	{
		// Here messageTxt is a string resource id, resolved to text before delegating.
		showAlert(context, context.getString(messageTxt));
	}
	
	public static void showAlert(final Context context, final String messageTxt, Runnable ok_runnable, Runnable cancel_runnable)
	{
		showAlert(context, messageTxt, ok_runnable, cancel_runnable, R.string.alert_ok, R.string.alert_cancel, true);
	}
	
	public static void showAlert(final Context context, final String messageTxt, Runnable ok_runnable, Runnable cancel_runnable, boolean bCancelable)
	{
		showAlert(context, messageTxt, ok_runnable, cancel_runnable, R.string.alert_ok, R.string.alert_cancel, bCancelable);
	}
	
	public static void showAlert(final Context context, final String messageTxt, Runnable ok_runnable, Runnable cancel_runnable, int sign_up, int cancel, boolean bCancelable)
	{
		// sign_up and cancel are string resource ids used as the button labels.
		showAlert(context, context.getString(R.string.alert_title), messageTxt, ok_runnable, cancel_runnable, sign_up, cancel, bCancelable, false);
	}	
	
//	메시지 내용 가운데 정렬
	public static void showAlert(final Context context, final String alertTitle, final String alertMessage, final Runnable ok_runnable, final Runnable cancel_runnable, int sign_up, int cancel, boolean bCancelable, boolean bAlignCenter)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		
		// A null or empty title or message is skipped, so no empty title or body text is set.
		if(alertTitle != null && !alertTitle.isEmpty()){
			alertDialog.setTitle(alertTitle);
		}
		if(alertMessage != null && !alertMessage.isEmpty()){
			alertDialog.setMessage(alertMessage);
		}
		alertDialog.setCancelable(bCancelable);
		// The positive button is always added; with no ok_runnable it only dismisses the dialog.
		alertDialog.setPositiveButton(sign_up, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ok_runnable != null) {
					ok_runnable.run();
				}
			}
		});

		// Without a cancel action there is no negative button, so showAlert(context, text) shows a
		// single OK button.
		if (cancel_runnable != null) {
			alertDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(cancel_runnable != null){
						cancel_runnable.run();
					}
				}
			});
		}
		
		final AlertDialog alertBox = alertDialog.show();		
		
		alertBox.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				// Back runs the cancel action if one exists, otherwise the OK action, once, when the
				// key is released. Returning false still lets the dialog handle the key itself.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					if(cancel_runnable != null)
					{
						cancel_runnable.run();
					}
					else if(ok_runnable != null)
					{
						ok_runnable.run();
					}
				}
				
				return false;
			}
		});
		
		if(bAlignCenter){
			// Looked up after show because the message view exists only once the dialog has been
			// created; if it is not found, the text keeps its default alignment.
			TextView message = (TextView) alertBox.findViewById(android.R.id.message);
			
			if(message != null){
				message.setGravity(Gravity.CENTER);
			}
		}
		
		alertBox.show();
	}
}
