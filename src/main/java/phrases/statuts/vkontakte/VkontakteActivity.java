/*
 * Shows one status text passed in through the intent and lets the user log in or out of VKontakte,
 * post the text as a status or to the wall, or hand it to the editor or the photo-status screen.
 * The shared Vkontakte object holds the session, and configureViewForState shows or hides the
 * buttons from its authorization state and the text length. Posting and logout run on a worker
 * thread. That thread stores its outcome in resultMessage and then signals a Handler created in
 * onClick. The Handler dismisses the progress dialog, shows a toast and, after a successful post,
 * records the text in the local history table through addMyStatus.
 */
package phrases.statuts.vkontakte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.MyStatusActivity;
import phrases.statuts.R;
import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.newpopupmenu.GoogleAdListener;

public class VkontakteActivity extends Activity implements View.OnClickListener,Vkontakte.VkontakteListener
{
	private Button postStatusButton;
	private Button postWallButton;
	private Button loginButton;
	private Button backButton;
	private Button editButton;
	private Button photoStatusButton;
	private Vkontakte vk = null;

	/**
	 * Filled from the intent extra in onCreate; configureViewForState calls length() on it, so the
	 * activity expects that extra to be set.
	 */
	String status;
	/**
	 * Written by the worker threads and read by the handler; null means the last action succeeded.
	 */
	String resultMessage; 
	Handler handler;
	ProgressDialog pdialog;


	private static final String TABLE_LOG = "statuslog";
	private static final String DB = "mystatuses";
	
