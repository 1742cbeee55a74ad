/*
 * Keeps the list of named bridge targets as parallel arrays on the shared app object (targName,
 * baseUrl and the active index urlIndex) and mirrors them to a text file called TargetList in the
 * app's files directory. getBaseUrl loads that file on its first call, creating it from a
 * one-entry default list when it is absent. The other public methods edit the arrays in memory and
 * then rewrite the whole file. Every method is static synchronized, so all callers are serialised
 * on the class lock. The file holds the entry count, then the active index, then one name line and
 * one URL line per entry.
 */
package org.android.BridgePal;

import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

// Static Methods for Managing the Saved Target List
//

public class TargetListFile {
	private static final String targetList = "TargetList";	// Filename for storing the Bridge Target list
	private static final String defaultName[] = {"BridgePal"};
	private static final String defaultUrl[] = {"http://10.0.0.150:1357/"};

	
	
	public static synchronized boolean setBaseUrl(String ipAddr, app actx) {
		int entry = -1;
		
		for (int i = 0; i < actx.targName.length; i++)
			if (actx.targName[i].equals("BridgePal")) {
				entry = i;
				break;
			}
		if (entry == -1) {
			String[] nt = new String[actx.targName.length+1];
			String[] nu = new String[actx.baseUrl.length+1];
			for (int i = 0; i < actx.targName.length; i++) {
				nt[i] = actx.targName[i];
				nu[i] = actx.baseUrl[i];
			}
			actx.targName = nt;
			actx.baseUrl = nu;
			entry = actx.targName.length-1;
		}
		
		// Read before urlIndex is reassigned, so the result compares against the previously active
		// target's URL, not the reused entry's old value.
		String old = actx.baseUrl[actx.urlIndex];
		actx.urlIndex = entry;
		actx.targName[entry] = "BridgePal";
		actx.baseUrl[entry] = "http://" + ipAddr + "/";
		
		// Return Whether we should instigate a REST API Call, i.e. if the URL has actually changed...
		boolean shouldReq = !actx.baseUrl[entry].equals(old);
		
		// Force Save Back To Disk
		try {
			TargetListFile.writeTargetListFile(actx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shouldReq;
	}
	
	/**
	 * Loads only once per process, guarded by configLoaded; later calls just index the cached
	 * array.
	 */
	public static synchronized String getBaseUrl(app actx) {
		if (!actx.configLoaded) {
			File f = new File(actx.getFilesDir(), TargetListFile.targetList);
			try {
				if (!f.exists()) {
					// Create Default List File
					actx.baseUrl = new String[defaultUrl.length];
					actx.targName = new String[defaultName.length];
					for (int i = 0; i < defaultUrl.length; i++) {
						actx.targName[i] = defaultName[i];
						actx.baseUrl[i] = defaultUrl[i];
					}
					actx.urlIndex = 0;
					TargetListFile.writeTargetListFile(actx);
				}
				// The default list is written first and then read back, so both paths fill the
				// arrays and index the same way.
				readTargetListFile(actx);
				actx.title = actx.targName[actx.urlIndex];
				actx.configLoaded = true;
			} catch (Exception e) {
				// Checked I/O and parse errors are rethrown unchecked, so a bad file surfaces at
				// the caller instead of returning a URL.
				throw new RuntimeException(e);
			}
		}			
		return actx.baseUrl[actx.urlIndex];
	}
	
	/**
	 * Copies the names and URLs into new arrays, so a caller that alters the returned arrays does
	 * not change the app's list.
	 */
	public static synchronized String[][] getServers(app actx) {
		// Returns Array of Two String Arrays
		// First Array is a list of Target/Bridge Names
		// Second Array is a list of Base URLs for that Bridge
		String[][] list = new String[2][];
		String[] names = new String[actx.targName.length];
		String[] urls = new String[actx.baseUrl.length];
		for (int i = 0; i < actx.targName.length; i++) {
			names[i] = actx.targName[i];
			urls[i] = actx.baseUrl[i];
		}
		list[0] = names;
		list[1] = urls;
		return list;
	}
	
	/**
	 * Removes the entry at idx by copying the entries before and after it into arrays one shorter.
	 * With three entries and active index 2, deleting 0 leaves index 1, which is the same target.
	 * Deleting the active index 0 selects the new last entry.
	 */
	public static synchronized void deleteEntry(long idx, app actx) {
		String[] nt = new String[actx.targName.length-1];
		String[] nu = new String[actx.baseUrl.length-1];
		// Captured before urlIndex is adjusted below, because afterwards it no longer identifies
		// the deleted slot.
		boolean isActive = (idx == actx.urlIndex);
		for (int i = 0; i < idx; i++) {
			nt[i] = actx.targName[i];
			nu[i] = actx.baseUrl[i];
		}
		for (int i = (int) idx+1; i < actx.targName.length; i++) {
			nt[i-1] = actx.targName[i];
			nu[i-1] = actx.baseUrl[i];
		}
		actx.targName = nt;
		actx.baseUrl = nu;
		if (actx.urlIndex >= idx) {
			if (actx.urlIndex > 0)
				actx.urlIndex--;
			else
				actx.urlIndex = actx.targName.length-1;
		}
		if (isActive)
			Toast.makeText(actx, "Deleting Active Server, setting " + actx.targName[actx.urlIndex] + " as Active Server", Toast.LENGTH_LONG).show();

		try {
			TargetListFile.writeTargetListFile(actx);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Stores idx as given and persists it, with no check against the list length.
	 */
	public static synchronized void updateUrlIndex(int idx, app actx) {
		actx.urlIndex = idx;
		// Force Save Back To Disk
		try {
			TargetListFile.writeTargetListFile(actx);
		} catch (Exception e) {
			e.printStackTrace();
		}					
	}
	
	/**
	 * Matches by exact name: an existing entry only gets its URL replaced and the active index is
	 * left alone. Otherwise the entry is appended at the end.
	 */
	public static synchronized void addOrUpdateServer(String name, String ipAddr, app actx) {
		// First Check If Entry Already Exists
		//
		for (int i = 0; i < actx.targName.length; i++)
			if (actx.targName[i].equals(name)) {
				actx.baseUrl[i] = "http://" + ipAddr + "/";
				// Force Save Back To Disk
				try {
					TargetListFile.writeTargetListFile(actx);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;			
			}
		
		// OK, Now Add it on....
		String[] nt = new String[actx.targName.length+1];
		String[] nu = new String[actx.targName.length+1];
		for (int i = 0; i < actx.targName.length; i++) {
			nt[i] = actx.targName[i];
			nu[i] = actx.baseUrl[i];
		}
		
		nt[actx.targName.length] = name;
		nu[actx.targName.length] = "http://" + ipAddr + "/";
		actx.targName = nt;
		actx.baseUrl = nu;
		
		// Force Save Back To Disk
		try {
			TargetListFile.writeTargetListFile(actx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects the layout writeTargetListFile produces: count, active index, then name/URL pairs.
	 * Too few lines leave null entries, and a non-numeric count throws NumberFormatException.
	 */
	private static synchronized void readTargetListFile(app actx) throws IOException {
		File f = new File(actx.getFilesDir(), TargetListFile.targetList);
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		String line = br.readLine();
		int nTarg = new Integer(line).intValue();
		actx.baseUrl = new String[nTarg];
		actx.targName = new String[nTarg];
		line = br.readLine();
		actx.urlIndex = new Integer(line);
		for (int i = 0; i < nTarg; i++) {
			actx.targName[i] = br.readLine();
			actx.baseUrl[i] = br.readLine();
		}
		br.close();
	}

	/**
	 * Deletes and recreates the file, taking the entry count from baseUrl.length. Exceptions
	 * inside are printed here rather than passed to the caller.
	 */
	public static synchronized void writeTargetListFile(app actx)  throws IOException {
		// Write Entire Target List back to Persistent File
		//
		File f = new File(actx.getFilesDir(), TargetListFile.targetList);
		try {
			if (f.exists())
				f.delete();
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));
			pw.println(actx.baseUrl.length);
			pw.println(actx.urlIndex);
			for (int i = 0; i < actx.baseUrl.length; i++) {
				pw.println(actx.targName[i]);
				pw.println(actx.baseUrl[i]);
			}
			pw.flush();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
