/*
 * Hosts the scoring web app in a WebView and connects it to the phone. onCreate sets up the
 * WebView, its clients and a double-tap detector, then loads the server root page, BridgePal.php.
 * The page sends commands back through prompt() calls, which myChromeClient.onJsPrompt handles,
 * and the string it returns becomes prompt's value. A failed load becomes a message that the
 * bundled error page reads back through the getError and getFailedUrl commands. State is shared
 * between activity fields and the application object (target index, title, option flags, UDP
 * thread, counters), and work from other threads is moved to the main thread through the Handler
 * hm.
 */
package org.android.BridgePal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implementing OnGestureListener lets this activity be passed to the GestureDetector constructor;
 * each of the six callbacks at the end of the class returns false or does nothing.
 */
public class BridgePal extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * Application object, fetched again in many methods; it holds state that outlives this
	 * activity, such as the target index, title, option flags and the UDP thread.
	 */
	app actx=null;
	WebView wb=null;
	TextView header=null;
	String lastUrl=null;
	/**
	 * URL of the last load that failed; the error page reads it through the getFailedUrl command,
	 * and it is kept across recreation in the saved bundle.
	 */
	String failedUrl="";
	Activity topact=null;
	GestureDetector gestureDetector=null;
	ProgressBar pb=null;
	/**
	 * Whether a double tap has zoomed in; it is reset on every page finish so that the next double
	 * tap zooms in again.
	 */
	boolean zoomed=false;
    /**
     * Created while the activity is constructed on the main thread, so anything posted here from
     * the UDP thread, the upload thread or a callback runs on that thread.
     */
    Handler hm = new Handler();
    /**
     * elapsedRealtime at the start of the current load; onProgressChanged sets it and
     * onPageFinished reads it.
     */
    long beginTime=0;
    /**
     * True between loads; onProgressChanged clears it when a new load begins, so the start time is
     * taken once per load.
     */
    boolean loadFinished=true;
	SimpleDateFormat sdffileformat= new SimpleDateFormat("dd_MM_yy_HH-mm-ss");
	/**
	 * Set by the page through the allowZoom prompt command; double taps do nothing while it is
	 * false.
	 */
	boolean zoomAllowed=false;
 	/**
 	 * Built in onReceivedError and returned to the error page by the getError command.
 	 */
 	String errorMessage="";
	/**
	 * Last orientation the page asked for, so switching the landscape lock can apply it again.
	 */
	boolean isPortrait=true;
	/**
	 * Kept so configFunction can call setLandscape on it.
	 */
	myChromeClient wbc=null;
	boolean firstTime=true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Installed first, so an uncaught exception later in startup also reaches the handler; it
        // gets the parent of the files directory, the same directory that purgeLogs and LogUpload
        // scan.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getFilesDir().getParent(),(app) getApplicationContext()));
        
        actx=(app)getApplicationContext();
        
        if (savedInstanceState==null){
        	writeToLog("onCreate called without bundle");
        }
        else {
        	writeToLog("onCreate called with bundle");
        }
        
       	// Save reference in application context
    	actx.bpal=this;	
    	// The UDP thread is stored on the application object, so it is started only when none
    	// exists and recreating the activity does not start a second one.
    	actx.udphm=hm;
    	
    	// Start thread listening for the BridgePal PC address on the network
    	if (actx.udp==null){
    		startUDPThread(true);
    	}
     
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.weblayout);

		header=(TextView) findViewById(R.id.ddfillLine);
		
		// Get reference to main menu button (the one with the three dots)
		ImageButton ibmenu=(ImageButton) findViewById(R.id.ddmenu_dots);
		
		// Set up event handler to display menu when main menu button is pressed
	    ibmenu.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View view) {
	    		BridgePal.this.showPopup(view);
	      }  
	    });
		
		pb=(ProgressBar)findViewById(R.id.progressBar1);
		pb.setBackgroundColor(Color.WHITE);
		// WebView reports progress from 0 to 100, and onProgressChanged multiplies it by 100 to
		// fill this 10000 range.
		pb.setMax(10000);
    
 		// Set activity to Portrait mode as it loads
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
    	Window win=getWindow();
    	// Old logs are deleted before the options are read and the first page is loaded.
    	purgeLogs();

        actx.readOptions();
        TargetListFile.getBaseUrl(actx);
        
        wb = (WebView) findViewById(R.id.WebView02);
       	// Restore the state saved in onSaveInstanceState
       	if (savedInstanceState!=null){
	     	// Keys match those written in onSaveInstanceState; the default keeps the index already
	     	// on the application object.
	     	actx.urlIndex=savedInstanceState.getInt("urlIndex",actx.urlIndex);
	    	actx.title=savedInstanceState.getString("bptitle");
	    	failedUrl=savedInstanceState.getString("failedUrl");
	    	wb.restoreState(savedInstanceState);
       	}
       
        // Cache, form data and history are cleared on each creation, so no cached pages or stored
        // form data carry over from an earlier run.
        wb.clearCache(true);
        wb.getSettings().setAllowFileAccess(false);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.clearFormData();
        wb.clearHistory();
        
        wb.setBackgroundColor(Color.WHITE);

        WebSettings settings = wb.getSettings();
    	settings.setSaveFormData(false);
    	settings.setSavePassword(false);
    	
    	// Every request carries this agent string with the installation id, so the server can tell
    	// devices apart.
    	settings.setUserAgentString("androidBridgePal;dirFN;playerFN;id=" + Installation.id(getApplicationContext()));
    	
      settings.setJavaScriptEnabled(true);
      settings.setLoadsImagesAutomatically(true);
      settings.setSupportZoom(true);
      settings.setLoadWithOverviewMode(true);
      
      wb.canGoBackOrForward(20);
       
      wb.setFocusable(false);
      wb.setHapticFeedbackEnabled(true);
      wb.setFocusableInTouchMode(false);
      wb.setScrollBarStyle (View.SCROLLBARS_INSIDE_OVERLAY);
        
     wbc=new myChromeClient(win);
      wb.setWebChromeClient(wbc);
 
      // The one-argument constructor takes this activity as the OnGestureListener; the double-tap
      // listener is added separately below.
      gestureDetector = new GestureDetector(this);
      
      // Double tap toggles zoom when the page allows it
      gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

    	  @Override
    	  public boolean onDoubleTap(MotionEvent e) {
    		  
    		  // Alternates between one zoomIn and one zoomOut; returning false leaves the event
    		  // unconsumed.
    		  if (zoomAllowed){
    			  	if (!zoomed){
    					  wb.zoomIn();
    					  zoomed=true;
    			  	}
    			  	else{
    				  wb.zoomOut();

    			  	zoomed=false;
    			  	}
    		  		
    		  }
    		  return false;
    	  }

    	  @Override
    	  public boolean onDoubleTapEvent(MotionEvent e) {
    	    return false;
    	  }

    	  @Override
    	  public boolean onSingleTapConfirmed(MotionEvent e) {
    	    return false;
    	  }    
    	  });

        // Feeds every touch to the detector so double taps are seen; what the detector returns
        // decides whether the touch counts as consumed.
        wb.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        
      // Never consumes a key, so the WebView's default key handling stays in place.
      wb.setOnKeyListener(new View.OnKeyListener()
      {

          public boolean onKey(View v, int keyCode, KeyEvent event)
          {
              return false;
          }

      });

          
        wb.setWebViewClient(new WebViewClient() {
        	
        	 @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		 // Any navigation by the page leaves the error page state; returning false lets
        		 // the WebView load the URL itself.
        		 actx.inErrorPage=false;
        		return false;
        	 }
         
        	@Override
        	public void onScaleChanged (WebView view, float oldScale, float newScale){
        		if (view != null) {
        		view.invalidate();
        		}
        	}
 
       	   @Override
    	   public void onPageFinished(WebView view, String url) {
               // Measured against beginTime from the first progress callback; for example, a start
               // at 10000 ms and a finish at 10850 ms add 850 to the total and log "850,url".
               long elapsedTime = SystemClock.elapsedRealtime();
            	 
             	actx=(app)getApplicationContext();
            	 // nRequests and totalResponseTime feed the average shown by showStatistics.
            	 actx.nRequests++;
            	 actx.totalResponseTime+=(elapsedTime-beginTime);
            	 zoomed=false;
            	 loadFinished=true;
            	 // Light blue marks a finished page, white a load in progress and red a failure.
            	 pb.setBackgroundColor(Color.rgb(176, 176, 255));		
            	 // set up the progress bar to zero for the next page load
            	 pb.setProgress(0);
            	 // Switch off spinner in top bar
        			BridgePal.this.setProgressBarIndeterminateVisibility(false);
         		
                   String msg=(elapsedTime-beginTime)+","+url;
                  
                   // The log write is posted to the handler rather than done inside the callback.
                   hm.post(new Runnable() {
                        public void run() {
                     	   writeToLog(msg);
                        }
                    });                    
             	 
             	 super.onPageFinished(view, url);
    	   }

    	   @Override
    	   public void onReceivedError (WebView view, int errorCode, String description, final String failingUrl){
    		   // On each error the orientation and progress are reset, the URL is recorded, a
    		   // message is built from the Wi-Fi state, and the bundled error page that asks for
    		   // that message is shown.
    		   BridgePal.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		   BridgePal.this.setProgressBarIndeterminateVisibility(false);
    		   pb.setBackgroundColor(Color.RED);
            	 // set up the progress bar to zero for the next page load
                pb.setProgress(0);
                
                failedUrl=failingUrl;

        	 // Before building the error message to display on the error.html page we check for network issues
        	 ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	 NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI );
        	 WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        	 WifiInfo w = wifiManager.getConnectionInfo();
        	 String ssid=w.getSSID();
        	 
        	 if (ssid==null){
        		 ssid="";
        	 }
        	 SupplicantState state=w.getSupplicantState();
        	 String msg=null;
        	 String title=null;
        	 
        	 // Three cases: Wi-Fi off; Wi-Fi connected, so the server side failed; or Wi-Fi on but
        	 // not connected, which reports the supplicant state.
        	 if (!wifiManager.isWifiEnabled()){
        		 title="Wireless is off";
        		 msg="Wi-Fi is not switched on. Please enable Wi-Fi on your phone, wait a few seconds, and then refresh the page";
        	 }
        	 // Wifi is enabled
        	 else if (info.isConnected()){
        			// Wireless switched on and connected
        			title="Connection Problem";
        			// Example: connected to Room1 with a timeout gives "Currently connected to
        			// 'Room1' wi-fi network but request to X PC timed out. Please try again.",
        			// where X is the current target name.
        			msg="Currently connected to '"+ssid + "' wi-fi network but ";
        			switch (errorCode){
        			case ERROR_CONNECT:
        				msg=msg + "could not communicate with " + getServerName() + " PC. Please try later.";
        				break;
        				
        			case ERROR_FILE_NOT_FOUND:
        				msg=msg +"requested page does not exist on "+getServerName()+ " PC. Please report.";
        				break;
        				
        			case ERROR_TIMEOUT:
        				msg=msg + "request to " + getServerName() + " PC timed out. Please try again.";
        				break;
        				
        			default:
        				msg=msg + "received error code  "+errorCode+" ("+description + ") from "+getServerName()+ " PC. Please retry.";
        			}
        	 }
        	 // Not connected to an 802.11 wireless network 
        	 else{
        		 title="Not connected to BridgePal Wi-Fi Network.";
        		 // Turns the low-level supplicant state into the readable detailed state used in
        		 // the message.
        		 NetworkInfo.DetailedState detailedState=WifiInfo.getDetailedStateOf(state);
        		 String currStatus="Current Wifi Status: "+ssid+" "+detailedState;
        		 msg="Not connected to BridgePal Wi-Fi Network. "+currStatus;
        	 }
        	 // Must be set before error.html loads, since that page reads it back through the
        	 // getError command.
        	 errorMessage=msg;
        	 wb.loadUrl("file:///android_asset/www/error.html");
             String title2=title;
              
             // Title and message are copied into effectively final locals so the posted runnables
             // can capture them.
             hm.post(new Runnable() {
                  public void run() {
               	   writeToLog(title2);
                  }
              });       
             String msg2=msg;
              
             hm.post(new Runnable() {
                  public void run() {
               	   writeToLog(msg2);
                  }
              });       
    	 }
    });        
       
   // Manually call the url if bundle=null
       	if (savedInstanceState==null){
       		// Only a fresh start loads a page by hand; after recreation the WebView was already
       		// restored from the bundle above. In a new activity lastUrl is still null here, so the
       		// root page is loaded.
       		String url=actx.getRootUrl()+"BridgePal.php";
       		
       		if (lastUrl==null){
       			wb.loadUrl(url);
       		}
       		else {
       			wb.loadUrl(lastUrl);	 
       		}
       	
       		setProgressBarIndeterminateVisibility(true);
       		
       		// The header is set through the handler, after onCreate has returned.
       		hm.post(new Runnable() {
                public void run() {
           			header.setText(actx.title);   
                }
            });
       	}
    }

    @Override
    protected void onDestroy() {
    	actx=(app)getApplicationContext();
    	writeToLog("OnDestroy called");
    	// The application log is closed after this activity's last entry.
    	closeLog();
    	
    	super.onDestroy();
    }

    /**
     * Yes kills the whole process, which also ends any thread the application object holds; No
     * just lets the dialog close.
     */
    void confirmExit(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Exit BridgePal");
	    builder.setMessage("Do you really want to quit BridgePal ?");
	    builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	    	   // Kill the process
	    	   android.os.Process.killProcess(android.os.Process.myPid());
	    	   finish();
	       }});
	    
	    builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	          return;
	       }});
	    
	    builder.show();
   }
  
    /**
     * Builds a fresh menu on each press so that prepareOptionsMenu sees the current flags; item
     * clicks go to onOptionsItemSelected, just as options-menu clicks would.
     */
    public void showPopup(View view) {
    		// Creating the instance of PopupMenu  
    		PopupMenu popup = new PopupMenu(this, view);  
    		MenuInflater inflater = popup.getMenuInflater();  
    		Menu menu=popup.getMenu();
    		inflater.inflate(R.menu.menus, menu);  
    		
    		// Set enabled state of popup menu options
    		prepareOptionsMenu(menu);
    		//registering popup with OnMenuItemClickListener  
    		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  public boolean onMenuItemClick(MenuItem item) {  return BridgePal.this.onOptionsItemSelected(item);
    			                                }  
    			                     });
    		popup.show();//showing popup menu  
    }
  
	/**
	 * urlIndex must be a valid index into targName; the same lookup is used for titles, device
	 * info and log upload.
	 */
	public String getServerName(){
		app appCtx=(app)getApplicationContext();
   		return appCtx.targName[appCtx.urlIndex];
	}

	// returns the name of the wireless network currently connected to (used in Show Device Info)
	public String getNetworkName(){
		// Returns an empty string when there is no SSID or when reading the Wi-Fi info throws.
		String s="";
		
		try{
			 ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	 NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI );
	    	 WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    	 WifiInfo w = wifiManager.getConnectionInfo();
	    	 String ssid=w.getSSID();
			
			if (ssid!=null){
				s=ssid;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return s;
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Swallow the search and call keys; back asks for confirmation before quitting
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) | (keyCode == KeyEvent.KEYCODE_CALL)) {
            handled = true;
        }
        
        else if (keyCode==KeyEvent.KEYCODE_BACK){
        	// Back asks before quitting instead of finishing the activity; other keys keep their
        	// default handling.
        	confirmExit();
        	handled = true;
        }
        
        else {
            handled =  super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    // Set the default tab title to reflect the currently selected Target
   public String getDefaultTitle(){    
    	// Side effect: the application title is overwritten with the target name, replacing any
    	// title the page has set.
    	actx=(app)getApplicationContext();
    	
    	actx.title=actx.targName[actx.urlIndex];
	       
	    	return actx.title;
    }
    
    public void doRequestIfOnErrorPage(){
    	// Reloads only when the WebView is showing the bundled error page, so a working page is
    	// left alone.
    	if (wb.getUrl().contains("error.html"))
    		doRequest();
    }

    /**
     * Loads the root page of the current target, updates the header and turns on the spinner,
     * which onPageFinished turns off.
     */
    public void doRequest(){
    	actx=(app)getApplicationContext();
    	
		String url=actx.getRootUrl()+"BridgePal.php";
		
		lastUrl=url;
		getWindow();
		
		// Set the tab title to reflect the currently selected Target
		String title=getDefaultTitle();
				    
	    hm.post(new Runnable() {
            public void run() {
		    header.setText(title); 
            }
        });
		
		if (lastUrl==null){
			wb.loadUrl(url);
			lastUrl=url;
		}
		else {
			wb.loadUrl(lastUrl);	
		}

		setProgressBarIndeterminateVisibility(true);
    }
       
    public void openLogFile(){
   	 	((app)getApplicationContext()).openLogFile();
    } 
    
    public void writeToLog(String s){	
    	((app)getApplicationContext()).writeToLog(s);
    }
    	
	   /**
	    * Scans only the top level of the parent of the files directory; for example, a .txt file
	    * modified eight days ago is about 691200000 ms old, over the limit, and is deleted.
	    */
	   public void purgeLogs(){
	    	String path=getFilesDir().getParent();
	    	File dir = new File(path);
	    	
	    	File[] files = dir.listFiles();
	    	
	    	for (int i=0; i<files.length;i++){
	    		File f=files[i];
	    		
	    		// Ignore directory entries
	    		if (!f.isDirectory()){
					if ((f.getAbsolutePath().endsWith(".txt"))  | (f.getAbsolutePath().endsWith(".stacktrace")))
	    			{
	    				// Is the file over 7 days old ? (604800000 milliseconds = 7 days)
	    				long diff=System.currentTimeMillis()-f.lastModified();
	    				if (diff > 604800000){
	    					try{
	    						f.delete();
	    					}
	    					catch (Exception e){
	    						e.printStackTrace();
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
	   
		/**
		 * The upload runs on its own thread because sendToServer does blocking network I/O.
		 */
		public void uploadAllLogs(Activity act){
	    	new LogUpload(act).start();
	    }
	   
		/**
		 * Reads the whole file and posts it with its name as a UTF-8 URL-encoded form; returns
		 * true only for HTTP 200, and false for any other status or any exception.
		 */
		private boolean sendToServer(File f){
			boolean success=false;
			
		    try {		    	
				FileInputStream fis = new FileInputStream(f);
				BufferedReader in = new BufferedReader(new InputStreamReader(fis));
	
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
				    // readLine strips line endings, so every line, including the last, ends with
				    // \r\n in the upload.
				    sb.append(line).append("\r\n");
				}
				
				in.close();
				
				// Log files and stack traces go to different upload pages
				String uploadPage="log_upload.php";
				String paramName="log";
				// The caller passes only .txt or .stacktrace files, so the else branch means a
				// stack trace sent to error_upload.php.
				if (f.getName().endsWith(".txt")){
					uploadPage="log_upload.php";
					paramName="log";
				}
				else{
					uploadPage="error_upload.php";
					paramName="stacktrace";
				}
				
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// The root URL is read at upload time, so logs go to whichever target is selected
				// at that moment.
				HttpPost httppost = new HttpPost(actx.getRootUrl()+uploadPage);

				// Add your data
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("filename",f.getName()));
				nvps.add(new BasicNameValuePair(paramName, sb.toString()));
						
				httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				
				StatusLine status=response.getStatusLine();
								
				if (status.getStatusCode()==200){
					success=true;    
				} 
				
			}catch (Exception e) {				
				e.printStackTrace();
			}
			
			return success;
		}
	    
		   /**
		    * Background thread that uploads every matching file, then reports the counts in a
		    * dialog on the main thread.
		    */
		   class LogUpload extends Thread{
				final Activity act;
				
				public LogUpload(Activity act){
			    	this.act=act;
				}
			 		
				public void run(){
					// Same directory and the same file filter as purgeLogs.
					String path=getFilesDir().getParent();
			    	File dir = new File(path);
			    	
			    	File[] files = dir.listFiles();
			    	int nFiles=0;
			    	int nFilesUploaded=0;
			    	
			    	for (int i=0; i<files.length;i++){
			    		File f=files[i];
			    		
			    		// Ignore directory entries
			    		if (!f.isDirectory()){
							if ((f.getAbsolutePath().endsWith(".txt"))  | (f.getAbsolutePath().endsWith(".stacktrace")))
			    			{
			    				nFiles++;
			    				
			    				// Files are sent one after another; a failure only leaves that
			    				// file out of the uploaded count, and the loop goes on.
			    				if (sendToServer(f)){
			    					nFilesUploaded++;
			    				}
			    			}
			    		}
			    	}
			    	
					final int nf=nFiles;
					final int nfu=nFilesUploaded;
		    	    // Dialogs have to be built on the main thread, so the result is posted; for
		    	    // example, 3 successes out of 4 files reads "3 of 4 log files uploaded
		    	    // successfully".
		    	    hm.post(new Runnable() {
		                public void run() {
		        		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		        		builder.setTitle("Log Upload Status");
		        		builder.setMessage(nfu+" of "+nf+" log files uploaded successfully");
		        		topact=act;
		        		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog,int which) {
					       }});
					        		
						// No dialog is shown if the activity is finishing by the time the upload
						// ends.
						if (!isFinishing())
							builder.show();

		        		}
		    	    });
			 		
			 	}
		   }
		   
		   /**
		    * Chrome client that tracks load progress, shows JavaScript dialogs as native dialogs
		    * and runs the prompt-based command channel from the page.
		    */
		   class myChromeClient extends WebChromeClient{
			   Window win=null;
			   
			   public myChromeClient(Window win){
				   super();
				   this.win=win;
			   }
	    
			   @Override
			   public void onProgressChanged(WebView view, int progress) {
			        actx=(app)getApplicationContext();
			    	
			        // A new page load has started
			        if (loadFinished & (progress <50)){
			       		 loadFinished=false;
			       		 pb.setBackgroundColor(Color.WHITE);
			       		beginTime=SystemClock.elapsedRealtime();
			       	 }		    
			    		pb.setProgress(progress*100);
			   }
	    
			   @Override
			   public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			    		AlertDialog.Builder alert = new AlertDialog.Builder(BridgePal.this);
			    		alert.setTitle("");
			    		alert.setMessage(message);
			    		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			result.confirm();
			    		}
			    		});

			    		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			result.cancel();
			    		}
			    		});
			        		
			    		// Shown through the handler, and only if the activity is not finishing.
			    		hm.post(new Runnable() {
							public void run() {
								if (!isFinishing())
									alert.show();
							}
			    	    });
			        
			   		return true;
			   }

			   /**
			    * Posted to the main thread, so the page's vibrate command gets a key-press haptic
			    * from the WebView.
			    */
			   public void vibrate(){
				   hm.post(new Runnable() {
						public void run() {
				   			wb.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);   
						}
				   });
			   }
			   
			   /**
			    * Returns true when the permission is held or the platform is older than
			    * JELLY_BEAN; otherwise it asks for the permission with request code 1 and returns
			    * false, so the caller has to try again after the user answers.
			    */
			   boolean checkFileSystemWritePermission(){
				
				 if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
				        if (ContextCompat.checkSelfPermission(BridgePal.this,
				                Manifest.permission.WRITE_EXTERNAL_STORAGE)
				                != PackageManager.PERMISSION_GRANTED) {

				                    // Request the permission
				                    ActivityCompat.requestPermissions(BridgePal.this,
				                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                            1
				                    );
	
				                    return false;
				        }
				 }
				 
				 return true;
			   }		   
			   
			   @Override
			   public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			      AlertDialog.Builder alert = new AlertDialog.Builder(BridgePal.this);
			      alert.setTitle(""); 
			      alert.setMessage(message);
			      alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			            // do nothing
			         }
			   });
			   alert.setCancelable(false);
			   result.confirm();
			   hm.post(new Runnable() {
					public void run() {
						if (!isFinishing())
							alert.show();
					}
			   });
			   return true;
			 }
			   
			   // dealInfo is board~deal[~readerMode]
			   void startBridgeDealer(String dealInfo){
				   // Example: "12~D~true" gives board "12", deal "D" and readerMode true; with
				   // only two fields readerMode stays false. The string needs at least two fields.
				   String[] s=dealInfo.split("~");
				   String board=s[0];
				   String deal=s[1];
				   boolean readerMode=false;
				   
				   if (s.length>2){
					   readerMode=s[2].equals("true");
				   }
				   
				    try{
					   Intent myIntent=new Intent();
				       // Starts an activity of another app by its explicit class name; if that
				       // fails, the user is told the app is missing. The result comes back in
				       // onActivityResult with request code 6.
				       myIntent.setClassName("uk.co.jgoacher.iDealer", "uk.co.jgoacher.iDealer.startDeal");
				       
				       myIntent.putExtra("board",board);              
				       myIntent.putExtra("deal",deal);              
				       myIntent.putExtra("readerMode",readerMode);              
				       startActivityForResult(myIntent, 6);
				    }catch (Exception e){
						displayAlert("","BridgeDealer app is not installed on this device");
						Log.i("BridgePal","Failed to start BridgeDealer");
						e.printStackTrace();
				    }
			   }
			   
			   /**
			    * Launches the solver app with request code 2; contract and declarer are added only
			    * when not null, and the result comes back in onActivityResult.
			    */
			   void startBridgeSolver(String deal,String operation, String contract, String declarer,boolean forceLand){
				   try{
					   Intent myIntent=new Intent();
				       myIntent.setClassName("uk.co.jgoacher.DDummy", "uk.co.jgoacher.DDummy.DDummy");
				       
				       myIntent.putExtra("hand",deal);              
				       myIntent.putExtra("command",operation);
				       
				       if (contract!=null)
				    	   myIntent.putExtra("contract",contract);  
	
					       if (declarer!=null)              
						       myIntent.putExtra("declarer",declarer);  
			       
			    	   myIntent.putExtra("forceLandscape",forceLand);

				       startActivityForResult(myIntent, 2);
				    }catch (Exception e){
				    	// Bridge solver could not be started
				    	Log.i("BridgePal","Failed to start Bridge Solver");
				    	e.printStackTrace();
				    }
			   }
			   
			   void analyseHand(String deal){
				   // Analysis passes forceLand false, as leadsTricks does, while playHand and
				   // autoPlay pass true.
				   startBridgeSolver(deal,"analyse",null,null,false);
			   }
			   	   
			   void playHand(String deal){
				   startBridgeSolver(deal,"play",null,null,true);
			   }

			   // Bridge solver must be installed with a version code above 42
			   boolean checkBridgeSolver(){
				   // versionCode stays -1 when the package is missing, which fails the test below.
				   boolean ret=false;
				   
				 int versionCode=-1;
						
					try {
						versionCode = getPackageManager().getPackageInfo("uk.co.jgoacher.DDummy", 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					if (versionCode>42)
						ret=true;
					
				return ret;	
			   }
			   
			   // Commands sent by the page through prompt(); the return value goes back to the page
			   @Override
			   public boolean onJsPrompt(WebView view, String url, String cmd, String param, JsPromptResult result) {
				  // The page calls prompt(command, parameter), and the string passed to confirm
				  // becomes prompt's return value: empty for commands that give no answer,
				  // "Function Not Supported" for unknown commands.
				  String ret="";
				  if (cmd.equals("vibrate")){
					  vibrate();
				  }
				  else if (cmd.equals("allowZoom")){
					  // Only the exact string "1" enables zoom; any other parameter disables it.
					  if (param.equals("1")){
						  allowZoom(1);
					  }
					  else{
						  allowZoom(0);
					  }
				  }
				  else if (cmd.equals("reportDeviceID")){
					  reportDeviceID(param);
				  }
				  else if (cmd.equals("setPortrait")){
					  setPortrait();
				  }
				  else if (cmd.equals("setLandscape")){
					  setLandscape();
				  }
				  else if (cmd.equals("setTitle")){
					  header.setText(param);
				  }
				  else if (cmd.equals("displayAlert")){
					  // param is title|message
					  String title="",msg="";
					  int index;
					  // Example: "Error|Server down" gives title "Error" and message "Server
					  // down"; "Error|" gives an empty message; text with no '|' becomes the
					  // message with an empty title.
					  index=param.indexOf('|');
					  if (index!=-1){
						  title=param.substring(0,index);
	
						  index++;
						  if (index<param.length()){
							  msg=param.substring(index);
						  }
					  }
					  else
						  msg=param;
					  
					  displayAlert(title,msg);
				  }
				  else if (cmd.equals("download")){
					  download();
				  }
				  else if (cmd.equals("refresh")){
					  refresh();
				  }
				  else if (cmd.equals("getFailedUrl")){
					  ret=getFailedUrl();
				  }
				  else if (cmd.equals("getError")){
					  // Asking for the message marks the app as showing the error page until the
					  // next navigation clears the flag in shouldOverrideUrlLoading.
					  actx.inErrorPage=true;
					  ret=errorMessage;
				  }
				  else if (cmd.equals("showSpinner")){
					  BridgePal.this.setProgressBarIndeterminateVisibility(true);
				  }
				  else if (cmd.equals("isBridgeSolverAvailable")){
					  if (checkBridgeSolver()){
						  ret="yes";
						  
					  }
					  else{
						  ret="no";
					  }
				  }
				  else if (cmd.equals("playHand")){
					  playHand(param);
				  }
				  else if (cmd.equals("analyse")){
					  analyseHand(param);
				  }
				  else if (cmd.equals("autoPlay")){
					  startBridgeSolver(param,"autoPlay",null,null,true);
				  }
				  else if (cmd.equals("leadsTricks")){
					  startBridgeSolver(param,"leadsTricks",null,null,false);
				  }
				  else if (cmd.equals("allTravellerLeadsTricks")){
					  // Accepted but ignored
				  }
				  else if (cmd.equals("BridgeDealer")){
					  // "Not Available" is returned only when the dealer app is missing; with the
					  // app present, an empty parameter does nothing and returns "".
					  if (checkBridgeDealer()){
						  if (!param.equals("")){
							  startBridgeDealer(param);
						  }
					  }
					  else{
						  ret="Not Available";
					  }
				  }
				  else if (cmd.equals("enableDirFN")){
					  // These flags decide which items prepareOptionsMenu shows.
					  actx.dirFNEnabled=true;
				  }
				  else if (cmd.equals("enableUsrAndDirFN")){
					  actx.playerFNEnabled=true;
					  actx.dirFNEnabled=true;
				  }
				  else {
					  ret="Function Not Supported";
				  }

	    		// Every command ends here, so the default browser prompt dialog never appears.
	    		result.confirm(ret);    
	    		return true;
			   }
			   
			   public void allowZoom(int flag){
				   if (flag !=0)
					   zoomAllowed=true;
				   else
					   zoomAllowed=false;
			   }
			   
			   public void reportDeviceID(String deviceID){
			   
			   }
	
			   /**
			    * Orientation changes are posted to the main thread.
			    */
			   public void setPortrait(){
					hm.post(new Runnable() {
						public void run() {
							isPortrait=true;
					    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
						}
					});
			   }
			   
			   public void setLandscape(){
					hm.post(new Runnable() {
						public void run() {
							isPortrait=false;
							// With the lock option off, a landscape request still keeps portrait,
							// but isPortrait records the request so turning the option on later
							// can apply it.
							if (actx.lockLandscape)
					    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );	
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
						}
					});
			   }
			   
			   public void setTitle(String title){
			    	actx=(app)getApplicationContext();
			    	// A null title changes nothing; otherwise the title is stored on the
			    	// application object, and the posted update also turns off the spinner.
			    	if (title!=null){
			    		actx.title=title;
			    	
			    		hm.post(new Runnable() {
							public void run() {
								if (!isFinishing()){
					    			header.setText(actx.title);
									// Turn off spinner switched on when page loaded
					    			BridgePal.this.setProgressBarIndeterminateVisibility(false);
								}
							}
			    		});
			    	}
			   }
	  
			   /**
			    * Hands the root URL plus "release/BridgePal.apk" to whichever app handles
			    * ACTION_VIEW for it.
			    */
			   public void download(){
				   hm.post(new Runnable() {
						public void run() {	
							String url=actx.getRootUrl();
							
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
							
							url=url+"release/BridgePal.apk";
							 Intent myIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
							 startActivity(myIntent);
						}
				   });
			   }

			   public void refresh(){
				   hm.post(new Runnable() {
						public void run() {		
							// Always loads the root page and leaves the header alone, unlike
							// doRequest.
							String url=actx.getRootUrl()+"BridgePal.php";
							if (!isFinishing())
		       					wb.loadUrl(url);
						}
				   });
			   }
			   public String getFailedUrl(){
				   return failedUrl;
			   }
		   }
	
	// Is the BridgeDealer app installed ?
	boolean checkBridgeDealer(){
		// Only checks that the package exists; any installed version counts, unlike the version
		// test for the solver.
		try {
			getPackageManager().getPackageInfo("uk.co.jgoacher.iDealer", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void displayAlert(String title, String msg){
    	// The builder is made on the calling thread and shown through the handler; "Continue"
    	// closes it, and back cannot.
    	final AlertDialog.Builder alert = new AlertDialog.Builder(BridgePal.this);
	      alert.setTitle(title); 
	      alert.setMessage(msg);
	      alert.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	         }
	      });
	      alert.setCancelable(false);
		  
    		hm.post(new Runnable() {
			public void run() {
				if (!isFinishing())
					alert.show();
			}
	    });
    }
    
    void startUDPThread(boolean quiet){
    	// quiet is passed to the new thread; the scan menu item starts it with false.
    	if (actx.udp==null){
        	actx.udp=new UDPBroadcastThread(BridgePal.this,quiet);
        	actx.udp.start();
    	}
    }
  
    void pauseUDPThread(){
    	// pauseUDPThread and resumeUDPThread do nothing when no thread has been started.
    	if (actx.udp!=null){
    		actx.udp.pause();
    	}
    }
  
    void resumeUDPThread(){
    	if (actx.udp!=null){
    		actx.udp.unPause();
    	}
    }

    @Override
	protected void onPause(){
    	writeToLog("onPause called");
    	// Old logs are purged on every pause as well as at creation.
    	purgeLogs();
		super.onPause();
		// The UDP thread is paused while the activity is in the background and resumed in
		// onResume.
		pauseUDPThread();
	}
	
    @Override
	protected void onResume(){
    	writeToLog("onResume called");
     
    	super.onResume();
		resumeUDPThread();
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
     	writeToLog("onStart called");
     }
	
	@Override
    protected void onStop() {
        super.onStop();
        writeToLog("onStop called");
  }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save state of webview
		wb.saveState(outState);

		writeToLog("onSaveInstanceState called");

		// These keys are read back in onCreate.
		outState.putInt("urlIndex", actx.urlIndex);
		outState.putString("bptitle", actx.title);
		outState.putString("failedUrl", failedUrl);
	}	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		writeToLog("onRestoreInstanceState called");
	}

    /**
     * Called by showPopup for each new menu; in dirFN mode the dirFN item replaces resetTable and
     * replaceFailedUnit, and the check marks mirror the saved options.
     */
    public boolean prepareOptionsMenu(Menu menu) {
		final MenuItem dirFN=menu.findItem(R.id.dirFN);
		final MenuItem resetTable=menu.findItem(R.id.resetTable);
		final MenuItem replaceFailedUnit=menu.findItem(R.id.replaceFailedUnit);
		final MenuItem playerFN=menu.findItem(R.id.playerFN);
		final MenuItem checked=menu.findItem(R.id.lockTravLandscape);

		final MenuItem homeApp=menu.findItem(R.id.homeApp);

		if (actx.dirFNEnabled){
			dirFN.setVisible(true);
			resetTable.setVisible(false);
			replaceFailedUnit.setVisible(false);
		}
		else{
			dirFN.setVisible(false);
			resetTable.setVisible(true);
			replaceFailedUnit.setVisible(true);
		}
		
		if (actx.playerFNEnabled){
			playerFN.setVisible(true);
		}
		else{
			playerFN.setVisible(false);
		}
	
		checked.setChecked(actx.lockLandscape);
		
		homeApp.setChecked(actx.homeApp);
		
		return true;
	}
    
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {   	
	 	actx=(app)getApplicationContext();
         // Handle item selection
    	 switch (item.getItemId())
    	    {
    	        case R.id.Refresh:
    	        {
    	        	doRequest();
    	        	break;
    	        }
    	        case R.id.about:
	        	{
	        		showAbout(this);
	        		break;
	        	}
    	        case R.id.changeConfigPassword:
    	        {
    	        	doConfigFunction(this, item);
    	        	break;
    	        }
   	        case R.id.deviceInfo:
   	        {
   	        	showDeviceInfo(this);
   	        	break;
   	        }
    	        case R.id.dirFN:
    	        {
    	        	// Each special screen is chosen by a screen_id query on the root page.
    	        	wb.loadUrl(actx.getRootUrl()+"BridgePal.php?screen_id=dirFN");
    	        	break;
    	        }
    	        case R.id.homeApp:
    	        {
    	        	doConfigFunction(this, item);
    	        	break;
    	        }
    	        case R.id.lockTravLandscape:
    	        {
    	        	// When the password equals this fixed literal, the option toggles without
    	        	// asking; any other password must be entered first.
    	        	if (actx.configPassword.equals("xxx"))
    	        		configFunction(item);
    	        	else
    	        		doConfigFunction(this, item);
    	        	break;
    	        }
    	        case R.id.playerFN:
    	        {
    	        	wb.loadUrl(actx.getRootUrl()+"BridgePal.php?screen_id=playerFN");
    	        	break;
    	        }
    	        case R.id.replaceFailedUnit:
    	        {
    	        	replaceFailedUnit(this);
    	        	break;
    	        }
    	        case R.id.resetTable:
    	        {
    	        	resetTable(this);
    	        	break;
    	        }
    	        case R.id.scanForBridgePal:
    	        {
    	        	// If a thread exists, it is paused, switched to non-quiet mode and resumed,
    	        	// with a toast; otherwise a new non-quiet thread is started.
    	        	UDPBroadcastThread t=actx.udp;
    	        	if (t!=null){
        	    		pauseUDPThread();
        	    		t.quiet=false;
        	        	Toast.makeText(actx.bpal,"Listening For BridgePal PC Address", Toast.LENGTH_LONG).show(); 
        	    		resumeUDPThread();
    	        	}
    	        	else{
    	        		startUDPThread(false);
    	        	}
    	        	break;
    	        }
    	        case R.id.selectServer:
    	        {
    	    		Intent mIntent = new Intent(this, TargetList.class);
    	    		// Request code 1 makes onActivityResult reload the page for the newly selected
    	    		// target.
    	    		startActivityForResult(mIntent, 1);
    	        	break;
    	        }
    	        case R.id.uploadLogs:
    	        {
    	        	uploadLogs(this);
    	        	break;
    	        }
    	        default:
    	        	break;
           }    	
        // Returns true for every item, unknown ones included.
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request codes 1, 2 and 6 match the target selection, solver and dealer launches.
      switch(requestCode) { 
        case 1:    // Request Code referred to the Select Server request 
            // Load the url selected by the user
        	doRequest();
            break;
        case 2:    // Request Code referred to the Bridge Solver request 
        	if (data!=null){
        		  String pname=data.getStringExtra("handDetails");
        		  // Escapes for a double-quoted JavaScript string inside a javascript: URL, with
        		  // backslashes first so that the ones added for quotes are not doubled; He said
        		  // "hi" becomes He said \"hi\". Line and paragraph separators are escaped because
        		  // they would end the string literal.
        		  pname=pname.replace("\\", "\\\\").replace("\"", "\\\"")
        				  .replace("\n", "\\n").replace("\r", "\\r")
        				  .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        		  String jscmd="javascript:processNewInfo(\""+ pname+"\");";
                  wb.loadUrl(jscmd);
        	}
        	break;
        case 6:    // Request code referred to the BridgeDealer (deal a hand) request 
        	
        	if (resultCode == RESULT_OK) { 
         	        if (data!=null){
        	        	// A missing DealResult reads as -2 and falls to the generic failure; 0 is
        	        	// success, -1 is passed through, and anything else reports 1.
        	        	int res=data.getIntExtra("DealResult",-2);
        	        	String board=data.getStringExtra("board");
 
        	        	if (res==0){
        	        		if (board==null){
        	        			wb.loadUrl("javascript:recordSuccessfulDeal();");
        	        		}
        	        		else{
        	        			// Escape the board for the single quoted javascript string
        	        			String safeBoard=board.replace("\\", "\\\\").replace("'", "\\'");
        	        			wb.loadUrl("javascript:loadHandFromBridgeDealer('"+safeBoard+"');");
        	        		}
        	        	}
        	        		
        	        	else if (res==-1){
        	        		wb.loadUrl("javascript:reportDealFailed(-1);");
        	        	}
        	        	else{
        	        		wb.loadUrl("javascript:reportDealFailed(1);");
        	    		}
        	        }
           	}
            break;
        default: 
          break;
      } 
    }

	public void showStatistics(Activity act, MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Response Time Statistics");

		actx=(app)getApplicationContext();
		if (actx.nRequests!=0){
			DecimalFormat df=new DecimalFormat("##0.0");
			// Total milliseconds divided by nRequests*1000 gives seconds; for example, 12 requests
			// totalling 18000 ms give 1.5. With no requests, no message is set.
			String average=df.format((double)actx.totalResponseTime/(actx.nRequests*1000.0));
		
			builder.setMessage(actx.nRequests+" "+beginTime+" "+average +" secs");
		}
		
		EditText cp=new EditText(act);
		builder.setView(cp);
		
		// topact records the activity the dialog belongs to, as the other dialog methods do.
		this.topact=act;
		
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	       }});
	    
	    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	          return;
	       }});
	    
		if (!isFinishing())
			builder.show();    
	}

	public void showDeviceInfo(final Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		
		app appCtx=(app)getApplicationContext();
		
		// Fills the inflated layout with the installation id, the current target name and the
		// Wi-Fi network name.
		LinearLayout dialogView = (LinearLayout)LinearLayout.inflate(this, R.layout.deviceinfo, null);
		builder.setView(dialogView);
		builder.setTitle("Device Info");
		
		TextView deviceID=(TextView)dialogView.findViewById(R.id.deviceID);
		deviceID.setText(Installation.id(getApplicationContext()));
		
		TextView serverName=(TextView)dialogView.findViewById(R.id.serverName);
		serverName.setText(appCtx.targName[appCtx.urlIndex]);
		
		TextView networkName=(TextView)dialogView.findViewById(R.id.networkName);
		networkName.setText(getNetworkName());
		
		this.topact=act;
	
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	       }});
	    
		if (!isFinishing())
			builder.show();
	}

	public void showAbout(Activity act) {
		app appCtx=(app)getApplicationContext();
		
		 String versionName="";
			
			try {
				// The version name stays empty if the package info cannot be read.
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			} 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setInverseBackgroundForced(true);
		builder.setTitle("About BridgePal");

		builder.setMessage("BridgePal is an advanced wireless networked scoring system enabling the use of "
				+ "low cost smartphones for entering contracts and scores. It is designed and developed by:"+"\n\n"+
				"Alex Sample\nJordan Sample"+"\n\nCurrent Version: "+versionName);
		
		this.topact=act;
	
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	       }});
	    
		if (!isFinishing())
			builder.show();
	}
	
	void configFunction(MenuItem item){
        // Toggles the option named by the item, updates its check mark and saves the options;
        // callers decide whether a password is needed first.
        if (item.getItemId() == R.id.lockTravLandscape)
        {
        	if (item.isChecked()){
        		actx.lockLandscape=false;
        		item.setChecked(false);
            	actx.writeOptions();
        	}
        	else{
        		actx.lockLandscape=true;
        		item.setChecked(true);
            	actx.writeOptions();
        	}
        	// Applies the page's last landscape request again under the new lock setting.
        	if (!isPortrait)
        		wbc.setLandscape();	
        }
        else if (item.getItemId() == R.id.homeApp){
        	if (item.isChecked()){
        		actx.homeApp=false;
        		item.setChecked(false);
               // Switches the alias component's enabled state; DONT_KILL_APP keeps this process
               // running through the change.
               getPackageManager().setComponentEnabledSetting(
                       new ComponentName("org.android.BridgePal", "org.android.BridgePal.BridgePal_alias"),
                       PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            	
               actx.writeOptions();

        	}
        	else{
        		actx.homeApp=true;
        		item.setChecked(true);
               getPackageManager().setComponentEnabledSetting(
                       new ComponentName("org.android.BridgePal", "org.android.BridgePal.BridgePal_alias"),
                       PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            	
               actx.writeOptions();

               // After the alias is enabled, the home screen is started as a new task from the
               // application context.
               Intent startMain = new Intent(Intent.ACTION_MAIN);
               startMain.addCategory(Intent.CATEGORY_HOME);
               startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               actx.startActivity(startMain);
        	}
        }
	}
	
	// Asks for the config password, or for the current and new passwords when changing it
	public void doConfigFunction(final Activity act, final MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		
		LinearLayout l=new LinearLayout(act);
		l.setOrientation(LinearLayout.VERTICAL);
		
		final TextView tv=new TextView(act);
		tv.setText("Enter New Password:");
		l.addView (tv);
		
		// A view has layout params only after addView, so this has to follow it; the same params
		// object is reused for the labels added below.
		ViewGroup.LayoutParams params = tv.getLayoutParams();
		params.width=ViewGroup.LayoutParams.MATCH_PARENT;
		params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		tv.setLayoutParams(params);
		
		final EditText cp=new EditText(act);
		// The visible-password variation shows the typed characters.
		cp.setInputType( InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );	
		
		l.addView (cp);
		ViewGroup.LayoutParams cpParams = cp.getLayoutParams();		
		cpParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
		cpParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		
		final EditText cpp=new EditText(act);
		cpp.setInputType( InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );	

		final EditText cppp=new EditText(act);
		cppp.setInputType( InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );	

		// Plain password mode shows one field; change mode also adds the new and repeat fields,
		// which otherwise stay detached.
		if (item.getItemId() != R.id.changeConfigPassword){
			tv.setText("Enter Password");
		}
		else{
			tv.setText("Enter Current Password");
			final TextView tv1=new TextView(act);
			tv1.setText("Enter New Password:");
			l.addView (tv1);
			tv1.setLayoutParams(params);

			l.addView (cpp);
			ViewGroup.LayoutParams cppParams = cpp.getLayoutParams();
			cppParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
			cppParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
			cpp.setLayoutParams(cppParams);
			
			final TextView tv2=new TextView(act);
			tv2.setText("Repeat New Password:");
			l.addView (tv2);
			tv2.setLayoutParams(params);

			l.addView (cppp);
			cppp.setLayoutParams(cppParams);
		}

		if (item.getItemId() != R.id.changeConfigPassword)
			builder.setTitle("Password Required");
		else
			builder.setTitle("Change Password");
		
		builder.setView(l);
		
		this.topact=act;
	
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	        	actx=(app)getApplicationContext();
	    			// The first field must equal configPassword; only then is the new password
	    			// saved, when both new fields match, or the protected option toggled. A
	    			// mismatch or a wrong password shows an error dialog over topact.
	    			if (cp.getText().toString().equals(actx.configPassword)){
	    				if (item.getItemId() == R.id.changeConfigPassword){
	    					String newPassword=cpp.getText().toString();
	    					if (newPassword.equals(cppp.getText().toString())){
	    						actx.configPassword=newPassword;
	    				       	actx.writeOptions();	
	    					}
	    					else{
	    						if (!isFinishing())
	    			    			new AlertDialog.Builder(topact)
	    			    			.setTitle("")
	    			    			.setMessage("Passwords don't match")
	    			    			.setNeutralButton("Close", null).show();
	    					}
	    				}
	    				else{
	    					configFunction(item);	
	    				}
	    			}
	    			else {
						if (!isFinishing())
	    	    			new AlertDialog.Builder(topact)
	    	    			.setTitle("")
	    	    			.setMessage("Wrong Password")
	    	    			.setNeutralButton("Close", null).show();
	    			}
	       		}
	       });
	    
	    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	          return;
	       }});
	    
		if (!isFinishing())
			builder.show();    
	}
	
	public void replaceFailedUnit(Activity act) {
    	actx=(app)getApplicationContext();
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Replace Failed Unit ?");
		builder.setMessage("Do you want to take over the active session of a failed BridgePal unit ?");
		topact=act;
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	        	actx=(app)getApplicationContext();
	        	
	    		// Confirming loads the root page with the replaceUnit screen id; Cancel changes
	    		// nothing.
	    		String url=actx.getRootUrl()+"BridgePal.php?screen_id=replaceUnit";
	    		wb.loadUrl(url);
	     	}});
	    
	    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog,int which) {
	          return;
	       }});
	    
	    if (!isFinishing())
	    	builder.show();
	}
	
	void closeLog(){
    	((app)getApplicationContext()).closeLog();
	}
	
	 void updateApp(Activity act){
		 	actx=(app)getApplicationContext();

			try {
				// Loads the server's update page with the installed version code; for example,
				// versionCode 57 gives the root plus "release/app2.php?versionCode=57". Any
				// exception is printed and ignored.
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			
				getWindow();
			
			    header.setText(actx.targName[actx.urlIndex]); 
				String url=actx.getRootUrl()+"release/app2.php?versionCode="+versionCode;
			
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			
				wb.loadUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			} 
	 }
	 
	 public void resetTable(Activity act) {
	    	actx=(app)getApplicationContext();
	    	
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle("Reset Table ?");
			builder.setMessage("This will release the table and reset it to Round 1");
			topact=act;
			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog,int which) {
		        	actx=(app)getApplicationContext();
		        	
		    		// Same confirm-then-load pattern as replaceFailedUnit, using the resettable
		    		// screen id.
		    		String url=actx.getRootUrl()+"BridgePal.php?screen_id=resettable";
		    		wb.loadUrl(url);
		     	}});
		    
		    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog,int which) {
		          return;
		       }});
		    
		    if (!isFinishing())
		    	builder.show();
	}
	   
	public void uploadLogs(Activity act) {
	    	actx=(app)getApplicationContext();
			// The message names the current target because sendToServer posts to the root URL; on
			// Ok the log is closed before the upload thread starts.
			String targ=actx.targName[actx.urlIndex];
	    	    	
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle("Upload Logs");
			builder.setMessage("Logs will be uploaded to " +targ);
			topact=act;
			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					actx=(app)getApplicationContext();
					closeLog();
					uploadAllLogs(BridgePal.this);
				}});
			builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
			          return;
			}});
		    
		    if (!isFinishing())
		    	builder.show();
	}

	 @Override
	 public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			// The remaining gesture callbacks do nothing and return false where a value is needed,
			// so only the double-tap listener reacts to gestures.
			return false;
		}

	 @Override
	 public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}
}