    static final String KEY_STATUS = "status";
	static final String KEY_PHFLAG = "phflag";
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);

        AdView adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new GoogleAdListener(this, adView));
        adView.loadAd(adRequest);
		
    	Intent intent = getIntent();  	     
        status = intent.getStringExtra(KEY_STATUS);
        
		// Registering as listener lets onLoginComplete refresh the buttons once the login dialog
		// finishes.
		vk = Vkontakte.getInstanceOut(this);
		vk.setListener(this);
		
  		ImageView imgNet = findViewById(R.id.imageVK);       
    	TextView nameNet = findViewById(R.id.nameVK);
    	imgNet.setImageResource(R.drawable.vk);     
    	nameNet.setText(getString(R.string.vk));
		TextView statusView = findViewById(R.id.vkstatus);
	    statusView.setText(status);
	    
	    editButton = findViewById(R.id.edit);
	    editButton.setOnClickListener(this);
	    
	    postStatusButton = findViewById(R.id.poststatus);
	    postStatusButton.setOnClickListener(this);
	    
	    photoStatusButton = findViewById(R.id.photostatus);
	    photoStatusButton.setOnClickListener(this);
	    
	    postWallButton = findViewById(R.id.postwall);
	    postWallButton.setOnClickListener(this);
	    
		loginButton = findViewById(R.id.login);
	    loginButton.setOnClickListener(this);
	    
	    backButton = findViewById(R.id.backlist);
	    backButton.setOnClickListener(this);

		configureViewForState(vk.isAuthorized());
	}

	/**
	 * The login label flips between login and logout, and every other action button is visible
	 * only when authorized. Status and photo buttons also need fewer than 141 characters, and edit
	 * fewer than 251. Example: a 200-character text while logged in shows wall and edit but hides
	 * status and photo.
	 */
	private void configureViewForState(boolean authorized)
	{
	     int loginButtonText;
	     int showOrNotShow;
	    
	     if(authorized){
			 loginButtonText = R.string.logout;
			 showOrNotShow = View.VISIBLE;
	     }
	     else{
			 loginButtonText = R.string.login;
			 showOrNotShow = View.GONE;
	     }
	     loginButton.setText(loginButtonText);
		 postWallButton.setVisibility(showOrNotShow);
		 postWallButton.setClickable(authorized);

		 if(status.length()<141){ 
			 postStatusButton.setVisibility(showOrNotShow);
			 postStatusButton.setClickable(authorized);
		     photoStatusButton.setVisibility(showOrNotShow);
		     photoStatusButton.setClickable(authorized);
		 }else {
			 postStatusButton.setVisibility(View.GONE);
			 postStatusButton.setClickable(false);
		     photoStatusButton.setVisibility(View.GONE);
		     photoStatusButton.setClickable(false);
		 }
		 if(status.length()<251){ 
			 editButton.setVisibility(showOrNotShow); 
		 }else editButton.setVisibility(View.GONE); 
	}

	public void onClick(View v) 
	{
		// A new Handler per click captures v, so handleMessage knows which button started the
		// work. It is created on the UI thread, so handleMessage runs there and may touch views.
		handler = new Handler(){

			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg)
			{
				try
				{
					// Errors from dismissal are swallowed so the toast and history update still
					// run.
					pdialog.dismiss();
					pdialog = null;
				}
				catch (Exception e)
				{
				}

				// Stored as a string preference; addMyStatus uses it as a retention age in
				// seconds, and zero or less skips recording.
				int htime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(VkontakteActivity.this).getString("htime", "604800"));

		    	if (resultMessage==null){
		    		if(v.getId()==R.id.poststatus){
		    			Toast.makeText(VkontakteActivity.this, R.string.successstatus, Toast.LENGTH_SHORT).show();
		    			if(htime > 0){
		    				addMyStatus(DB,TABLE_LOG,"vk",status,htime);
		    			}	
		    	    }else if(v.getId()==R.id.postwall){
		    			Toast.makeText(VkontakteActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
		    			if(htime > 0){
		    				addMyStatus(DB,TABLE_LOG,"vk",status,htime);
		    			}
		    		}else if(v.getId()==R.id.login) {
						// Logout also reports success through a null resultMessage, and the
						// buttons are then rebuilt for the logged-out state.
						configureViewForState(vk.isAuthorized());
					}
		    	 }else  Toast.makeText(VkontakteActivity.this, resultMessage , Toast.LENGTH_SHORT).show();
			}
		};

		if(v.getId()==R.id.login) 
		{
			if (vk.isAuthorized()==true)
			{
				// Cleared so an error left by an earlier post is not shown after logout.
				resultMessage = null;
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				new Thread(){
					public void run() {
						try{vk.logOut();}
						catch(Exception e){Log.e("tag","" + e.getMessage());}
						// Sent even when logOut throws, because the exception is only logged, so
						// the dialog is still dismissed.
						handler.sendEmptyMessage(0);
					}
				}.start();
			} else vk.showLoginDialog();
		}
		else if(v.getId()==R.id.postwall)
		{
     		pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			new Thread(){
				public void run() {
					// resultMessage carries the call's result; the handler treats null as success and
					// shows any other value as a message.
					try{ resultMessage = vk.postToWall(status);}
					catch(Exception e){resultMessage = e.toString(); Log.e("tag",resultMessage);}
					handler.sendEmptyMessage(0);
				}
			}.start();	
		}
		else if(v.getId()==R.id.poststatus) 
		{
     		pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			new Thread(){
				public void run() {
					try{ resultMessage = vk.postToStatus(status);}
					catch(Exception e){resultMessage = e.toString(); Log.e("tag",resultMessage);}
					handler.sendEmptyMessage(0);
				}
			}.start();	
		}
      else if(v.getId()==R.id.edit) 
	  {
    	  // Passes the text to the editor and finishes, so Back does not return to this screen.
    	  Intent intent = new Intent(this,MyStatusActivity.class);
		  intent.putExtra(KEY_STATUS, status);
		  startActivity(intent);
		  Toast toast = Toast.makeText(this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
	      toast.setGravity(Gravity.CENTER, 0, 0);
	      toast.show();
		  finish();
	}
	  else if(v.getId()==R.id.photostatus) 
	  {
		  Intent intent = new Intent(this,PhotoStatus.class);
		  intent.putExtra(KEY_STATUS, status);
		  // Sends flag value 1 alongside the text under KEY_PHFLAG.
		  intent.putExtra(KEY_PHFLAG, 1);
		  startActivity(intent);
		  Toast toast = Toast.makeText(this, getString(R.string.send_phst), Toast.LENGTH_SHORT);
	      toast.setGravity(Gravity.CENTER, 0, 0);
	      toast.show();
		  finish();
	}
		 else if(v.getId()==R.id.backlist) 
		 {
			 this.finish();
		 }
	}

	/**
	 * The post callbacks do nothing here; post results come from the return values of postToWall
	 * and postToStatus instead.
	 */
	public void onPostComplete(String result) {
	}

	public void onPostError(String result) {
	}

	public void onLoginComplete(String result) {
		configureViewForState(vk.isAuthorized());
		
	}

	public void onLoginError(String result) {
	}

	public void didEndGettingUserInfo(String result) {
	}
	
	/**
	 * Inserts a row holding the text, the column named by net set to "1", and data set to the
	 * current epoch seconds. It then deletes rows older than htime seconds. Example: at time
	 * 1000000 with htime 604800, rows with data below 395200 are removed. The new row survives
	 * because callers pass only a positive htime. The helper is opened and closed on each call.
	 */
	public void addMyStatus(String db, String table, String net, String status, int htime) {
		long epochSeconds; int currentTime;
		ExternalDbOpenHelper dbOpenHelper;
	    dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(),db);
	    SQLiteDatabase database = dbOpenHelper.openDataBase();
    	ContentValues values = new ContentValues();
	    epochSeconds = System.currentTimeMillis()/1000;
	    currentTime = (int)epochSeconds;
		values.put("statustext", status);
		values.put(net, "1");
	    values.put("data", currentTime);
		database.insert(table, null, values);
	    int expireTime = currentTime - htime;
	    // Built from an int, so the clause holds only digits and the comparison.
	    String where = "data < " + expireTime;
	    database.delete(table, where, null);
	    dbOpenHelper.close();
	}
}
