/*
 * Lets the user unlock an encrypted document handed to the app by another app, then opens its
 * decoded content in DocumentViewer. onStart shows SecurityNotification, whose callback runs
 * ProcessIntent; that copies the incoming content or file to one fixed document file, and
 * ProcessEmc reads its metadata through emcdecoder to fill in the name, date, icon, prompt and
 * hints. OpenDocument decodes on a worker thread after a delay that grows with failed attempts,
 * and posts the outcome in a Bundle to decodeHandler on the UI thread. The handler then opens the
 * viewer, shows an alert, or ends the process. decodeAttempts and the progress dialog are shared
 * by these steps.
 */
package com.lornetor.striatareader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

public class PasswordDialog extends Activity {
	// Positions of the DIB header fields when the icon data is read as little endian ints
	private static final int DIB_BITS_PER_PIXEL_INDEX_ON_INT_ARRAY = 3;
	private static final int DIB_COLORS_INDEX_ON_INT_ARRAY = 10;
	private static final int DIB_HEIGHT_INDEX_ON_INT_ARRAY = 2;
	private static final int DIB_WIDTH_INDEX_ON_INT_ARRAY = 1;

	/**
	 * Result codes from the native decoder that get their own handling; decodeHandler treats any
	 * other code as fatal.
	 */
	private final int KEYMAIL_NO_ERROR = 0;
	private final int KEYMAIL_DECODE_ERROR_BAD_CREDENTIALS = -15;
	
	/**
	 * Bundle keys that carry the decode result from the worker thread in OpenDocument to
	 * decodeHandler; both sides must use the same keys.
	 */
	private final String DECODE_MSG_KEY_FILE_PATH = "filePath";
	private final String DECODE_MSG_KEY_CODE = "code";
	private final String DECODE_MSG_KEY_ERROR_MESSAGE = "errorMsg";
	
	/**
	 * Every received document is copied to this one name, so SaveDocument, DoesDocumentExist and
	 * GetEmcDocumentFile all refer to the same file, and a new document replaces the previous one.
	 */
	private static final String documentFileName = "document.emc";
	private FileManager fileManager;
	/**
	 * Count of bad-credential failures, which decodeHandler stops at UNDELAYED_DECODE_ATTEMPTS +
	 * MAX_DECODE_DELAY_INCREMENTS (8); OpenDocument turns it into the wait before the next decode.
	 */
	private int decodeAttempts = 0;
	private final int MAX_DECODE_DELAY_INCREMENTS = 5;
	private final int UNDELAYED_DECODE_ATTEMPTS = 3; // The number of goes before the delays begin
	/**
	 * Created and shown in OpenDocument and dismissed in decodeHandler, so a decode message must
	 * only arrive after OpenDocument has run.
	 */
	private ProgressDialog activityDialog;
	private PasswordDialog activityContext;

	/**
	 * Built while the activity is constructed on the main thread, so messages posted from the
	 * decode thread are handled on the UI thread, where views and activities may be touched.
	 */
	private Handler decodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This method is invoked when the extraction handler exits.
			// If we have extracted successfully then we open the web viewer.
			
			//Dismiss the progress dialog
		    activityDialog.dismiss();
			    
			int returnCode = msg.getData().getInt(DECODE_MSG_KEY_CODE);
			String returnMessage = msg.getData().getString(DECODE_MSG_KEY_ERROR_MESSAGE);
			String indexFilePath = msg.getData().getString(DECODE_MSG_KEY_FILE_PATH);
			
