/*
 * Checks how DocumentViewer treats an index file that is itself a PDF. With a PDF app installed,
 * it hands the file over through FileProvider and finishes. With none, it shows a dialog whose
 * install button appears only if some app answers a store search. It reuses Show, InstallPdfViewer
 * and Install from DocumentViewerTest.
 */
package com.lornetor.striatareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PdfHandlerTest {
	/**
	 * Writes a short file that starts with the PDF marker where extracted documents go, creating
	 * the directory first.
	 */
	private File WritePdf() throws Exception {
		File pdf = new File(new FileManager(RuntimeEnvironment.getApplication()).GetExtractionDirectory(), "report.pdf");
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		return pdf;
	}

	@Test
	public void APdfIndexFileGoesToAnInstalledViewerThroughTheFileProvider() throws Exception {
		DocumentViewerTest.InstallPdfViewer();
		DocumentViewer viewer = DocumentViewerTest.Show(WritePdf());

		// The viewer starts this intent as soon as it opens, before any user action.
		Intent pdf = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals(Uri.parse("content://com.lornetor.striatareader.fileprovider/extraction/report.pdf"), pdf.getData());
		assertEquals("application/pdf", pdf.getType());
		// The read grant lets the other app open the content URI, because it cannot read this
		// app's files by path.
		assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void WithoutAViewerItAsksForOneAndHidesInstallWhenNoStoreAnswers() throws Exception {
		File pdf = WritePdf();
		DocumentViewer viewer = DocumentViewerTest.Show(pdf);
		// No app answers the store search yet, so the install button is hidden and Cancel finishes
		// the viewer.
		Dialog noStore = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, noStore.findViewById(R.id.needPdfViewerDialogInstallButton).getVisibility());
		noStore.findViewById(R.id.needPdfViewerDialogCancelButton).performClick();
		assertTrue(viewer.isFinishing());

		// Once an app answers this search, the install button shows, and pressing it starts the
		// same search URI and finishes the viewer.
		Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf viewer"));
		DocumentViewerTest.Install("org.example.store", search);
		DocumentViewer again = DocumentViewerTest.Show(pdf);
		View install = ShadowDialog.getLatestDialog().findViewById(R.id.needPdfViewerDialogInstallButton);
		assertEquals(View.VISIBLE, install.getVisibility());
		install.performClick();
		assertEquals(search.getData(), shadowOf(again).getNextStartedActivity().getData());
		assertTrue(again.isFinishing());

		// A PDF index sets no web view, so Back closes the viewer as Close does
		EmcTestDocument.ExpectExit(again::onBackPressed);
		// On exit, the PDF is deleted along with the rest of the extracted data.
		assertFalse(pdf.exists());
	}
}
