package org.android.BridgePal;

import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/** 
 * Represents a listener for UDP packets sent over the network using broadcast
   or a multicast address.
 * 
 */
public class UDPBroadcastThread extends Thread {
	static String UDP_BROADCAST = "UDPBroadcast";
	volatile MulticastSocket socket;

	/**
	 * Whether or not the socket should continue to listen
	 */
	public Boolean shouldRestartSocketListen = true;

	/**
	 * Defines the timeout for the socket receive() method. This ensured that
	 * the application will have to open a new socket for every 20s interval in
	 * order to protect against the case when the receive method blocks
	 * indefinitely.
	 */
	final int timeout = 20 * 1000; // interval for opening a new socket(20s)
	app actx;
	volatile boolean quiet = false;		// Manual Suppressing of Raising Toasts
	volatile boolean paused = false;	// True if in the paused state
	Toast toast;
	
	public UDPBroadcastThread(BridgePal bpal, boolean quiet) {
		this.actx = (app) bpal.getApplicationContext();
		this.quiet = quiet;
		Log.i("BridgePal-UDP", "Listening for UDP Broadcasts");
	}

	private synchronized void createSocket(InetAddress ipAddress, Integer port)
			throws Exception {
		if (paused) {
			throw new IOException();
		}
		// Join the Multicast Group
		//
		if (socket == null || socket.isClosed()) {
			InetAddress group = InetAddress.getByName("239.255.146.32");
			socket = new MulticastSocket(port);
			socket.joinGroup(group);
		}
		socket.setSoTimeout(timeout);
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	private synchronized void checkPause() {
		if (paused) {
			interrupted();
			Log.i("BridgePal-UDP", "Pause listening for UDP broadcasts");
			while (paused) {
				try {
					wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("BridgePal-UDP", "Resume listening for UDP broadcasts");
		}
	}
	
	public synchronized void pause() {
		paused = true;
		this.interrupt();
		this.closeSocket();
	}
	
	public synchronized void unPause() {
		paused = false;
		this.notify();
	}
	
	/**
	 * Overidden run method from Runnable
	 */
	public void run() {
		// Post Toast
		if (!quiet) {
			actx.udphm.post(new Runnable() {
				public void run() {
					toast = Toast.makeText(actx.bpal, "Listening for BridgePal PC Address", Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
		WifiManager.MulticastLock lock = null;
		while (shouldRestartSocketListen) {
			checkPause();
			/**
			 * Try to open a datagram socket and receive a packet.
			 * 
			 * If there is something wrong with the network and
			 * WifiManager.MulticastLock.acquire() throws an exception, capture
			 * the exception and and keep trying to re-establish the connection.
			 * If we don't catch the exception the application will terminate.
			 */
			try {
				WifiManager wifi = (WifiManager) actx.getSystemService(android.content.Context.WIFI_SERVICE);
				lock = wifi.createMulticastLock("multicastLock");
				lock.setReferenceCounted(false);
				lock.acquire();
			
				listenAndWait(null, 11111);

				lock.release();
			} catch (Exception e) {
				if (lock != null) {
					lock.release();
					lock = null;
				}
				Log.i("BridgePal-UDP", "Unable to listen for multicast messages, cause of error: "
						+ e.getMessage());
				try {
					// 20 seconds
					Thread.sleep(timeout);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (lock != null) {
			lock.release();
		}
		Log.i("BridgePal-UDP", "Stopped listening for UDP Broadcasts");
	}

	private void listenAndWait(InetAddress ipAddress, Integer port)
			throws Exception {
		byte[] incomingData = new byte[15000];
		createSocket(ipAddress, port); // Create a new socket if required
		try {
			DatagramPacket incomingPacket = new DatagramPacket(incomingData,
					incomingData.length);
			Log.i("BridgePal-UDP", "Waiting for UDP broadcast or multicast message");
			
			socket.receive(incomingPacket);

			final String senderAddress = incomingPacket.getAddress().getHostAddress();
			String message = new String(incomingPacket.getData()).trim();
			Log.i("BridgePal-UDP", "Got UDP broadcast or multicast message from " + senderAddress
					+ ", message: " + message);
			
			// Check If Broadcast Message from BridgePal server
			// If So, Autoconfigure it
			// Format "BridgePal" or "BridgePal:1357"
			//
			if (message.contains("BridgePal")) {
				int x = message.indexOf(":");
				if (x != -1) 
					actx.pcPort = message.substring(x+1);
				boolean req = TargetListFile.setBaseUrl(senderAddress  + ":" + actx.pcPort, actx);
				// Post Toast
				if (!quiet) {
					quiet = true;
					actx.udphm.post(new Runnable() { 
						public void run() {
							if (toast != null)
								toast.cancel();
							Toast.makeText(actx.bpal, "BridgePal PC detected at address " + senderAddress, Toast.LENGTH_LONG).show();
						}
					});
				}
				// Autoconfigure BPal Server Address
				//
				if (req) {
					actx.udphm.post(new Runnable() {
						public void run() {
							Log.i("BridgePal-UDP", "Connecting to Autoconfigured Server Address");
							actx.bpal.doRequest();
						}
					});
				}
			}
		} catch (Exception e) {
			if (e instanceof SocketTimeoutException) {
				// Post Toast
				if (!quiet) {
					quiet = true;
					actx.udphm.post(new Runnable() {
						public void run() {
							Toast.makeText(actx.bpal, "BridgePal PC Address Not Detected\n(Has bridgepalBroadcast.exe been started on the PC ?)", Toast.LENGTH_LONG).show();
						}
					});
				}
				
				Log.i("BridgePal-UDP", "No PC Broadcast Message Received");
			}
		}
		closeSocket();
	}
}
