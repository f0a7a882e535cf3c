package com.lornetor.striatareader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Writes documents in the format that the decoder stand-in in stubs/ reads, and does the host's
 * part around the activities: starting them, the security notice, waiting for a decode and
 * trapping the System.exit that ends the app.
 */
class EmcTestDocument {
	String name = "Quarterly report", userNameHint = "Your email", passwordHint = "Your PIN", prompt = "Enter your credentials";
	int date = 1700049600, passwordStyle = 1, iconType = 1;
	byte[] icon = new byte[0];
	String user = "alice", password = "secret";
	final Map<String, byte[]> files = new LinkedHashMap<>();
	/** When set, these entries are written in place of the files, so a document can be cut short */
	String entries;

	EmcTestDocument() {
		files.put("index.html", "<html><body><a href=\"report.pdf\">Report</a></body></html>".getBytes(StandardCharsets.UTF_8));
	}

	File Write(File file) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write("EMC\n".getBytes(StandardCharsets.UTF_8));
		if (entries != null)
			payload.write(entries.getBytes(StandardCharsets.UTF_8));
		for (Map.Entry<String, byte[]> entry : files.entrySet()) {
			payload.write((entry.getKey() + "\n" + entry.getValue().length + "\n").getBytes(StandardCharsets.UTF_8));
			payload.write(entry.getValue());
		}
		byte[] key = (user + password).getBytes(StandardCharsets.UTF_8), bytes = payload.toByteArray();
		for (int i = 0; key.length > 0 && i < bytes.length; i++)
			bytes[i] ^= key[i % key.length];
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(String.join("\n", "EMC", name, "" + date, "" + passwordStyle, userNameHint, passwordHint, prompt,
					iconType + " " + icon.length, "").getBytes(StandardCharsets.UTF_8));
			out.write(icon);
			out.write(bytes);
		}
		return file;
	}

	/** Starts the prompt as Android does for a file manager's document, and passes the notice */
	static PasswordDialog Open(File document) {
		PasswordDialog dialog = Start(Uri.fromFile(document)).get();
		PressOk(ShadowAlertDialog.getLatestAlertDialog(), R.id.securityNotificationOk);
		return dialog;
	}

	static ActivityController<PasswordDialog> Start(Uri uri) {
		return Robolectric.buildActivity(PasswordDialog.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
	}

	static void PressOk(Dialog dialog, int okButton) {
		dialog.findViewById(okButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String Text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** A button that the code finds by no id, by its label */
	static View Button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** Waits for the decode worker to post its result, and lets the main thread handle it */
	static void AwaitDecode() throws InterruptedException {
		Dialog progress = ShadowDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 30000;
		while (progress.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the decode did not finish", progress.isShowing());
	}

	static class ExitTrapped extends SecurityException {
	}

	/** Runs the action and expects it to end the app through System.exit */
	static void ExpectExit(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrapped();
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			for (Throwable cause = e; cause != null; cause = cause.getCause())
				if (cause instanceof ExitTrapped)
					return;
			throw e;
		} finally {
			System.setSecurityManager(previous);
		}
		fail("the app did not end");
	}
}
