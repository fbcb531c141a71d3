/*
 * Lets the user log in to or out of several services from one screen, and keeps each service's
 * button label in step with its login state. onCreate fetches the shared client instances,
 * registers this activity as their listener and sets the labels. onClick either opens a client's
 * login dialog or runs its logOut on a background thread, and a Handler brings the outcome back to
 * the UI thread. The login callbacks refresh the labels, and the back button hands the incoming
 * status text back to MyStatusActivity unless the screen was opened only for login.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import phrases.statuts.facebook.Facebook;
import phrases.statuts.moimir.MoiMir;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.odnoklassniki.Odnoklass;
import phrases.statuts.twitter.Twitter;
import phrases.statuts.vkontakte.Vkontakte;

public class AuthActivity extends FragmentActivity implements View.OnClickListener, Facebook.FacebookListener,
													MoiMir.MMListener, Odnoklass.OKListener, Twitter.TwitterListener, Vkontakte.VkontakteListener{
	
	/**
	 * One client per service. Each is obtained in onCreate from its getInstanceOut and given this
	 * activity as listener, and all stay null until then.
	 */
	private Vkontakte vk = null;
	private Odnoklass ok = null;
	private MoiMir mm = null;
	private Facebook fb = null;
	private Twitter tw = null;
	private Button loginVK;
	private Button loginOK;
	private Button loginMM;
	private Button loginTW;
	/**
	 * Shared between onClick and the Handler it creates: onClick shows the dialog before starting
	 * a logout thread, and the handler dismisses it when that thread reports back.
	 */
	ProgressDialog pdialog;
	Handler handler;
	/**
	 * When non-null, the handler shows this text as a toast instead of refreshing a button label.
	 */
	String resultMessage;
	/**
	 * Intent extra key used both to read the incoming status and to pass it back to
	 * MyStatusActivity in onBackPressed.
	 */
	static final String KEY_STATUS = "status";
	String status;
	
	@Override
	public void onCreate(Bundle savedInstanceState){ 		
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.auth);
		// Above Gingerbread the thread policy is set to permitAll, so StrictMode does not flag
		// disk or network work done on the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	     StrictMode.setThreadPolicy(policy);
		}
		
		AdView adView = findViewById(R.id.adView);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(this, adView));
	
		adView.loadAd(adRequest);
		
		final Intent intent = getIntent();
		// Kept only so onBackPressed can pass it on unchanged; it is null if the caller sent no
		// such extra.
		status = intent.getStringExtra(KEY_STATUS);
		
		vk = Vkontakte.getInstanceOut(this); 
		vk.setListener(this);
		
		ok = Odnoklass.getInstanceOut(this); 
		ok.setListener(this);
		
		mm = MoiMir.getInstanceOut(this); 
		mm.setListener(this);
		
		fb = Facebook.getInstanceOut(this); 
		fb.setListener(this);
		
		tw = Twitter.getInstanceOut(this);
		tw.setListener(this);
	
		loginVK = findViewById(R.id.authVK);
    loginVK.setOnClickListener(this);
		
		loginOK = findViewById(R.id.authOK);
    loginOK.setOnClickListener(this);
    
    loginMM = findViewById(R.id.authMM);
    loginMM.setOnClickListener(this);
    
    loginTW = findViewById(R.id.authTW);
    loginTW.setOnClickListener(this);

    // Labels start from the current state, so a service that is already logged in shows the logout
    // text on first display.
    configureViewForState(vk.isAuthorized(), loginVK);
    configureViewForState(ok.isAuthorized(), loginOK);
    configureViewForState(mm.isAuthorized(), loginMM);
    configureViewForState(tw.isAuthorized(), loginTW);
   }
	
	/**
	 * Maps a login state to a label: true gives R.string.logout and false gives R.string.login, so
	 * the same button toggles between the two actions.
	 */
	private void configureViewForState(boolean isLoggedIn, Button login){
		int loginButtonText = R.string.logout;
		if (!isLoggedIn){
			loginButtonText = R.string.login;
		}		
		login.setText(loginButtonText);
	}
	
			
	@SuppressLint("HandlerLeak")
	@Override
	public void onClick(final View v) {
		// A new Handler is built on every click so that it captures the clicked view v. It runs on
		// the UI thread, which is why the logout threads report through it instead of touching
		// views themselves.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				try {
					// Exceptions from dismiss are swallowed, so a dialog that is already gone does
					// not stop the label refresh.
					pdialog.dismiss();
				} catch (Exception e) {}
				// Only the button whose id matches the clicked view is refreshed, by reading
				// isAuthorized again after the logout.
				if(resultMessage==null){		
					if(v.getId() == R.id.authVK)
						configureViewForState(vk.isAuthorized(), loginVK);
					else if(v.getId() == R.id.authOK)
						configureViewForState(ok.isAuthorized(), loginOK);
					else if(v.getId() == R.id.authMM)
						configureViewForState(mm.isAuthorized(), loginMM);
					else if(v.getId() == R.id.authTW)
						configureViewForState(tw.isAuthorized(), loginTW);					
				}else{
					Toast.makeText(AuthActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
				}
			}
		};	
		
		// Every branch follows the same pattern. When the service is authorised, it shows a
		// progress dialog, calls logOut off the UI thread and then signals the handler. Otherwise
		// it opens the login dialog, whose outcome arrives through the listener callbacks.
		if(v.getId() == R.id.authVK ){
      if(vk.isAuthorized()){
      	pdialog = ProgressDialog.show(AuthActivity.this, "", getString(R.string.making));
        new Thread() {
	        @Override
	        public void run() {
	       	   try { 
	       	  	 vk.logOut();
	       	  	} catch (Exception e) {
	       	  	 Log.e("tag", "" + e.getMessage());           
	       	  	} 
	        	 // Sent even when logOut throws, so the dialog is always dismissed and the label
	        	 // is always re-read.
	        	 handler.sendEmptyMessage(0);	       	  	
	       	}
       	}.start(); 
      }else{
      	vk.showLoginDialog();
      }
    }else if(v.getId() == R.id.authOK ){
      if(ok.isAuthorized()){
      	pdialog = ProgressDialog.show(AuthActivity.this, "", getString(R.string.making));
        new Thread() {
	        @Override
	        public void run() {
	       	   try {
	       			 ok.logOut();
	       			} catch (Exception e) {
	       			 Log.e("tag", "" + e.getMessage());           
	       			} 
	        	 handler.sendEmptyMessage(0);	       	  	
	       	}
       	}.start();  	
      }else{
      	ok.showLoginDialog();
      }
    }else if(v.getId() == R.id.authMM ){
      if(mm.isAuthorized()){
      	pdialog = ProgressDialog.show(AuthActivity.this, "", getString(R.string.making));   
        new Thread() {
	        @Override
	        public void run() {
	       	   try { 
	       	  	 mm.logOut();
	       	  	 } catch (Exception e) {
	       	  	  Log.e("tag", "" + e.getMessage());           
	       	  	 } 
	        	 handler.sendEmptyMessage(0);	       	  	
	       	}
       	}.start(); 	
      }else{
      	mm.showLoginDialog();
      }
    }else if(v.getId() == R.id.authFB ){
      // This client is checked with isLoggedInFB rather than isAuthorized.
      if(fb.isLoggedInFB()){
      	pdialog = ProgressDialog.show(AuthActivity.this, "", getString(R.string.making));   
        new Thread() {
	        @Override
	        public void run() {
	       	   try { 
	       	  	 fb.logOut();
	       	  	} catch (Exception e) {
	       	  	 Log.e("tag", "" + e.getMessage());           
	       	  	} 
	        	 handler.sendEmptyMessage(0);	       	  	
	       	}
       	}.start(); 	
      }else{
      	fb.showLoginDialog();
      }
    }else if(v.getId() == R.id.authTW ){
      if(tw.isAuthorized()){
      	pdialog = ProgressDialog.show(AuthActivity.this, "", getString(R.string.making));   
      	new Thread() {
          @Override
          public void run() {
        	  try { 
         	  	 tw.logOut();
         	  	} catch (Exception e) {
         	  	 Log.e("tag", "" + e.getMessage());           
         	  	} 
          	 handler.sendEmptyMessage(0);	       	  	
         	}
         }.start(); 	
      }else{
      	tw.showLoginDialog();
      }
    }
  
	}
	
	@Override
	public void onPostComplete(String result) {
	}

	@Override
	public void onPostError(String error) {
	}

	@Override
	public void onLoginComplete(String result) {		
		// All four labels are refreshed, because the callback does not say which service finished.
		configureViewForState(vk.isAuthorized(), loginVK);
		configureViewForState(ok.isAuthorized(), loginOK);
		configureViewForState(mm.isAuthorized(), loginMM);
		configureViewForState(tw.isAuthorized(), loginTW);
	}

	@Override
	public void onLoginError(String error) {
		// Only the error string errorAuth produces a message; any other error is ignored here.
		if(error.equals("errorAuth"))
			Toast.makeText(AuthActivity.this, R.string.errorLogin, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didEndGettingUserInfo(String code) {
	}
	
	@Override
	public void onBackPressed(){
		// When the intent data is LogIn, the screen just closes. Otherwise it starts
		// MyStatusActivity with the status it received, then finishes so this screen does not stay
		// on the back stack.
		if(getIntent().getData().toString().equals("LogIn")){
			finish();
		}else{
			Intent intent = new Intent(getApplicationContext(), MyStatusActivity.class);
			intent.putExtra(KEY_STATUS, status);
			startActivity(intent);
			finish();
		}
	}
}
