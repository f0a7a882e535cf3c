package com.lornetor.striatareader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DocumentViewer extends Activity {
    /**
     * onCreate registers this receiver on the application context and onDestroy unregisters it, so
     * the field must keep the same instance between those two calls.
     */
    private BroadcastReceiver mPowerKeyReceiver = null;
    /**
     * Never reset once set. OpenPdf reads it when it builds each PdfHandler.
     */
    private boolean validWebsiteLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filename = this.getIntent().getExtras().getString("INDEXFILENAME");
        // Upper-casing makes the check ignore case, so both report.pdf and REPORT.Pdf open in
        // PdfHandler.
        if (filename.toUpperCase(Locale.getDefault()).endsWith(".PDF")) {
        	OpenPdf(filename);
        }
        else {
        	// SetupWebView must run first, because it sets the content view that contains
        	// webViewer.
        	SetupWebView();
	        WebView wv = (WebView)findViewById(R.id.webViewer);
	        wv.loadUrl("file://" + filename);
        }
        // Registered in both branches, so a PDF index is also cleaned up when the screen turns
        // off.
        RegisterBroadcastReceiver();
    }
    
	@Override
	public void onBackPressed() {
		// Back first walks the web history. When there is no history left, or no WebView for a
		// PDF index, it closes the viewer the same way as the close button.
		WebView wv = (WebView)findViewById(R.id.webViewer);
		if (wv != null && wv.canGoBack())
			wv.goBack();
		else
			CloseDialog(null);
	}
	
    /**
     * Takes a View so it fits a click-handler signature. onPageFinished enables this button only
     * when history allows going back.
     */
    public void WebNavigateLeft(View view) {
        WebView wv = (WebView)findViewById(R.id.webViewer);
        wv.goBack();
    }

    public void WebNavigateRight(View view) {
        WebView wv = (WebView)findViewById(R.id.webViewer);
        wv.goForward();
    }
    
    /**
     * Deletes the stored and extracted data before the process is killed, so the files do not
     * outlive the viewer. The view argument is not read, which lets onBackPressed pass null.
     */
    public void CloseDialog(View view) {
 		DeleteAllEmcData();
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
    }

	private void OpenPdf(String filename) {
    	// A new PdfHandler is made on each call and gets the flag's value at that moment.
    	PdfHandler pdfHandler = new PdfHandler(this, validWebsiteLoaded);
    	pdfHandler.OpenPdf(filename);
    }
    
    private void SetupWebView() {
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.documentviewer);
        final ImageButton webNavLeftButtonControl = (ImageButton)findViewById(R.id.webNavLeftButton);
        final ImageButton webNavRightButtonControl = (ImageButton)findViewById(R.id.webNavRightButton);
        // Both buttons start disabled, and onPageFinished updates them from the WebView's history.
        webNavLeftButtonControl.setEnabled(false);
        webNavRightButtonControl.setEnabled(false);
        final Activity activity = this;
        
        WebView wv = (WebView)findViewById(R.id.webViewer);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            	webNavLeftButtonControl.setEnabled(view.canGoBack());
            	webNavRightButtonControl.setEnabled(view.canGoForward());
            	DocumentViewer.this.validWebsiteLoaded = true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            	// Adds one bullet line for each flag in the map that the error reports.
            	String message = "";
            	for (Map.Entry<Integer,String> sslError: availableSslErrors.entrySet()) {
            		if (error.hasError(sslError.getKey()))
            			message += "  * " + sslError.getValue() + "\n";
            	}
            	// Compares references. message is still the "" literal only if nothing was
            	// appended, so the generic line covers errors that have none of the six mapped
            	// flags.
            	if (message == "")
            		message = "  * There is a problem with the SSL certificate\n";            	
            	ConfirmWebsiteAccess(handler, "Security Risk", "You are trying to access " + error.getUrl() + " which has the following security issues.\n\n" + message +
            						 "\nIt is recommended that you do not open this page unless you know you can trust this URL.\n\n" +
            						 "Do you still want to open this page?");
            }
            
            // The load waits on the handler until the user picks: "Do not open" cancels it and
            // "Open" proceeds.
            final private void ConfirmWebsiteAccess(final SslErrorHandler handler, String title, String message) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         	    builder.setTitle(title);
         	    builder.setMessage(message);
         	    builder.setNegativeButton("Do not open", new DialogInterface.OnClickListener() {
         	        public void onClick(DialogInterface dialog, int which) {
         	        	handler.cancel();
         	        }
         	    });
         	    builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
         	        public void onClick(DialogInterface dialog, int which) {
         	        	handler.proceed();
         	        }
         	    });
         	    final AlertDialog dialog = builder.create();
         	    dialog.show();
            }
            
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    String[] parts = url.split(":")[1].split("[?]");
                    String address = parts[0];
                    String subject = "";
                    for (String part: parts) {
                    	if (part.startsWith("subject=")) {
							try {
								// substring(8) drops the "subject=" prefix. If decoding throws,
								// the subject stays empty.
								subject = URLDecoder.decode(part.substring(8), "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
                    	}
                    }
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    startActivity(emailIntent);
                    // Returning true keeps the WebView from trying to load the mailto URL itself.
                    return true;
                }
                else if (url.startsWith("file://") && url.toUpperCase(Locale.getDefault()).endsWith(".PDF")) {
                	// Only a local file URL goes to the PDF viewer. Returning true stops the WebView
                	// from loading the PDF itself.
                	OpenPdf(url.substring("file://".length()));
                	return true;
                }
                // false lets the WebView load every other URL itself.
                return false;
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
    }    
    
    /**
     * Turning the screen off deletes the data and finishes the activity, but does not kill the
     * process the way CloseDialog does.
     */
    private void RegisterBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
	    mPowerKeyReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
	    		 	DeleteAllEmcData();
	            	finish();
	            }
	        }
	    };
	    // Registered on the application context, so onDestroy must unregister from that same
	    // context.
	    getApplicationContext().registerReceiver(mPowerKeyReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unregisterReceiver(mPowerKeyReceiver);
		super.onDestroy();
	}

    /**
     * Removes the extraction folder and then the emc folder. The FileManager constructor has just
     * recreated emc, so after this call emc is gone until the next FileManager is built.
     */
    private void DeleteAllEmcData() {
	 	FileManager fileManager = new FileManager(this);
	 	fileManager.DeleteExtractedEmcData();
	 	fileManager.DeleteEmcFile();
    }
    
	/**
	 * Standard dialog whose OK button has a null listener, so pressing it only closes the dialog.
	 */
	private void ShowAlert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
    
	/**
	 * The anonymous subclass's instance initializer fills the map once, when the class loads.
	 * onReceivedSslError iterates it in HashMap order, so the bullet order is not fixed.
	 */
	private final static AvailableSslErrors availableSslErrors = new AvailableSslErrors() {{
		put(SslError.SSL_DATE_INVALID, "The SSL certificate date is invalid");
		put(SslError.SSL_EXPIRED, "The SSL certificate has expired");
		put(SslError.SSL_IDMISMATCH, "The SSL certificate does not match the hostname");
		put(SslError.SSL_INVALID, "The SSL certificate is invalid");
		put(SslError.SSL_NOTYETVALID, "The SSL certificate has not been activated yet");
		put(SslError.SSL_UNTRUSTED, "The SSL certificate is not a trusted certificate");
	}};

	private static class AvailableSslErrors extends HashMap<Integer,String> {
	}
}