			// Success opens the viewer and finishes this activity; bad credentials leave the form
			// open for another try; any other code cannot be recovered from.
			switch (returnCode) {
			case KEYMAIL_NO_ERROR: 
				Intent i = new Intent(activityContext, DocumentViewer.class);
				i.putExtra("INDEXFILENAME", indexFilePath);
				startActivity(i);
				finish();
				break;
			case KEYMAIL_DECODE_ERROR_BAD_CREDENTIALS:
				// Stopping the count at 8 caps the wait in OpenDocument at 3 * (8 - 3 + 1) = 18
				// seconds.
				if (decodeAttempts < (UNDELAYED_DECODE_ATTEMPTS + MAX_DECODE_DELAY_INCREMENTS)) 
					decodeAttempts++;
				ShowAlert(getString(R.string.decodeErrorTitle),returnMessage );
				break;
			default:
				// Falls back to a generic message carrying the numeric code when the decoder
				// supplied no text.
				if (returnMessage.isEmpty())
					returnMessage = "EMC is corrupted and could not be opened (" + returnCode + ")";
				
				AlertMessage alertMessage = new AlertMessage(activityContext);
				// After the user dismisses the alert, the task is sent to the background and the
				// process is ended.
				alertMessage.ShowAlert("Could not open EMC", returnMessage,new Runnable() {
				    public void run() {
				    	activityContext.moveTaskToBack(true);
	          			android.os.Process.killProcess(android.os.Process.myPid());
	          			System.exit(0);
				    }
				});
			}
		}
	};
	
    /** Called when the dialog is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.passworddialog);
        // Kept so the handler and anonymous classes can reach the activity as a Context.
        activityContext = this;
        fileManager = new FileManager(this);
        // Removes anything extracted in an earlier session before a new document is handled.
        fileManager.DeleteExtractedEmcData();
        
        // Load the emcdecoder library
        System.loadLibrary("emcdecoder");
        
        EditText userNameControl = (EditText) findViewById(R.id.dialogUserName);
        EditText passwordControl = (EditText) findViewById(R.id.dialogPassword);
        
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no cut, copy or paste menu appears on the user name and password fields.
        ActionMode.Callback contextSelection = new ActionMode.Callback() {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
        	
        };
        
        userNameControl.setCustomSelectionActionModeCallback(contextSelection);
        passwordControl.setCustomSelectionActionModeCallback(contextSelection);
  
    }
    
    /**
     * Reached from the Enter key on the password field and from ProcessEmc with a null view when
     * no password is needed. It shows a non-cancellable progress dialog, then runs the wait and
     * the native decode on a new thread so the UI thread is not blocked.
     */
    public void OpenDocument(View v) {

		//Show the progress dialog
		activityDialog = new ProgressDialog(activityContext);
		activityDialog.setMessage("Opening document ...");
		activityDialog.setCancelable(false);
		activityDialog.show();
		
		Runnable decodeTask = new Runnable(){

			@Override
			public void run() {
				try {

					// The wait is 0 for the first three failures and then 3 seconds per extra
					// failure: decodeAttempts 3 gives 3 s, 4 gives 6 s, 8 gives 18 s.
					Duration d = Duration.of(3 * (decodeAttempts >= UNDELAYED_DECODE_ATTEMPTS ? decodeAttempts - UNDELAYED_DECODE_ATTEMPTS + 1: 0), ChronoUnit.SECONDS);
					// A zero wait becomes one second, so every attempt pauses at least that long.
					if(d.getSeconds() == 0)
						d = Duration.of(1, ChronoUnit.SECONDS);
					
					Thread.sleep(d.toMillis());
				} catch (InterruptedException ie) {
					
				} 
					// Credentials are read when the delay ends, not when the decode was requested.
					EditText userNameControl = (EditText) findViewById(R.id.dialogUserName);
			        EditText passwordControl = (EditText) findViewById(R.id.dialogPassword);
			        
			        String userName = userNameControl.getText().toString();
			        String password = passwordControl.getText().toString();
		    
					// Decodes the saved document into FileManager's extraction directory; the
					// result carries a code, an error message and the index file path that the
					// viewer needs.
					KeymailDecodeResult result = emcdecoder.KeymailDecode(GetEmcDocumentFile(), activityContext.fileManager.GetExtractionDirectory(), userName, password);
					// Send the result to the decode handler
					Message m = decodeHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt(DECODE_MSG_KEY_CODE, result.getResultCode());
					b.putString(DECODE_MSG_KEY_ERROR_MESSAGE, result.getErrorMessage());
					b.putString(DECODE_MSG_KEY_FILE_PATH, result.getIndexFileName());
					m.setData(b);
					decodeHandler.sendMessage(m);
				}	
		};
				
		Thread t = new Thread(decodeTask);
		t.start();
    }
    
    /**
     * Deletes the extracted output and the copied document, then sends the task back and ends the
     * process.
     */
    public void CloseDialog(View v) {
    	
    	fileManager.DeleteExtractedEmcData();
    	
    	//Delete shared emc file
    	fileManager.DeleteEmcFile();
    	
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
    }

	// Copies native icon memory into a byte array
    public native byte[] ConvertPointerToByteArray(long iconData, long iconSize);
    
	@Override
	protected void onStart() {
		super.onStart();
	
		// Show notification message
		SecurityNotification securityNotification = new SecurityNotification(this);
		
		// Document handling waits until the notice is acknowledged, or runs at once when the user
		// has opted out of it.
		securityNotification.Show(new Runnable() {
            public void run() {
            	ProcessIntent();
            }
		});
	}

	/**
	 * Accepts a content URI, as from an email attachment, or a file URI, as from a file manager;
	 * either way the data is first copied to the fixed document file and then ProcessEmc reads it.
	 * Any other scheme ends in a fatal error shown in place of the form.
	 */
	private void ProcessIntent() {
		     	
		Intent intent = getIntent();
		if (intent == null)
			return;
  
		// Check whether we have received as an attachment
		
		if (intent.getScheme().equals("content")) {
			// Attempt to obtain a uri from the intent
			Uri contentUri=intent.getData();
			if (contentUri==null) {
				ShowFatalError("Unrecognised document content received.\n\nYour email client is providing the document to the Lornetor Reader in an unexpected format.");
				return;
			} else {
				// The display name is only a fallback title for when the document carries no name
				// of its own.
				String fileName = GetFileName(this.getContentResolver(),contentUri);
				if (fileName == null)
					fileName = "Encrypted document";
				
				if (!SaveDocument(contentUri,""))
						ShowFatalError("Could not save document content for decryption\n\n\n\n" + intent.toString());
						
				// If we have a file name then we can open the emc
				else if (!ProcessEmc(fileName))
					ShowFatalError("Could not save content scheme data " + contentUri.toString());
			}		
				
		// Check whether we have received a file path
		} else if (intent.getScheme().equals("file")) {
			
			// This is a way of handling the situation where we have opened a document through a file manager 
			// rather than email. 
			String fullFileName = intent.getData().getPath();
				
			// Attempt to obtain a uri from the file path 
			Uri contentUri = Uri.fromFile(new File(fullFileName));
			if (contentUri == null) {
				ShowFatalError("File path could not be extracted.\n\nYour file manager is providing the document to the Lornetor Reader in an unexpected format.");
				return;				
			} else {
												
					if (!SaveDocument(contentUri,""))
							ShowFatalError("Could not save document for decryption\n\n\n\n" + intent.toString());
							
					// If we have a file name then we can open the emc
					else {
						// The last path segment becomes the fallback title, e.g. a/b/report.emc
						// gives report.emc.
						String[] pathParts = fullFileName.split("/");
						String fileName = pathParts[pathParts.length - 1];
						
						if (!ProcessEmc(fileName))
							ShowFatalError("Could not copy " + fullFileName);
					}
			}
		} else {
				ShowFatalError("Unrecognized intent scheme: " + intent.getScheme());
		}
	}
	
	/**
	 * Returns false only when the document file is missing; a metadata error still returns true,
	 * since ShowFatalError has already shown it. Otherwise it reads the document's metadata and an
	 * icon sized for the screen, then fills in the form.
	 */
	public boolean ProcessEmc(String fileName) {
				
		// If we have a file name then we can open the emc
		if (DoesDocumentExist()) {
			int resultCode = 0;
			String userNameHint = "";
			String passwordHint = "password";
			
			EditText userNameControl = (EditText) findViewById(R.id.dialogUserName);
			EditText passwordControl = (EditText) findViewById(R.id.dialogPassword);
			TextView promptControl = (TextView) findViewById(R.id.dialogPrompt);
			TextView documentNameControl = (TextView) findViewById(R.id.dialogDocumentName);
			TextView documentDateControl = (TextView) findViewById(R.id.dialogDocumentDate);
			ImageView documentIconControl = (ImageView) findViewById(R.id.dialogDocumentIcon);

			OnKeyListener keyListener = new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
				   
					if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

						// Enter on the user name moves to the password, enter on the password opens the document
					   if (v == userNameControl)
						   passwordControl.requestFocus();
					   else if (v == passwordControl)
						   OpenDocument(v);

					   return true;
				    }

				    return false;
				}
			};
			
			userNameControl.setOnKeyListener(keyListener);
			passwordControl.setOnKeyListener(keyListener);
			
			String filePath = GetEmcDocumentFile();
			
            // The icon limit is 32 dp, or 64 dp on extra large screens, scaled by density; e.g. 32
            // at density 2.0 gives 64 px.
            Configuration configuration = getApplicationContext().getResources().getConfiguration();
            int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            float px = 32;

            switch(screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    px = 64;
                    break;
            }

			px = px * getApplicationContext().getResources().getDisplayMetrics().density;
			int maxIconDimension = (int) px;

			KeymailResourceInformationResult emcInformationResult = emcdecoder.KeymailGetResourceInformation(filePath, maxIconDimension);
			
			resultCode = emcInformationResult.getResultCode();
			
			if (resultCode != KEYMAIL_NO_ERROR) {
				ShowFatalError(emcInformationResult.getErrorMessage());
			} else {
				// A zero pointer means there is no icon, and the icon view keeps whatever the
				// layout gave it.
				long iconDataPtr = SWIGTYPE_p_void.getCPtr(emcInformationResult.getIconData());
				if (iconDataPtr != 0) {
					// Extract the icon
					byte[] iconData = null;
					Bitmap bmp = null;
					long iconSize = emcInformationResult.getIconSize();
    	
					// Copies the native icon bytes into Java memory so the native buffer can be
					// freed below while the bitmap stays usable.
					iconData = ConvertPointerToByteArray(iconDataPtr,iconSize);
		   
				    // Set the icon bitmap
			    	if (emcInformationResult.getIconType().equals(KeymailIconType.kiPng)) {
			    	    bmp = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
			    	    documentIconControl.setImageBitmap(bmp);
			    	} else if (emcInformationResult.getIconType().equals(KeymailIconType.kiDib)) {
			    		
			    		// Reads the DIB as little endian ints: index 1 is the width, index 2 the
			    		// height, the high 16 bits of index 3 the bit count (header bytes 14 and
			    		// 15), and pixels start at index 10, right after a 40-byte header.
			    		IntBuffer intBuf =
			    				   ByteBuffer.wrap(iconData)
			    				      .order(ByteOrder.LITTLE_ENDIAN)
			    				      .asIntBuffer();
			    				    int[] intArray = new int[intBuf.remaining()];
			    				    intBuf.get(intArray);
			    		// The header must be complete before any field is read.
			    		if (intArray.length > DIB_COLORS_INDEX_ON_INT_ARRAY) {
			    			int bitsPerPixel = intArray[DIB_BITS_PER_PIXEL_INDEX_ON_INT_ARRAY] >> 16;
			    			// Only 32 bits per pixel maps directly onto ARGB_8888 ints; other
			    			// depths leave bmp null and no icon is set.
			    			if (bitsPerPixel == 32) {
			    				int width = intArray[DIB_WIDTH_INDEX_ON_INT_ARRAY];
			    				// Icon DIBs record twice the image height, counting the mask, so
			    				// it is halved; e.g. a 32x32 icon reports 64.
			    				int height = intArray[DIB_HEIGHT_INDEX_ON_INT_ARRAY] / 2;
			    				// The long product avoids int overflow, and the check keeps
			    				// createBitmap within the array: a 32x32 icon needs 1024 ints
			    				// after index 10.
			    				if (width > 0 && height > 0
			    						&& (long) width * height <= intArray.length - DIB_COLORS_INDEX_ON_INT_ARRAY)
			    					bmp = Bitmap.createBitmap(intArray,DIB_COLORS_INDEX_ON_INT_ARRAY, width, width, height,Bitmap.Config.ARGB_8888); 
			    			}
			    		}	   
			    	
			    		if (bmp != null)
			    			documentIconControl.setImageBitmap(bmp);
			    	}
			    	// Frees the native icon memory once its bytes are copied, for both icon types.
			    	emcdecoder.FreeIconData(emcInformationResult.getIconData());
				}
			        
		    	// Empty metadata values fall back: the document name to the received file name,
		    	// the user name hint to "username", the password hint to "password".
		    	String documentName = (!emcInformationResult.getDocumentName().equals("")) ? emcInformationResult.getDocumentName(): fileName;
		    	int documentDate = emcInformationResult.getDocumentDate();
		    	String promptText = (!emcInformationResult.getPromptText().equals("")) ? emcInformationResult.getPromptText(): "";
		    	userNameHint = (!emcInformationResult.getUserNameHint().equals("")) ? emcInformationResult.getUserNameHint() : "username";
		    	passwordHint = (!emcInformationResult.getPasswordHint().equals("")) ? emcInformationResult.getPasswordHint(): passwordHint;

		    	// Set the controls
		    	documentNameControl.setText(documentName);
		    	
		    	// A zero date hides the date line; otherwise the value is seconds since the epoch,
		    	// converted to milliseconds as a long, e.g. 86400 becomes 86400000.
		    	if (documentDate != 0) {
		    		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyy", Locale.US);
		    		String formattedDate = dateFormat.format(new Date(documentDate * 1000L));
		    		documentDateControl.setText(formattedDate);
		    	} else {
		    		documentDateControl.setVisibility(View.GONE);
		    	}
		    		
		        
		    	userNameControl.setHint(userNameHint);
		    	passwordControl.setHint(passwordHint);
		        promptControl.setText(promptText);
		        	
		        // This allows the prompt to disappear
		        if (promptText.equals(""))
		        	promptControl.setHeight(10);
    	
		        // If we only need a password then the user name is hidden
		        if (emcInformationResult.getPasswordStyle().equals(KeymailPasswordStyle.kpPasswordOnly))  
		        	userNameControl.setVisibility(View.GONE);
		        
		        // If we have no password then we automatically open it
		        else if (emcInformationResult.getPasswordStyle().equals(KeymailPasswordStyle.kpNoPassword)) 
		    		OpenDocument(null);
			}
				
			return true;
		} else
			return false;
	}
	
	/**
	 * Asks the content provider for the display name; returns null when there is no cursor, no row
	 * or no such column, or when access is refused. The finally block closes the cursor on every
	 * path.
	 */
	private static String GetFileName(ContentResolver contentResolver, Uri contentUri) {
		
		Cursor returnCursor = null;
		try {
			returnCursor = contentResolver.query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (returnCursor == null) {
		        return null;
		    }
			if (returnCursor.moveToFirst()) {
			
				int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex < 0)
		        	return null;
		        	
		        return returnCursor.getString(nameIndex);    
			}
		} catch (SecurityException se) {
			return null;
		} finally {
			if (returnCursor != null)
				returnCursor.close();	
		}
			
		return null;
	}

	/**
	 * Streams the content in 1024-byte chunks into the fixed document file, replacing any earlier
	 * copy. Returns true only when the whole stream was written and flushed; any exception leaves
	 * the result false.
	 */
	private boolean SaveDocument(Uri contentUri, String fileName) {
		boolean success = false;
		try {
			InputStream inputStream = getContentResolver().openInputStream(contentUri);
			try {
				File dest = new File(fileManager.GetEmcDirectory(), documentFileName);
    			try (OutputStream out = new FileOutputStream(dest)) {
    				int dataRead;
    				byte[] buffer = new byte[1024];
    				while ((dataRead = inputStream.read(buffer)) != -1)
    					out.write(buffer, 0, dataRead);
    					out.flush();
    					success = true;
    				} catch (Exception x) {
    					String msg = "Writing to file :\n\nFILE:" + fileManager.GetEmcDirectory() + documentFileName + "\n\nURI:" + contentUri.toString() + "\n\nX:" + x.toString(); // Used for exception debugging
    				}
				} catch (Exception x) {
					String msg = "Opening output file :\n\nFILE:" + fileManager.GetEmcDirectory() + documentFileName + "\n\nURI:" + contentUri.toString() + "\n\nX:" + x.toString(); 	// Used for exception debugging
				}
				// The input stream is closed here whether or not writing succeeded.
				inputStream.close();
		} catch (Exception x) {
			String msg = "Opening input file :\n\nURI:" + contentUri.toString() + "\n\nX:" + x.toString(); // Used for exception debugging				
		}
		return success;
	}
	
	private String GetEmcDocumentFile() {
		
		// The same file that DoesDocumentExist checks, given as a path string for the native
		// calls.
		return fileManager.GetEmcDirectory() + "/" + documentFileName;

	}
	
	private boolean DoesDocumentExist() {
		
		File f = new File(fileManager.GetEmcDirectory(), documentFileName);
		if(f.exists())
			return true;
		else
			return false;
	}
	
	/**
	 * Keeps the soft keyboard hidden once the input fields are gone.
	 */
	private void HideKeyboard() {
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private void ShowAlert(String title, String message) {
		
		AlertMessage am = new AlertMessage(this);
		am.ShowAlert(title, message);
	}

	/**
	 * Replaces the form with the message: the document bar, both fields and the OK button are
	 * hidden, and the prompt shows the text.
	 */
	private void ShowFatalError(String message) {
		
		LinearLayout documentBar = (LinearLayout)findViewById(R.id.documentBar);
		EditText userNameControl = (EditText) findViewById(R.id.dialogUserName);
        EditText passwordControl = (EditText) findViewById(R.id.dialogPassword);
        TextView promptControl = (TextView) findViewById(R.id.dialogPrompt);
        Button okButton = (Button) findViewById(R.id.dialogOkButton);
        
        documentBar.setVisibility(View.GONE);
		userNameControl.setVisibility(View.GONE);
		passwordControl.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
        
        promptControl.setText(message + "\n");
        
        HideKeyboard();
	}
	
}
