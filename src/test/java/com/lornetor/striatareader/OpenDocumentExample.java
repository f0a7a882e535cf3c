/*
 * Runs the whole open flow on one document and prints what each screen shows instead of asserting.
 * It first prints the prompt's details after the security notice. If the inputs are usable, it
 * decodes with the user name and password from system properties. It then prints the alert text or
 * where DocumentViewer sends the document. Each step returns early when the flow stops there, so
 * the output ends at the first screen the app stays on.
 */
package com.lornetor.striatareader;

import static com.lornetor.striatareader.EmcTestDocument.AwaitDecode;
import static com.lornetor.striatareader.EmcTestDocument.Open;
import static com.lornetor.striatareader.EmcTestDocument.Text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on a document as Android does for a file manager, and prints what it shows. Not
 * part of the test run: mvn -q test -Dtest=OpenDocumentExample -Demc=FILE -Duser=NAME -Dpassword=WORD
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDocumentExample {
	/**
	 * An EditText prints its hint and any other view prints its text. A view that is not VISIBLE
	 * prints as hidden, which is how fatal messages and password styles show up.
	 */
	private static void Print(PasswordDialog dialog, String label, int id) {
		View view = dialog.findViewById(id);
		String text = view instanceof EditText ? "hint \"" + ((EditText) view).getHint() + "\"" : "\"" + ((TextView) view).getText() + "\"";
		System.out.println(label + ": " + (view.getVisibility() == View.VISIBLE ? text : "(hidden)"));
	}

	@Test
	public void Run() throws Exception {
		// The path comes from the emc property and defaults to a sample file. It is made absolute
		// so the file URI built from it names the full path.
		File document = new File(System.getProperty("emc", "stubs/sample.emc")).getAbsoluteFile();
		PasswordDialog dialog = Open(document);

		Print(dialog, "Document", R.id.dialogDocumentName);
		Print(dialog, "Date", R.id.dialogDocumentDate);
		Print(dialog, "Prompt", R.id.dialogPrompt);
		Print(dialog, "User name", R.id.dialogUserName);
		Print(dialog, "Password", R.id.dialogPassword);
		System.out.println("Icon: " + (((ImageView) dialog.findViewById(R.id.dialogDocumentIcon)).getDrawable() != null ? "shown" : "none"));
		// A hidden OK button means a fatal message has taken over the dialog, so there is nothing
		// to decode.
		if (dialog.findViewById(R.id.dialogOkButton).getVisibility() != View.VISIBLE)
			return;

		// With a document that needs no password, the decode starts on its own and a progress
		// dialog is already showing. The credentials are typed and OK is pressed only when no
		// progress dialog is showing.
		if (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
			((EditText) dialog.findViewById(R.id.dialogUserName)).setText(System.getProperty("user", ""));
			((EditText) dialog.findViewById(R.id.dialogPassword)).setText(System.getProperty("password", ""));
			dialog.findViewById(R.id.dialogOkButton).performClick();
		}
		AwaitDecode();

		Intent started = shadowOf(dialog).getNextStartedActivity();
		// If no activity was started, the decode failed and left an alert instead.
		if (started == null) {
			Dialog alert = ShadowDialog.getLatestDialog();
			System.out.println("Alert: " + Text(alert, R.id.alertDialogTitle) + ": " + Text(alert, R.id.alertDialogMessage));
			return;
		}
		System.out.println("DocumentViewer opens: " + started.getStringExtra("INDEXFILENAME"));
		// The viewer is built from the very intent the dialog started, as Android would deliver
		// it.
		DocumentViewer viewer = Robolectric.buildActivity(DocumentViewer.class, started).setup().get();
		Intent pdf = shadowOf(viewer).getNextStartedActivity();
		// A PDF index goes straight to an external viewer. Without one, DocumentViewer shows a
		// dialog instead of its web layout, so a missing webViewer marks that case.
		if (pdf != null)
			System.out.println("PDF viewer intent: " + pdf.getAction() + " " + pdf.getData());
		else if (viewer.findViewById(R.id.webViewer) == null)
			System.out.println("No PDF viewer is installed: the app asks for one");
		else
			System.out.println("WebView loads: " + shadowOf(viewer.<WebView>findViewById(R.id.webViewer)).getLastLoadedUrl());
	}
}
