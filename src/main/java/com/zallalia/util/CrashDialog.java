package com.zallalia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Started by UnhandledExceptionHandler after a crash: asks whether to send a bug report, and Yes
 * opens the bug report e-mail chooser.
 */
public class CrashDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle("Zallalia' has stopped")
				.setMessage("Sorry, Zallalia' ran into a problem. Would you like to send a bug report?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new Feedback(CrashDialog.this).sendFeedback(true, "*BUG REPORT*");
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.show();
	}
}
