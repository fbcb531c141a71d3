/*
 * Lets the user submit a status text with a chosen category to a remote CGI script and, if the
 * checkbox is ticked, also save it to a local favourites database. The submit listener first
 * validates the input on the UI thread and shows a progress dialog. It then runs the network
 * request and database write on a background thread, which builds the shared statusMessage field.
 * When that thread ends it posts an empty message to a Handler made on the UI thread. The Handler
 * dismisses the progress dialog and shows statusMessage in an alert whose OK button closes the
 * activity.
 */
package phrases.statuts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

public class SendStatus extends Activity {

	Handler handler;
	ProgressDialog pdialog;

	/**
	 * saveResult and statusMessage are written by the worker thread and read by the handler, which
	 * only runs after sendEmptyMessage, so the alert sees the finished text.
	 */
	String saveResult, statusMessage = "", status;
	/**
	 * Position of the selected spinner item, 0 by default; the submit check treats any value below
	 * 1 as no category chosen.
	 */
	private int catpos;
	private String table;
	CheckBox chkfvr;
	private static final String DB_MY = "mystatuses";
	private static final String TABLE_MY = "mystatuses";

	static final String KEY_ANS = "answer";
	static final String KEY_RESULT = "result";
	static final String KEY_STATUS = "status";

	private static final String URL = "http://statuses.example/cgi-bin/apps/sendstatus.cgi";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendst);

		chkfvr = findViewById(R.id.chkfvr);

		// Get the locale reference
	    String lang = Locale.getDefault().getLanguage();   		
	    
	    // Table name sent to the server, picked from the device language: "de" gives statuses_de,
	    // while a language not listed, such as "ru", falls through to plain "statuses".
	    if ("en".equals(lang)) {
			table = "statuses_eng";
		} else if ("es".equals(lang)) {
			table = "statuses_es";
		} else if ("de".equals(lang)) {
			table = "statuses_de";
		} else if ("fr".equals(lang)) {
			table = "statuses_fr";
		} else if ("it".equals(lang)) {
			table = "statuses_it"; 
		} else if ("pt".equals(lang)) {
			table = "statuses_pt"; 
		} else table = "statuses";
				
		// результат выбора спинера
		Spinner catspin = findViewById(R.id.catspin);
		// адаптер
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.sendMenu, android.R.layout.simple_spinner_item);
		// Указываем layout для отображения списка
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Указываем адаптер
		catspin.setAdapter(adapter);
		// Выделяем Item
		catspin.setSelection(catpos);
		// слушатель выбора
		catspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,
					int pos, long id) {
				// Only records the position; the check against 1 happens when the button is
				// pressed.
				catpos = pos;
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// back button
		Button backButton = findViewById(R.id.backlist);
		
		EditText etStatus = findViewById(R.id.statusSend);
		etStatus.setText(status);
		Button notifySubmitButton = findViewById(R.id.myButton);
		// required for hiding virtual keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
		imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
		notifySubmitButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				
				// required for hiding virtual keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
				imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
				
				// This local copy shadows the status field and is what the worker thread sends.
				// Position 0 gets the sendstatus4 toast and a one-character text such as "a" gets
				// the mystatus5 toast; only input passing both checks starts a request.
				final String status = etStatus.getText().toString();
				
				// check kat_pos
				if (catpos < 1)
					Toast.makeText(v.getContext(), R.string.sendstatus4, Toast.LENGTH_SHORT).show();
				// check status
				else if (status.length() < 2)
					Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
				else { 
					// progress dialog
					pdialog = ProgressDialog.show(v.getContext(), "", getString(R.string.making));
					
					// Created inside the click listener, which runs on the UI thread, so
					// handleMessage also runs there and may touch dialogs.
					handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
						  // Any exception while dismissing is swallowed, so the result alert is
						  // still built and shown.
						  try {
							  pdialog.dismiss();
							  pdialog = null;
						  } catch (Exception e){}
							AlertDialog.Builder added_bld = new AlertDialog.Builder(v.getContext());
							added_bld
							.setMessage(statusMessage)
							.setCancelable(true)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											// Pressing OK closes both the alert and the activity.
											SendStatus.this.finish();
										}
									});
							AlertDialog alert = added_bld.create();
							alert.setTitle(R.string.mystatus2);
							alert.show(); 
						}
					};

					// Network and database work run here, off the UI thread.
					new Thread() {
						public void run() {
							try {

								// Cleared first so text from an earlier submit is not kept. A null
								// saveResult means success and yields "<sendstatus>:
								// <sendstatus3>\n"; otherwise the returned error text follows the
								// colon.
								statusMessage = "";
								// send the status to the remote server
								saveResult = SaveStatus(table, catpos, status);
								// результат запроса
								if (saveResult == null) statusMessage = getString(R.string.sendstatus) + ": " + getString(R.string.sendstatus3) + "\n";
								else statusMessage = getString(R.string.sendstatus) + ": " + saveResult + "\n";
								
								// add to My
								if (chkfvr.isChecked()) {
									// The favourite is stored whatever the server answered, and
									// its note is appended after the send line.
									addFVR(DB_MY, TABLE_MY, status); 
									statusMessage += getString(R.string.fvr) + ": " + getString(R.string.send_fvr);
								}
								
							} catch (Exception e) {
								// An exception skips the rest of the block, but the message below
								// is still sent, so the progress dialog is always dismissed.
								Log.e("tag", "" + e.getMessage());
							} 
							handler.sendEmptyMessage(0);
						}
					}.start();
				}
			}
		});
		
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				showActivity(Main.class);
				finish();
			}
		});
	}
	
	/**
	 * Starts the given activity class with an explicit intent; the back button calls finish()
	 * right after.
	 */
	private void showActivity(@SuppressWarnings("rawtypes") Class activity) {
		Intent intent = new Intent(this, activity);
		startActivity(intent);
	}
	
	/**
	 * Posts table, catpos and status as form fields and reads the "result" value of the first
	 * "answer" element in the XML reply. It returns null for "OK", the send_error string for any
	 * other result, and send_noinet when isOnline() is false, storing the same value in
	 * saveResult.
	 */
	private String SaveStatus(String table, int cat, String status) {
 		// check if you are connected or not
        if(isOnline()){

 			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("table", table));
			params.add(new BasicNameValuePair("cat", Integer.toString(catpos)));
			params.add(new BasicNameValuePair("status", status));
			XMLParserPost parser = new XMLParserPost();
			String xml = parser.getXmlFromUrlPost(URL, params);
			Element answer = (Element) parser.getDomElement(xml).getElementsByTagName(KEY_ANS).item(0);

			String result = parser.getValue(answer, KEY_RESULT);
			if ("OK".equals(result)) saveResult = null;
			else saveResult = getString(R.string.send_error);
        } else
            saveResult = getString(R.string.send_noinet);
        return saveResult;
	}
	
	// add status to My List
	public void addFVR(String db, String table, String status) {
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, db);
	    SQLiteDatabase database = dbOpenHelper.openDataBase();
		ExternalDbOpenHelper.addFVR(this, database, status, catpos);
		dbOpenHelper.close();
	}

	
	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * yields null info and false.
	 */
	public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        return false;
    }
}
