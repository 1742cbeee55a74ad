/*
 * Screen that adds a server name and address to the shared target list held in the application
 * object, or replaces the address of an entry whose name already exists. The entered address must
 * be four dotted numbers, each 0 to 255, with an optional port; without a port the application's
 * pcPort is appended. Both paths rewrite the stored list through TargetListFile and finish with
 * RESULT_OK, while cancel finishes with RESULT_CANCELED.
 */
package org.android.BridgePal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditServerDetails extends Activity {

	Button addButton;
	Button cancelButton;
	app actx;
	EditText name;
	EditText ip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addserver);
		addButton = (Button)findViewById(R.id.addButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		name = (EditText)findViewById(R.id.name);
		ip = (EditText)findViewById(R.id.address);
		
		actx = (app)getApplicationContext();
		
		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(name.getText().toString().trim().equals("")) {
					simpleAlert("Add Server", "Name must not be blank");
					return;
				}

				// validate the ip address and port
				
				String tempIp = ip.getText().toString();
				int tnum;
				int scan;

				try {
					int found = -1;
					for(scan = 0; scan < 4; scan++){
						found = tempIp.indexOf(".");
						if(scan == 3) {
							found = tempIp.indexOf(":");
						}
						if(found != -1) {
							int part = new Integer(tempIp.substring(0, found)).intValue();
							tempIp = tempIp.substring(found + 1);
							if(part < 0 | part > 255)
								throw new Exception();
						} else {
							// no separator left, so the remainder must be the last part
							int part = new Integer(tempIp).intValue();
							// Running out of dots before the fourth part, as in "10.0.1", fails
							// here.
							if(part < 0 | part > 255 | scan < 3)
								throw new Exception();
						}
					}
					
					// is there a port number?
					
					if(found != -1) {
						tnum = new Integer(tempIp).intValue();
					} else {
						ip.setText(ip.getText() + ":" + actx.pcPort);
					}
				} catch (Exception e) {
					simpleAlert("Add Server", "Invalid ip address");
					return;
				}
				
				for(scan = 0; scan < actx.targName.length; scan++) {
					if(actx.targName[scan].equals(name.getText().toString())) {
						actx.baseUrl[scan] = "http://" + ip.getText().toString() + "/";
						
						try {
							TargetListFile.writeTargetListFile(actx);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						setResult(Activity.RESULT_OK, null);
						finish();
						return;
					}
				}
				
				// name not found: append a new server entry
				
				String[] nsn = new String[actx.targName.length + 1];
				String[] nbu = new String[actx.targName.length + 1];
				
				for(scan = 0; scan < actx.targName.length; scan++) {
					nsn[scan] = actx.targName[scan];
					nbu[scan] = actx.baseUrl[scan];
				}
				
				nsn[actx.targName.length] = name.getText().toString();
				nbu[actx.targName.length] = "http://" + ip.getText().toString() + "/";
				actx.targName = nsn;
				actx.baseUrl = nbu;
				
				try {
					TargetListFile.writeTargetListFile(actx);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				setResult(Activity.RESULT_OK, null);
				finish();
			}
			
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
			
		});
	}
	
	private void simpleAlert(String shortMessage, String longMessage) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(shortMessage);
		alertbox.setMessage(longMessage);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertbox.show();
	}
}
