/*
 * Opens a PDF file in another app on behalf of an activity. OpenPdf checks that some activity
 * handles application/pdf; if one does, StartPdfIntent shares the file through the app's
 * FileProvider with read permission, and otherwise ShowPdfWarning offers a store search.
 * fromWebPageLink decides on each path whether the calling activity finishes afterwards. An
 * exception while launching ends the process after an alert.
 */
package com.lornetor.striatareader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.List;

public class PdfHandler {

	private Activity context;
	/**
	 * When true, the calling activity stays open after the viewer starts or the warning is closed.
	 */
	private boolean fromWebPageLink;
	
	public PdfHandler(Activity context, boolean fromWebPageLink) {
		this.context = context;
		this.fromWebPageLink = fromWebPageLink;
	}
	
	public void OpenPdf(String path)
	{
		if (IsPdfAppAvailable())
			LaunchPdfViewer(path);
		else
			ShowPdfWarning();
	}
	
	private void LaunchPdfViewer(String path) {
	
		try {
			StartPdfIntent(path);
		} catch (Exception ex) {
			AlertMessage am = new AlertMessage(context);
			am.ShowAlert("PDF Exception", ex.getMessage(),new Runnable() {
			    public void run() {
			    	context.moveTaskToBack(true);
        			android.os.Process.killProcess(android.os.Process.myPid());
        			System.exit(0);
			    }
			});
		}
	}
	
	private boolean IsPdfAppAvailable() {
		// Check whether any app can view a pdf
		PackageManager pm = context.getPackageManager();
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setType("application/pdf");
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, the kind
        // startActivity can pick.
        List<ResolveInfo> appInfo = pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appInfo.size() > 0)
            return true;
        else
        	return false;
	}
	
	private void StartPdfIntent(String path) {
		File file = new File(path);
		// The authority must match the app's declared provider; the resulting content URI plus
		// FLAG_GRANT_READ_URI_PERMISSION lets the viewer read a file held in private storage.
		Uri pdfUri = FileProvider.getUriForFile(context, "com.lornetor.striatareader.fileprovider", file);
		Intent pdfIntent = new Intent();

		pdfIntent.setAction(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(pdfUri,"application/pdf"); 
		pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(pdfIntent);
		if (!fromWebPageLink)
			context.finish();
	}
	
	private void ShowPdfWarning(){
		//Show pdf viewer warning
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.show();
		// The layout is set after show(), and the buttons can only be looked up after that.
		alertDialog.setContentView(R.layout.needpdfviewerdialog);
		
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			 public void onCancel(DialogInterface dialog) {
				 if (!fromWebPageLink)
					 context.finish();
			 }
			});
		
		
		Button  cancelButton = (Button) alertDialog.findViewById(R.id.needPdfViewerDialogCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				if (!fromWebPageLink)
					context.finish();				 
	        }            
	    });
		
		Button  installButton = (Button) alertDialog.findViewById(R.id.needPdfViewerDialogInstallButton);
		installButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LaunchPlayStore();
				if (!fromWebPageLink)
					context.finish();
	         }            
	     });

		PackageManager packageManager = context.getPackageManager();
		
		// The install button is hidden when no app can open the store search URI.
		List<ResolveInfo> intentList = packageManager.queryIntentActivities(GetPdfSearchIntent(), PackageManager.MATCH_DEFAULT_ONLY);

	    if (intentList.size() <= 0)
	    	installButton.setVisibility(View.GONE);
	}
	
	private void LaunchPlayStore(){
		context.startActivity(GetPdfSearchIntent());
	}
	
	private Intent GetPdfSearchIntent() {
		Intent searchIntent = new Intent(Intent.ACTION_VIEW);
		
		searchIntent.setData(Uri.parse("market://search?q=pdf viewer"));	
		// Starts the store in its own task.
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return searchIntent;
	}
}
