/*
 * Holds process-wide state shared by the activity and the UDP listener thread: the target list
 * that TargetListFile manages, display and option flags, a handler, and a log writer. It also
 * writes a timestamped log file and reads and writes a versioned Options file in the files
 * directory. The file methods are synchronized on this object, which also serialises use of the
 * two date formatters.
 */
package org.android.BridgePal;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class app extends Application {
	boolean configLoaded = false;						// Have we Loaded Cached Configuration from Disk ?
	String pcPort = "1357";
	String[] baseUrl = new String[0];					// Base URL for BridgePal...
	String[] targName = new String[0];					// Key for Targets/Bridges
	int urlIndex = 0;									// Index of the Currently Active Baseurl
	Menu options = null;								// Options Menu Reference
	String title = "BridgePal";							// Title of the Currently Active Target
	View awb = null;
	int nRequests = 0;
	UDPBroadcastThread udp = null;
	Handler udphm = null;
	BridgePal bpal = null;
	long totalResponseTime = 0l;
	long maxResponseTime = 0l;
	/**
	 * Null until openLogFile runs, and reset to null by closeLog.
	 */
	PrintWriter pr = null;
	File logf = null;
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss:SSS");
	SimpleDateFormat timeStampFormatter = new SimpleDateFormat("ddMMMyy_HH-mm-ss");
	boolean inErrorPage = false;						// Currently showing an Error Page
	boolean lockLandscape = false;						// Lock View in LandScape Only
	boolean homeApp = false;							// BridgePal opens from Home button press
	String configPassword = "xxx";						// Password for the Config Page
	
	boolean dirFNEnabled = false;
	boolean playerFNEnabled = false;
	
	/**
	 * Goes through TargetListFile.getBaseUrl, so the first call also loads or creates the target
	 * list.
	 */
	public String getRootUrl() {
		return TargetListFile.getBaseUrl(this);
	}
	
	/**
	 * Opens a log on first use. Each line is the sdf timestamp, a comma and the text, ended with
	 * CRLF and flushed at once.
	 */
	public synchronized void writeToLog(String s) {
		if (pr == null)
			openLogFile();
		long t = System.currentTimeMillis();
		String line = sdf.format(t) + ","  + s; 
		pr.print(line+"\r\n");
	    pr.flush();
	}
	
	/**
	 * Creates the log in the parent of the files directory, named "ID-" + Installation.id + "_" +
	 * the timestamp + ".txt". Each call starts a new file, distinct per second.
	 */
	public synchronized void openLogFile() {
		File f = null;
		try {
			String sd = this.getFilesDir().getParent();
			
			String ts = timeStampFormatter.format(System.currentTimeMillis());
			
			String FN = "ID-" + Installation.id(this) + "_" + ts + ".txt";
			
			f = new File(sd + "/" + FN);
			File dir = new File(sd);
			if (!dir.exists())
				dir.mkdir();
			
			logf = f;
			pr = new PrintWriter(logf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Clearing pr makes the next writeToLog open a fresh file.
	 */
	public synchronized void closeLog() {
		if (pr != null) {
			pr.flush();
			pr.close();
			pr = null;
		}
	}

	/**
	 * Reads a versioned format. Version 1 holds only the landscape flag, version 2 adds the home
	 * flag, and version 3 adds the config password. The home flag also enables or disables the
	 * launcher alias component. Any failure, such as a missing file or a bad number, rewrites the
	 * file from the current in-memory values.
	 */
	public synchronized void readOptions() {
		File iff = new File(this.getFilesDir(), "Options");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(iff)))) {
			int ver = new Integer(br.readLine());
			int bval = new Integer(br.readLine());
			if (bval == 1) lockLandscape = true; else lockLandscape = false;
			if (ver >= 2) {
				bval = new Integer (br.readLine());
				if (bval == 1) {
					homeApp = true;
					getPackageManager().setComponentEnabledSetting(
							new ComponentName("org.android.BridgePal", "org.android.BridgePal.BridgePal_alias"),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				} else {
					getPackageManager().setComponentEnabledSetting(
							new ComponentName("org.android.BridgePal", "org.android.BridgePal.BridgePal_alias"),
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
					homeApp = false;
				}
			}
			if (ver >= 3) {
				configPassword = br.readLine();
			}
		} catch (Exception e) {
			writeOptions();
			e.printStackTrace();
		}
	}
	
	/**
	 * Always writes version 3, with the flags as 1 or 0, so readOptions reads back every field.
	 */
	public synchronized void writeOptions() {
		File iff = new File(this.getFilesDir(), "Options");
		try {
			if (iff.exists())
				iff.delete();
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(iff)));
			pw.println(3);
			if (lockLandscape)	pw.println(1); else pw.println(0);
			if (homeApp) pw.println(1); else pw.println(0);
			pw.println(configPassword);
			pw.flush();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
