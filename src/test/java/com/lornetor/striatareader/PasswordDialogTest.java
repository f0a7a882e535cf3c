/*
 * Drives PasswordDialog under Robolectric with documents that EmcTestDocument writes into a
 * temporary folder. Each test starts the dialog as an ACTION_VIEW of a file or content URI and
 * passes the security notice first. The tests cover what the prompt shows from the document
 * header, the fatal cases that hide the inputs, and how right and wrong credentials end. They also
 * cover the growing delay between wrong tries and how Cancel removes the saved copy and the
 * extracted data before the app exits. Decodes run on a worker, so each one is followed by
 * AwaitDecode before the outcome is read.
 */
package com.lornetor.striatareader;

import static com.lornetor.striatareader.EmcTestDocument.AwaitDecode;
import static com.lornetor.striatareader.EmcTestDocument.ExpectExit;
import static com.lornetor.striatareader.EmcTestDocument.Open;
import static com.lornetor.striatareader.EmcTestDocument.PressOk;
import static com.lornetor.striatareader.EmcTestDocument.Start;
import static com.lornetor.striatareader.EmcTestDocument.Text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordDialogTest {
	/**
	 * Each test gets a fresh folder for its documents, which is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context context;
	/**
	 * Holds default header fields and one index page. Tests change fields before they call Write,
	 * and each Write uses the values set at that moment.
	 */
	private EmcTestDocument document = new EmcTestDocument();

	@Before
	public void SetUp() {
		context = RuntimeEnvironment.getApplication();
	}

	private String Shown(PasswordDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * The place where the dialog keeps its copy of the opened document.
	 */
	private File SavedDocument() {
		return new File(context.getFilesDir(), "emc/document.emc");
	}

	/**
	 * Opens the document, types both fields, presses OK and waits for the worker. Callers read the
	 * outcome from the returned dialog and from the latest dialog.
	 */
	private PasswordDialog Decode(File file, String user, String password) throws Exception {
		PasswordDialog dialog = Open(file);
		((EditText) dialog.findViewById(R.id.dialogUserName)).setText(user);
		((EditText) dialog.findViewById(R.id.dialogPassword)).setText(password);
		dialog.findViewById(R.id.dialogOkButton).performClick();
		AwaitDecode();
		return dialog;
	}

	@Test
	public void OpensAFileDocumentAndShowsItsDetails() throws Exception {
		// ImageIO makes a 4 by 4 PNG so the width of the shown bitmap can be checked against it.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		document.icon = png.toByteArray();
		File file = document.Write(folder.newFile("report.emc"));
		PasswordDialog dialog = Open(file);

		// The prompt saves a byte-for-byte copy of the document before it shows the header.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(SavedDocument().toPath()));
		assertEquals("Quarterly report", Shown(dialog, R.id.dialogDocumentName));
		// The date field in the header is shown as a day, a month name and a year.
		assertEquals("15 November 2023", Shown(dialog, R.id.dialogDocumentDate));
		assertEquals("Enter your credentials", Shown(dialog, R.id.dialogPrompt));
		assertEquals("Your email", ((EditText) dialog.findViewById(R.id.dialogUserName)).getHint().toString());
		assertEquals("Your PIN", ((EditText) dialog.findViewById(R.id.dialogPassword)).getHint().toString());
		assertEquals(4, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.dialogDocumentIcon)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void OpensAContentDocument() throws Exception {
		// A content URI has no file path, so its bytes are served through the shadow content
		// resolver and the dialog must copy them from the stream.
		Uri uri = Uri.parse("content://mail.attachments/42");
		byte[] bytes = Files.readAllBytes(document.Write(folder.newFile()).toPath());
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		PasswordDialog dialog = Start(uri).get();
		PressOk(ShadowAlertDialog.getLatestAlertDialog(), R.id.securityNotificationOk);

		assertArrayEquals(bytes, Files.readAllBytes(SavedDocument().toPath()));
		assertEquals("Quarterly report", Shown(dialog, R.id.dialogDocumentName));
	}

	@Test
	public void EmptyDetailsFallBackAndADateOfZeroIsHidden() throws Exception {
		// With empty header strings the dialog falls back: the file name replaces the document
		// name, and built-in hints replace the field hints.
		document.name = document.userNameHint = document.passwordHint = document.prompt = "";
		document.date = 0;
		PasswordDialog dialog = Open(document.Write(folder.newFile("minutes.emc")));

		assertEquals("minutes.emc", Shown(dialog, R.id.dialogDocumentName));
		// A date of 0 hides the date line altogether.
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogDocumentDate).getVisibility());
		assertEquals("username", ((EditText) dialog.findViewById(R.id.dialogUserName)).getHint().toString());
		assertEquals("password", ((EditText) dialog.findViewById(R.id.dialogPassword)).getHint().toString());
		// The default icon has no bytes, so no drawable is set.
		assertNull(((ImageView) dialog.findViewById(R.id.dialogDocumentIcon)).getDrawable());
	}

	/**
	 * Builds a DIB: a 40-byte header with size, width, twice the height (icon DIBs count the mask
	 * rows too), planes and bit count, with the rest left zero. One int per pixel follows. For 3
	 * by 2 that is 40 + 24 bytes.
	 */
	private static byte[] Dib(int bitsPerPixel, int width, int height, int pixel) {
		ByteBuffer dib = ByteBuffer.allocate(40 + 4 * width * height).order(ByteOrder.LITTLE_ENDIAN);
		dib.putInt(40).putInt(width).putInt(2 * height).putShort((short) 1).putShort((short) bitsPerPixel);
		// Pixel data starts right after the header, and the loop fills every remaining int with
		// the same value whatever the bit count says.
		dib.position(40);
		while (dib.hasRemaining())
			dib.putInt(pixel);
		return dib.array();
	}

	@Test
	public void ShowsA32BitDibIconAndNoOtherDib() throws Exception {
		// Type 0 marks a DIB icon. The 32-bit one is shown at width 3 and height 2, half the
		// header's 4, while the 24-bit one gives no drawable.
		document.iconType = 0;
		document.icon = Dib(32, 3, 2, 0xFF00FF00);
		Bitmap icon = ((BitmapDrawable) ((ImageView) Open(document.Write(folder.newFile())).findViewById(R.id.dialogDocumentIcon)).getDrawable()).getBitmap();
		assertEquals(3, icon.getWidth());
		assertEquals(2, icon.getHeight());

		document.icon = Dib(24, 3, 2, 0);
		assertNull(((ImageView) Open(document.Write(folder.newFile())).findViewById(R.id.dialogDocumentIcon)).getDrawable());
	}

	/**
	 * A fatal message replaces the prompt text and hides the document bar, both fields and OK,
	 * leaving nothing to submit.
	 */
	private void AssertFatal(PasswordDialog dialog, String message) {
		assertTrue(Shown(dialog, R.id.dialogPrompt), Shown(dialog, R.id.dialogPrompt).startsWith(message));
		for (int id : new int[] { R.id.documentBar, R.id.dialogUserName, R.id.dialogPassword, R.id.dialogOkButton })
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
	}

	@Test
	public void FatalMessagesHideTheInputs() throws Exception {
		// An http URI is refused by its scheme, and the message still only shows after the notice
		// is passed.
		PasswordDialog unknownScheme = Start(Uri.parse("http://example.com/report.emc")).get();
		PressOk(ShadowAlertDialog.getLatestAlertDialog(), R.id.securityNotificationOk);
		AssertFatal(unknownScheme, "Unrecognized intent scheme: http");

		// A missing file fails when the dialog copies it. A file without the EMC header fails the
		// format check.
		AssertFatal(Open(new File(folder.getRoot(), "missing.emc")), "Could not save document for decryption");

		File notEmc = folder.newFile("notes.emc");
		Files.write(notEmc.toPath(), "Just some notes\n".getBytes());
		AssertFatal(Open(notEmc), "The document is not an EMC document");
	}

	@Test
	public void TheNoticeComesFirstAndDoNotShowAgainIsSaved() throws Exception {
		File file = document.Write(folder.newFile());
		PasswordDialog dialog = Start(Uri.fromFile(file)).get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertFalse(SavedDocument().exists());
		assertEquals("", Shown(dialog, R.id.dialogDocumentName));

		((CheckBox) notice.findViewById(R.id.securityNotificationDoNotShowAgain)).performClick();
		PressOk(notice, R.id.securityNotificationOk);
		assertFalse(notice.isShowing());
		assertEquals("Quarterly report", Shown(dialog, R.id.dialogDocumentName));

		PasswordDialog again = Start(Uri.fromFile(file)).get();
		assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Quarterly report", Shown(again, R.id.dialogDocumentName));
	}

	@Test
	public void TheRightCredentialsOpenTheViewerOnTheIndexFile() throws Exception {
		PasswordDialog dialog = Decode(document.Write(folder.newFile()), "alice", "secret");

		Intent viewer = shadowOf(dialog).getNextStartedActivity();
		assertEquals(DocumentViewer.class.getName(), viewer.getComponent().getClassName());
		// The index page is extracted under the files dir, and its path goes to DocumentViewer in
		// INDEXFILENAME. Its bytes match the page written into the document, and the dialog
		// finishes.
		File index = new File(context.getFilesDir(), "extraction/index.html");
		assertEquals(index.getPath(), viewer.getStringExtra("INDEXFILENAME"));
		assertArrayEquals(document.files.get("index.html"), Files.readAllBytes(index.toPath()));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void WrongCredentialsShowAnAlertAndThePromptStays() throws Exception {
		PasswordDialog dialog = Decode(document.Write(folder.newFile()), "alice", "guess");

		Dialog alert = ShadowDialog.getLatestDialog();
		// A wrong password shows an alert but leaves the dialog open with OK visible, so the user
		// can try again.
		assertEquals(context.getString(R.string.decodeErrorTitle), Text(alert, R.id.alertDialogTitle));
		assertEquals("The user name or password is incorrect", Text(alert, R.id.alertDialogMessage));
		assertNull(shadowOf(dialog).getNextStartedActivity());
		assertFalse(dialog.isFinishing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogOkButton).getVisibility());
	}

	@Test
	public void AnyOtherDecoderErrorEndsTheApp() throws Exception {
		// The entries string declares a 500-byte index but holds only the 6 bytes of the opening
		// tag. Files is emptied, so nothing follows and the decoder reports the document as cut
		// short.
		document.entries = "index.html\n500\n<html>";
		document.files.clear();
		Decode(document.Write(folder.newFile()), "alice", "secret");

		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Could not open EMC", Text(alert, R.id.alertDialogTitle));
		assertEquals("The document is cut short", Text(alert, R.id.alertDialogMessage));
		// Unlike the wrong-password alert, this alert's OK ends the app.
		ExpectExit(() -> alert.findViewById(R.id.alertDialogOk).performClick());
	}

	@Test
	public void PasswordStyles() throws Exception {
		// Style 2 hides the user name field. Style 0 with empty credentials decodes without OK
		// being pressed, so AwaitDecode alone leads to the viewer.
		document.passwordStyle = 2;
		PasswordDialog passwordOnly = Open(document.Write(folder.newFile()));
		assertEquals(View.GONE, passwordOnly.findViewById(R.id.dialogUserName).getVisibility());
		assertEquals(View.VISIBLE, passwordOnly.findViewById(R.id.dialogPassword).getVisibility());

		document.passwordStyle = 0;
		document.user = document.password = "";
		PasswordDialog noPassword = Open(document.Write(folder.newFile()));
		AwaitDecode();
		assertEquals(DocumentViewer.class.getName(), shadowOf(noPassword).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void EnterMovesToThePasswordThenOpensAndTheFieldsOfferNoClipboard() throws Exception {
		PasswordDialog dialog = Open(document.Write(folder.newFile()));
		EditText userName = dialog.findViewById(R.id.dialogUserName), password = dialog.findViewById(R.id.dialogPassword);
		// The selection callback refuses to create an action mode, so neither field offers a copy
		// or paste menu.
		for (EditText field : new EditText[] { userName, password })
			assertFalse(field.getCustomSelectionActionModeCallback().onCreateActionMode(null, null));

		userName.setText("alice");
		// Enter in the user name moves focus to the password field, and Enter there submits the
		// way OK does.
		userName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(password.isFocused());
		password.setText("secret");
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AwaitDecode();
		assertEquals(DocumentViewer.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Times one wrong try from the OK click to the end of the decode, in milliseconds. The fields
	 * keep whatever they hold, so Open's empty fields give a wrong try.
	 */
	private long TimeWrongTry(PasswordDialog dialog) throws Exception {
		long start = System.nanoTime();
		dialog.findViewById(R.id.dialogOkButton).performClick();
		AwaitDecode();
		return (System.nanoTime() - start) / 1000000;
	}

	@Test
	public void TheDelayGrowsAfterThreeWrongTriesAndStopsGrowing() throws Exception {
		PasswordDialog dialog = Open(document.Write(folder.newFile()));
		// The first three wrong tries each take under 2500 ms, and the fourth takes at least 3000
		// ms.
		for (int i = 0; i < 3; i++)
			assertTrue(TimeWrongTry(dialog) < 2500);
		assertTrue(TimeWrongTry(dialog) >= 3000);

		// decodeAttempts is private, so reflection sets it to 8 to reach the cap at once. The next
		// try then takes at least 18000 ms, and the count stays at 8 instead of rising.
		java.lang.reflect.Field attempts = PasswordDialog.class.getDeclaredField("decodeAttempts");
		attempts.setAccessible(true);
		attempts.setInt(dialog, 8);
		assertTrue(TimeWrongTry(dialog) >= 18000);
		assertEquals(8, attempts.getInt(dialog));
	}

	@Test
	public void CancelDeletesTheDocumentAndItsDataAndEnds() throws Exception {
		PasswordDialog dialog = Open(document.Write(folder.newFile()));
		// An extracted file is planted by hand so Cancel has data to delete besides the saved
		// copy.
		File extracted = new File(context.getFilesDir(), "extraction/index.html");
		extracted.getParentFile().mkdirs();
		extracted.createNewFile();
		ExpectExit(() -> EmcTestDocument.Button(dialog, "Cancel").performClick());
		assertFalse(SavedDocument().exists());
		assertFalse(extracted.getParentFile().exists());
	}
}
