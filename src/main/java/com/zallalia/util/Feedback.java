/*
 * Builds an email intent for user feedback and hands it to the system chooser. The body lists the
 * OS level, hardware id, app version and revision, and the device board, brand and model. With
 * bLog set, it also appends the current thread's stack frames and, from the Eclair API level up,
 * attaches a file that createBugReport fills with logcat output.
 */
package com.zallalia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zallalia.client.HWConfig;
import com.zallalia.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Feedback {
	final static String TAG = "Feedback";
	

	private Context mContext = null;
	
	public Feedback(Context c) {
		mContext = c;
	}
	
	public void sendFeedback(boolean bLog, String subject) {
		Tracker.trackPageView("/Feedback");
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The version is the package's versionName plus " (beta)"; the string resource is used
		// only when the package lookup fails.
		String ver = mContext.getResources().getString(R.string.version);
		String rev = mContext.getResources().getString(R.string.revision);
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm
					.getPackageInfo(mContext.getPackageName(), 0);
			ver = packageInfo.versionName + " (beta)";
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String[] to = { "support@feedback.example" };
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);

		/* Fill it with Data */
		intent.setType("message/rfc822");
		String text = "";
		if (bLog) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					subject);
			text = "Sorry you've run into a problem. Please describe your issue here (or just send if you are in a rush :-)):"
					+ "\n\n"
					+ "\n\n"
							
					+ "OS: " + android.os.Build.VERSION.SDK
							+ "\nHW: " + HWConfig.getHWId()
							+ "\nVer: " + ver + "\nRev: " + rev
							+ "\nBoard: " + android.os.Build.BOARD 
							+ "\nBrand: " + android.os.Build.BRAND 
							+ "\nModel: " + android.os.Build.MODEL;
			text += "\n\n";
			
			// Lists the calling thread's frames at this point, not those of any earlier exception.
			for(StackTraceElement s : Thread.currentThread().getStackTrace()){
				text += " " + s.toString() + "\n";
			}
			
			Log.d(TAG, "SDK version: " + android.os.Build.VERSION.SDK);
			
			//add only for 2.0
			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
				String bugLog = createBugReport();
				// A null path means the report could not be written, and the email still goes out
				// without an attachment.
				if ( bugLog != null) {
					Uri output = Uri.parse(bugLog);	
					Log.d(TAG, "Bug report location: " + bugLog);
			        intent.putExtra(Intent.EXTRA_STREAM, output);
				} else {
					Log.e(TAG, "Could not create report");
				}
			}
		}
		else {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			text = "Enter your feedback here:" + "\n\n"				 + "\n\n"
					+ "\n" + "We love feedback :-)" + "\n" + "OS: "
					+ android.os.Build.VERSION.SDK + "\nHW: "
					+ HWConfig.getHWId() + "\nVer: " + ver + "\nRev: " + rev
					+ "\nBoard: " + android.os.Build.BOARD 
					+ "\nBrand: " + android.os.Build.BRAND 
					+ "\nModel: " + android.os.Build.MODEL;
		}
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

		/* Send it off to the Activity-Chooser */
		mContext
				.startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}
	
	/**
	 * Dumps logcat, puts a header with hardware id, version and revision in front, writes the
	 * result to a fixed external-storage file, and returns its path as a file URI string, or null
	 * on any IOException.
	 */
	private String createBugReport() {
		//read bug report
		Process logcatProc = null;
		String ret = null;

		BufferedReader reader = null;
		
		String ver = mContext.getResources().getString(R.string.version);
		String rev = mContext.getResources().getString(R.string.revision);
		
		String fileName = "/sdcard/roaminbugrpt.txt";

		try {

			// With -d, logcat prints the buffer and exits, so readLine reaches end of stream
			// rather than waiting for new lines.
			logcatProc = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "" });

			reader = new BufferedReader(new InputStreamReader(logcatProc
					.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;

			String separator = System.getProperty("line.separator");

			log.append("bug report");
			log.append(separator);
			log.append("HW: " + HWConfig.getHWId());
			log.append(separator);
			log.append("Ver: " + ver + " Rev: " + rev);
			log.append(separator);
			int lc = 0;

			// Only the first line is logged for debugging, while every line is copied into the
			// report.
			while ((line = reader.readLine()) != null) {
				if (lc == 0) {
					Log.d(TAG,"Line ==========> " + line + "<==========");
				}
				log.append(line);
				log.append(separator);
				lc ++;
			}

			FileOutputStream fos;
			File file = new File(fileName);
			fos = new FileOutputStream(file);
			// The inner finally closes the file even when the write fails, and the outer finally
			// closes the logcat reader in every case.
			try {
				fos.write(log.toString().getBytes());
			} finally {
				fos.close();
			}

			ret = "file://" + fileName;

		} catch (FileNotFoundException e) {
			Log.e(TAG,"Could not create bug report");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.e(TAG,"Could not create bug report");
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG,"Error closing bug report");
					e.printStackTrace();
					
				}
			}
		}

		return ret;
	}


}
