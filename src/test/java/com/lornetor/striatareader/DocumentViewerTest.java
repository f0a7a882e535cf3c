/*
 * Runs DocumentViewer under Robolectric against small files placed where FileManager extracts and
 * saves documents, and checks what the viewer does with them. It loads the index page in the
 * WebView and sets the back and forward buttons from the WebView history when a page finishes. It
 * hands mail links and local PDF links to other apps, and it asks before it goes on past an SSL
 * error. When Back, Close or the screen turning off ends it, it deletes the extraction and
 * saved-document directories. PdfHandlerTest also uses Show, InstallPdfViewer and Install.
 */
package com.lornetor.striatareader;

import static com.lornetor.striatareader.EmcTestDocument.ExpectExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.http.SslError;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerTest {
	private Context context;
	/**
	 * SetUp writes these three files: the index page and a PDF in the extraction directory, and a
	 * saved document in the EMC directory. AssertDataDeleted checks that their parent directories
	 * are gone.
	 */
	private File index, report, saved;

	@Before
	public void SetUp() throws Exception {
		// Each Robolectric test gets its own application, so the context is fetched again before
		// every test.
		context = RuntimeEnvironment.getApplication();
		FileManager fileManager = new FileManager(context);
		// The extraction directory must exist before files are written into it, or Files.write
		// throws NoSuchFileException.
		new File(fileManager.GetExtractionDirectory()).mkdirs();
		index = new File(fileManager.GetExtractionDirectory(), "index.html");
		report = new File(fileManager.GetExtractionDirectory(), "report.pdf");
		saved = new File(fileManager.GetEmcDirectory(), "document.emc");
		// Every file holds the same four bytes, because the tests only care that the files exist.
		for (File file : new File[] { index, report, saved })
			Files.write(file.toPath(), "data".getBytes());
	}

	/**
	 * Starts DocumentViewer with the index path in the INDEXFILENAME extra, the same extra
	 * PasswordDialogTest expects after a decode. setup() drives the activity through create, start
	 * and resume before it is returned.
	 */
	static DocumentViewer Show(File indexFile) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentViewer.class).putExtra("INDEXFILENAME", indexFile.getPath());
		return Robolectric.buildActivity(DocumentViewer.class, intent).setup().get();
	}

	/**
	 * Installs an app that can view PDF files. FileProvider keeps the files dir that it first saw,
	 * and each Robolectric test has a files dir of its own, so that is cleared too.
	 */
	static void InstallPdfViewer() throws Exception {
		// sCache is a private static field, so reflection with forced access is used to read it.
		// Clearing it makes FileProvider build its paths again from this test's files dir the next
		// time it is used.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// Registers an activity for ACTION_VIEW with the PDF MIME type, so the viewer's PDF intent
		// resolves to an installed app.
		Install("org.example.pdfviewer", new Intent(Intent.ACTION_VIEW).setType("application/pdf"));
	}

	/** Installs an app whose activity answers the intent */
	static void Install(String packageName, Intent intent) {
		// The shadow package manager needs activityInfo with a package and a class name before it
		// can return this entry as a match.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = packageName + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	/**
	 * Checks the directories and not only the files, so the viewer must remove both the extraction
	 * and EMC directories.
	 */
	private void AssertDataDeleted() {
		assertFalse(index.getParentFile().exists());
		assertFalse(saved.getParentFile().exists());
	}

	@Test
	public void LoadsTheIndexFileAndBackWalksTheHistoryThenCloses() {
		DocumentViewer viewer = Show(index);
		WebView web = viewer.findViewById(R.id.webViewer);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals("file://" + index.getPath(), shadowOf(web).getLastLoadedUrl());
		// Before any history exists, the back button is disabled.
		assertFalse(viewer.findViewById(R.id.webNavLeftButton).isEnabled());

		shadowOf(web).pushEntryToHistory("file://" + index.getPath());
		shadowOf(web).pushEntryToHistory("file://" + index.getParent() + "/page2.html");
		// With two history entries and the second one current, back is enabled and forward is not.
		client.onPageFinished(web, web.getUrl());
		assertTrue(viewer.findViewById(R.id.webNavLeftButton).isEnabled());
		assertFalse(viewer.findViewById(R.id.webNavRightButton).isEnabled());

		// Going back to the first entry flips the buttons: back is off and forward is on.
		viewer.findViewById(R.id.webNavLeftButton).performClick();
		client.onPageFinished(web, web.getUrl());
		assertFalse(viewer.findViewById(R.id.webNavLeftButton).isEnabled());
		assertTrue(viewer.findViewById(R.id.webNavRightButton).isEnabled());
		viewer.findViewById(R.id.webNavRightButton).performClick();
		assertEquals("file://" + index.getParent() + "/page2.html", web.getUrl());

		// Back first steps through the WebView history. The data is still on disk until Back at
		// the first entry closes the viewer.
		viewer.onBackPressed();
		assertEquals("file://" + index.getPath(), web.getUrl());
		assertTrue(index.exists());
		// ExpectExit stops the run at System.exit by throwing, so the deletion checked next must
		// happen before that call.
		ExpectExit(viewer::onBackPressed);
		AssertDataDeleted();
	}

	@Test
	public void TheCloseButtonDeletesAllDataAndEnds() {
		DocumentViewer viewer = Show(index);
		ExpectExit(() -> EmcTestDocument.Button(viewer, "Close").performClick());
		AssertDataDeleted();
	}

	@Test
	public void AMailtoLinkComposesAnEmail() {
		DocumentViewer viewer = Show(index);
		WebView web = viewer.findViewById(R.id.webViewer);
		// A true result means the viewer handled the link itself. Here it starts ACTION_SENDTO,
		// keeps only the address in the data URI and moves the percent-decoded subject into
		// EXTRA_SUBJECT.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com?subject=Report%20for%20Q3"));

		Intent email = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:help@example.com", email.getData().getScheme() + ":" + email.getData().getSchemeSpecificPart());
		assertEquals("Report for Q3", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// A plain page link returns false, so the WebView loads it as usual.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + index.getParent() + "/page2.html"));
	}

	@Test
	public void APdfLinkGoesToThePdfViewerAndTheDocumentStays() throws Exception {
		InstallPdfViewer();
		DocumentViewer viewer = Show(index);
		WebView web = viewer.findViewById(R.id.webViewer);
		// The page finish is reported before the link is clicked, as it would be after a real
		// load.
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + report.getPath()));

		Intent pdf = shadowOf(viewer).getNextStartedActivity();
		// The local path becomes a content URI under the app's FileProvider authority and
		// extraction path. Unlike a PDF index in PdfHandlerTest, this leaves the viewer running.
		assertEquals("content://com.lornetor.striatareader.fileprovider/extraction/report.pdf", pdf.getData().toString());
		assertFalse(viewer.isFinishing());

		// A PDF on the web is not a local file: the WebView loads it
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/report.pdf"));
		assertEquals(null, shadowOf(viewer).getNextStartedActivity());
	}

	/**
	 * Counts calls instead of acting on a connection, so the test can tell which answer the dialog
	 * gave.
	 */
	static class CountingSslErrorHandler extends SslErrorHandler {
		int proceeded, cancelled;

		@Override
		public void proceed() {
			proceeded++;
		}

		@Override
		public void cancel() {
			cancelled++;
		}
	}

	@Test
	public void AnSslErrorAsksWhetherToOpenThePage() {
		DocumentViewer viewer = Show(index);
		WebView web = viewer.findViewById(R.id.webViewer);
		CountingSslErrorHandler handler = new CountingSslErrorHandler();
		// The error carries two problems, expired and untrusted. The message must therefore name
		// both and leave out the host-mismatch text.
		SslError error = new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://example.com/");
		error.addError(SslError.SSL_UNTRUSTED);

		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Security Risk", shadowOf(question).getTitle().toString());
		String message = shadowOf(question).getMessage().toString();
		assertTrue(message, message.contains("https://example.com/") && message.contains("The SSL certificate has expired")
				&& message.contains("not a trusted certificate") && !message.contains("does not match"));
		// The main looper is idled so that anything the click posts has run before the counts are
		// read.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, handler.proceeded);

		// On a second error, the negative button cancels and leaves the earlier proceed count at
		// 1.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, handler.cancelled);
		assertEquals(1, handler.proceeded);
	}

	@Test
	public void ScreenOffDeletesAllDataAndClosesTheViewer() {
		DocumentViewer viewer = Show(index);
		// The broadcast is delivered through the main looper, so the looper is idled before
		// checking that the data is gone and the activity is finishing.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		AssertDataDeleted();
		assertTrue(viewer.isFinishing());
	}
}
