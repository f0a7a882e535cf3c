/*
 * Shows a notice dialog before running a callback, and remembers in private shared preferences
 * whether the user ticked "do not show again". When that flag is set, Show runs the callback at
 * once; otherwise the callback runs only when OK is pressed.
 */
package com.lornetor.striatareader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class SecurityNotification {

	final String preferenceKey = "com.lornetor.striatareader.securityMotification";
	final String doNotShowAgainKey = "DO_NOT_SHOW_AGAIN";
	Context activityContext;
	
	public SecurityNotification(){
		
	}
	
	public SecurityNotification(Context context){
		activityContext = context;
	}
	
	public void Show(Runnable delegate) {
		SharedPreferences prefs =  activityContext.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
		Boolean dontShowAgain = prefs.getBoolean(doNotShowAgainKey, false);
		
		// If there is no preference value then false is assumed.
		if (dontShowAgain == true) {
			delegate.run();
			return;
		}
		
		final AlertDialog notification = new AlertDialog.Builder(activityContext).create();
		
		notification.show();
		notification.setContentView(R.layout.securitynotification);
	
		Button  okButton = (Button) notification.findViewById(R.id.securityNotificationOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notification.dismiss();
				delegate.run();
			}            
	    });
		
		// Each tick or untick is saved at once with apply(), so the choice holds even if the
		// dialog is left without pressing OK; it is read only on a later call to Show.
		CheckBox doNotShowAgain = (CheckBox) notification.findViewById(R.id.securityNotificationDoNotShowAgain);
		doNotShowAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox)v;
				SharedPreferences prefs =  activityContext.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(doNotShowAgainKey, checkBox.isChecked());
			    editor.apply();
			}
		});
	}
}
