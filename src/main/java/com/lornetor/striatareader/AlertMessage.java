/*
 * Shows an alert built from the alertdialog layout, with a title, a message and one OK button.
 * Pressing OK closes the dialog and then runs a callback. The two-argument form passes a Runnable
 * that does nothing, so callback is never null when it comes from there.
 */
package com.lornetor.striatareader;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertMessage {
    Context context;
    public AlertMessage(Context context) {
        this.context = context;
    }

    public void ShowAlert(String title, String message) {
    	ShowAlert(title, message, new Runnable() { @Override public void run() {} });
    }

    public void ShowAlert(String title, String message, final Runnable callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The layout is set after show(), and the findViewById lookups below then search that
        // layout for the title, message and OK views.
        alertDialog.show();
		alertDialog.setContentView(R.layout.alertdialog);
		TextView alertDialogTitle = (TextView)alertDialog.findViewById(R.id.alertDialogTitle);
		alertDialogTitle.setText(title);
		TextView alertDialogMessage = (TextView)alertDialog.findViewById(R.id.alertDialogMessage);
		alertDialogMessage.setText(message);
		Button alertDialogOkButton = (Button)alertDialog.findViewById(R.id.alertDialogOk);
		alertDialogOkButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				// The dialog is dismissed before the callback runs, so the callback runs with the
				// alert already closed.
				alertDialog.dismiss();
				callback.run();
			}
		});
    }
}
