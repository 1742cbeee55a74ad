/*
 * Receives broadcasts and writes a one-line Wi-Fi status to the application log: disabled,
 * connected with the SSID, or the detailed supplicant state. When connected, it also posts work to
 * the main screen's handler that reissues the request once if an error page is showing.
 */
package org.android.BridgePal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class LogWirelessState extends BroadcastReceiver {

	@Override
	public void onReceive(final Context ctx, Intent intent) {
		try {
			final NetworkInfo wifiNetworkInfo = ((ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wm.getConnectionInfo();
			String ssid = wifiInfo.getSSID();
			// A null SSID becomes empty so the message never contains "null".
			if(ssid == null) ssid = "";
			SupplicantState supplicantState = wifiInfo.getSupplicantState();
			String msg = "";
			if(!wm.isWifiEnabled()) {
				msg = "**** Wireless is disabled";
			} else {
				if(wifiNetworkInfo.isConnected()) {
					msg = "**** Currently connected to '" + ssid;
					final app actx = (app)ctx.getApplicationContext();
					final BridgePal bpal = actx.bpal;
					
					if(bpal != null && bpal.hm != null) {
							bpal.hm.post(new Runnable() {
							public void run() {
								// Clearing firstTime before the request means later connectivity
								// broadcasts do not repeat it until firstTime is set again.
								if(actx.inErrorPage & bpal.firstTime) {
									bpal.firstTime = false;
									bpal.doRequestIfOnErrorPage();
								}
							}
						});
					}
				} else {
					msg = "**** Current Wifi Status: " + ssid + " " + WifiInfo.getDetailedStateOf(supplicantState);
				}
			}			
			app actx = (app)ctx.getApplicationContext();
			actx.writeToLog(msg);
		} catch (Exception e) {
			// Any failure is only printed, so the receiver always returns normally.
			e.printStackTrace();
		}
	}
}
