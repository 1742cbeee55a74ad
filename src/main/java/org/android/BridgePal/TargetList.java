/*
 * Lists the stored servers under an extra "<Add New Server>" row at the top, so row n shows array
 * entry n-1. Tapping a server makes it the current URL through TargetListFile.updateUrlIndex and
 * finishes with RESULT_OK; tapping the top row opens EditServerDetails, and a long press asks to
 * delete the entry. The activity keeps its own copy of the name and URL arrays, reloads it after
 * each add or delete, and redraws with invalidateViews, because the adapter ignores data-set
 * observers.
 */
package org.android.BridgePal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class TargetList extends Activity {

	ListAdapter myAdapter;
	ListView targetNames;
	app actx;
	/**
	 * These are parallel arrays: targName[i] and baseUrl[i] describe the same server, and both
	 * come from getServers.
	 */
	String[] targName = null;
	String[] baseUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.targetlist);
		
		actx = (app)getApplicationContext();

		getCopyOfServerList();
		targetNames = (ListView) findViewById(R.id.targetListItems);
		
		myAdapter = new ListAdapter() {

			public boolean areAllItemsEnabled() {
				return true;
			}

			public boolean isEnabled(int arg0) {
				return true;
			}

			public void registerDataSetObserver(DataSetObserver observer) {
			}

			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			public int getCount() {
				// The extra count is the add row, so even with no servers the list still has that
				// row, which is why isEmpty always reports false.
				return 1 + targName.length;
			}

			public Object getItem(int position) {
				return targName[position];
			}

			// The id equals the position, so the click handlers treat id 0 as the add row and id -
			// 1 as the array index.
			public long getItemId(int position) {
				return position;
			}

			public boolean hasStableIds() {
				return true;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(TargetList.this);
				if(position == 0) {
					tv.setText("<Add New Server>");
					tv.setTextColor(Color.BLUE);
				} else {
					tv.setText(targName[position - 1] + " (" + baseUrl[position - 1].replace("http://", "").replace("/", "") + ")");
					tv.setTextColor(Color.BLACK);
				}
				tv.setBackgroundColor(Color.WHITE);
				tv.setTextSize(18);
				return tv;
			}

			public int getItemViewType(int position) {
				return 0;
			}

			public int getViewTypeCount() {
				return 1;
			}

			public boolean isEmpty() {
				return false;
			}
		};

		targetNames.setAdapter(myAdapter);

		targetNames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adp, View view, int position, final long id) {
				if(id == 0) {
					addServer();
				} else if(id != AdapterView.INVALID_ROW_ID) {
					TargetListFile.updateUrlIndex((int)(id - 1), actx);
					setResult(Activity.RESULT_OK, null);
					finish();
				} else {
					setResult(Activity.RESULT_CANCELED, null);
					finish();
				}
			}
		});

		targetNames.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
				if(id == 0) {
					// no delete for add new server button
					;
				} else if(id == AdapterView.INVALID_ROW_ID) {
					// no delete for cancel button
					;
				} else if(targName.length < 2) {
					// Refusing to delete when fewer than two entries remain keeps at least one
					// server in the list.
					simpleAlert("Delete Server", "Add A New Server Before Deleting The Last One");
				} else {
					doDelete(id - 1);
				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}

		});
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is reloaded whatever the result code, since EditServerDetails may have written
		// a new list.
		getCopyOfServerList();
		targetNames.invalidateViews();
	}
	
	private void getCopyOfServerList() {
		String[][] retval = TargetListFile.getServers(actx);
		targName = retval[0];
		baseUrl = retval[1]; 
	}
	
	private void doDelete(final long idx) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Delete Server Name");
		alertbox.setMessage("Do you really want to delete " + targName[(int)idx] + " ?");
		alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				TargetListFile.deleteEntry(idx, actx);
				getCopyOfServerList();
				targetNames.invalidateViews();
			}
		});
		alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertbox.show();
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
	
	private void addServer() {
		Intent intent = new Intent(this, EditServerDetails.class);
        startActivityForResult(intent, 1);
	}
}
