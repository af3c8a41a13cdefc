/*
 * Appends lines of the form "time level/tag: message" to push.log, reopening the file for each
 * line. Until init(context, true) has run, and again after init(context, false), every call does
 * nothing.
 */
package com.welvaren.push;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's file log: push.log in the push folder, beside msgid.db. It
 * writes only once init has enabled it.
 */
public class FLog {

	private static File logFile = null;

	public static synchronized void init(Context context, boolean enabled) {
		if (!enabled) {
			logFile = null;
			return;
		}
		File dir;
		// Uses external storage when its root exists, otherwise the app's private files dir; both
		// get the same relative folder.
		if (Environment.getExternalStorageDirectory().exists()) {
			dir = new File(Environment.getExternalStorageDirectory(), "welvaren/push");
		} else {
			dir = new File(context.getFilesDir(), "welvaren/push");
		}
		// The result of mkdirs is not checked; if the folder is missing, each write's IOException
		// goes to Logcat instead.
		dir.mkdirs();
		logFile = new File(dir, "push.log");
	}

	public static void i(String tag, String msg) {
		write("I", tag, msg);
	}

	public static void v(String tag, String msg) {
		write("V", tag, msg);
	}

	/**
	 * The whole stack trace becomes one entry under the tag PUSH SDK.
	 */
	public static void e(Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		write("E", "PUSH SDK", trace.toString());
	}

	/**
	 * Synchronized with init, so lines from different threads don't interleave and logFile can't
	 * change during a write.
	 */
	private static synchronized void write(String level, String tag, String msg) {
		if (logFile == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			Log.w("PUSH SDK", "FLog write failed : " + e);
		}
	}
}
