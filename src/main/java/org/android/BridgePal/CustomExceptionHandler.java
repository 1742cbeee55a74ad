/*
 * Records an uncaught exception's stack trace to a file in a given directory, then hands the
 * exception on to the default handler that was installed when this one was constructed.
 * Construction must therefore happen before this handler replaces the default.
 */
package org.android.BridgePal;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;

public class CustomExceptionHandler implements UncaughtExceptionHandler {

	private app actx;
	/**
	 * The pattern gives day, abbreviated month, two-digit year and hours-minutes-seconds joined by
	 * hyphens, so the file name holds no colons or spaces.
	 */
	SimpleDateFormat timeStampFormatter = new SimpleDateFormat("ddMMMyy_HH-mm-ss");
    private UncaughtExceptionHandler defaultUEH;
    private String localPath;
     
    public CustomExceptionHandler(String localPath, app actx) {
    	this.actx = actx;
        this.localPath = localPath;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
 
    public void uncaughtException(Thread t, Throwable e) {
    	
    	final String timeStamp = timeStampFormatter.format(System.currentTimeMillis());
    	final Writer result = new StringWriter();
    	final PrintWriter printWriter = new PrintWriter(result);
    	e.printStackTrace(printWriter);
    	final String stacktrace = result.toString();
    	printWriter.close();
    	final String filename =  "ID-" + Installation.id(actx) + "_" + timeStamp + ".stacktrace";
        
    	// With no directory the trace is not saved, but the previous handler still runs.
    	if(localPath != null) {
    		writeToFile(stacktrace, filename);
    	}
    	
    	defaultUEH.uncaughtException(t, e);
    }
 
    private void writeToFile(String stacktrace, String filename) {
    	// Failures while writing are printed and swallowed, so delegation to the previous handler
    	// still happens.
    	try (final BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename))) {
    		bos.write(stacktrace);
    		bos.flush();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
