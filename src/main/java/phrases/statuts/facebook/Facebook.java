/*
 * Wraps Facebook login and posting around one shared instance. Login can go through FbDialog,
 * whose onComplete parses the token from the redirect URL and stores it in FbSession. It can also
 * go through the SDK, whose current AccessToken isLoggedInFB checks. Each posting method first
 * copies the SDK's current token into _accessToken, then calls a Graph endpoint and returns null
 * on success or an error text. isAuthorized instead reads the token FbSession stored and checks
 * its age.
 */
package phrases.statuts.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.AccessToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import phrases.statuts.R;

public class Facebook implements FbDialog.FbDialogListener {
	
	private Context _context;
	
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	static final String REDIRECT_URL = "https://www.facebook.com/connect/login_success.html";
	/**
	 * Asks for the token to come back in the URL fragment (response_type=token); getAccessToken
	 * parses that fragment out of the redirect.
	 */
	private static final String OAUTH_AUTHORIZE_URL = "https://www.facebook.com/dialog/oauth/?" +
			"client_id=" + APP_ID + "&scope=publish_actions,user_status,offline_access&redirect_uri=" + REDIRECT_URL + "&display=touch&response_type=token";
	/**
	 * FbDialog treats any URL that starts with this prefix as the end of login.
	 */
	public static final String CALLBACK_URL = "http://facebook.com/";
	
	private final String PREFS_NAME = "Fb:Captcha";
	/**
	 * Endpoint paths such as me/feed are appended directly, so this base must end with a slash.
	 */
	private String FB_API_URL = "https://graph.facebook.com/v2.4/";

	private FacebookListener _listener;
	private SharedPreferences _prefs;
	
	private long _accessTime;
	/**
	 * Set from FbSession in isAuthorized, from a parsed redirect in getAccessToken, or from the
	 * SDK token before each post; sendPost and sendPhoto send it.
	 */
	private String _accessToken;
	private String _expiresIn;
	
	ProgressDialog pDialog;
	
	private FbSession _fbSess;
	
	/**
	 * volatile so that the unsynchronized first check in getInstance sees a fully built object.
	 */
	private static volatile Facebook instance = null;
	
	/**
	 * Private, so objects come only from getInstance or getInstanceOut. Also creates the
	 * CookieSyncManager singleton with the given context.
	 */
	private Facebook(Context context) {
		_context = context;
		_fbSess = new FbSession(_context);
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		_prefs.edit();
		CookieSyncManager.createInstance(context);
	}
	
	/**
	 * Index 0 must be the token and index 1 the expiry in seconds; a null array leaves both fields
	 * as they were.
	 */
	private void fillTokenData(String[] token){
		if (token != null) {
			_accessToken = token[0];
			_expiresIn = token[1];
		}
	}
		
	/**
	 * Creates the instance once; later calls ignore their context and return that first object.
	 */
	public static Facebook getInstance(Context context) {
		if (instance == null) {
			synchronized (Facebook.class) {
				if (instance == null) {
					instance = new Facebook(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Always replaces the shared instance with a new one bound to this context, so the previous
	 * listener and cached token fields are gone.
	 */
	public static Facebook getInstanceOut(Context context) {
		synchronized (Facebook.class) {
			instance = new Facebook(context);
		}
		return instance;
	}
	
	public void setListener(FacebookListener listener){
		_listener = listener;
	}
	
	public void showLoginDialog(){
		new FbDialog(_context, OAUTH_AUTHORIZE_URL, this).show();
	}
	
	/**
	 * Only checks that the SDK holds a current token; it does not look at FbSession or at expiry.
	 */
	public boolean isLoggedInFB(){
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean isLoggedIn = accessToken != null;
		return isLoggedIn;
	}
	
	/**
	 * FbSession supplies token, expiresIn and save time in milliseconds. Returns false when
	 * nothing is stored, or when the save time is 0 and both strings are empty, and true when
	 * expiresIn is "0". Otherwise it returns true until the age in seconds reaches expiresIn.
	 * Example: saved 3600 s ago with expiresIn "5184000" gives elapsed 3600, which is below the
	 * limit, so the result is true.
	 */
	public boolean isAuthorized(){
		boolean result = false;
		String[] accessToken = _fbSess.getAccessToken();
		if (accessToken != null) {
			fillTokenData(accessToken);
			_accessTime = Long.parseLong(accessToken[2]);
			// Whole seconds, to match expires_in, which is given in seconds.
			long elapsed = (System.currentTimeMillis() - _accessTime) / 1000;
			boolean isAccessEmpty = _accessToken.equals("") & _expiresIn.equals("");
			if (!((_accessTime==0) & isAccessEmpty)){
				result = _expiresIn.equals("0") ? true : elapsed != 0 & elapsed >= Long.parseLong(_expiresIn) ? false : true; 
			}
		}		
		return result;
	}
	
	/**
	 * Removes all WebView cookies, where the web login session lives, then drops the stored token.
	 */
	public void logOut(){
		CookieManager.getInstance().removeAllCookie();
		resetAccessToken();		
	}
	
	/**
	 * The URL must have a fragment whose first two parameters are access_token and expires_in, in
	 * that order. Example: "...#access_token=T&expires_in=3600" gives ["T", "3600"]. A URL without
	 * '#' or with fewer than two parameters throws ArrayIndexOutOfBoundsException.
	 */
	public String[] getAccessToken(String url){
		String[] tokenData = url.split("#");
		String fragment = tokenData[1];
		String[] params = fragment.split("&");
		params[0] = params[0].replace("access_token=", "");
		params[1] = params[1].replace("expires_in=", "");
		fillTokenData(params);
		return params;
	}
	
	public void saveAccessToken(String token, String expTime){
		_fbSess.saveAccessToken(token, expTime);
	}
	
	public void resetAccessToken(){
		_fbSess.resetAccessToken();
	}
		
	/**
	 * Needs an SDK login: if getCurrentAccessToken returns null, this line throws
	 * NullPointerException. Returns null when the post succeeds.
	 */
	public String postToWall(String message){
		_accessToken = AccessToken.getCurrentAccessToken().getToken();
		return sendPost(message);
	}
	
	/**
	 * contentUri is used as a plain file path, and the result is "error" when decodeFile cannot
	 * read it.
	 */
	public String postWithPhoto(String message, String contentUri){
		_accessToken = AccessToken.getCurrentAccessToken().getToken();
		File photo = new File(contentUri);
		Bitmap bitmap = decodeFile(photo);
		if (bitmap == null) return "error";
		return sendPhoto(message, bitmap);
	}
	
	public String postWithBitmap(String message, Bitmap bmp){
		_accessToken = AccessToken.getCurrentAccessToken().getToken();
		return sendPhoto(message, bmp);
	}
	
	/**
	 * Posts to me/feed. Returns null on success and "No connect to Facebook" when the parser
	 * yields null. An error object gives a text built from resource strings plus its code and
	 * message.
	 */
	private String sendPost(String message){
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
	    params.add(new BasicNameValuePair("access_token", _accessToken));
		params.add(new BasicNameValuePair("message", message));     
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.getJSONFromUrl(FB_API_URL + "me/feed", params);
		String errFB = null;
		if (json == null) {
			errFB = "No connect to Facebook";
		} else if(json.has("error"))	{
			try {
				JSONObject json_error;
				json_error = json.getJSONObject("error");
				int errCode = json_error.getInt("code");
				String errMsg = json_error.getString("message");
				errFB = _context.getResources().getString(R.string.err1) 
						+ String.valueOf(errCode)
						+ " " + _context.getResources().getString(R.string.err2) 
						+ errMsg;
			} catch (JSONException e) {
				e.printStackTrace();
				errFB = "error";
			}			
		}
		return errFB;
	}
	
	/**
	 * Sends a multipart POST to me/photos with the token, the UTF-8 message and the JPEG bytes,
	 * and blocks until the response body is read. Uses the same result rule as sendPost, and any
	 * I/O or JSON failure becomes "error".
	 */
	private String sendPhoto(String message, Bitmap bitmap){
		String errFB = null;	
		try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole JPEG is held in memory before upload. A null bitmap throws
				// NullPointerException here, and it is not caught.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] data = bos.toByteArray();
				
				HttpClient httpClient = new DefaultHttpClient();
			    HttpPost postRequest = new HttpPost(FB_API_URL + "me/photos");

			    // This is only the file name sent with the part; the content is the compressed
			    // bytes.
			    ByteArrayBody imageBody = new ByteArrayBody(data, "forest.jpg");

			    MultipartEntity reqEntity = new MultipartEntity();      
			    reqEntity.addPart("access_token", new StringBody(_accessToken));
			    reqEntity.addPart("message", new StringBody(message,Charset.forName("UTF-8")));
			    reqEntity.addPart("file", imageBody);
			    
			    postRequest.setEntity(reqEntity);
				String responseText = EntityUtils.toString(httpClient.execute(postRequest).getEntity());

					JSONObject json = new JSONObject(responseText);
				if (json == null) {
					errFB = "No connect to Facebook";
				} else if(json.has("error"))	{
					JSONObject json_error;
					json_error = json.getJSONObject("error");
					int errCode = json_error.getInt("code");
					String errMsg = json_error.getString("message");
					errFB = _context.getResources().getString(R.string.err1) 
							+ String.valueOf(errCode)
							+ " " + _context.getResources().getString(R.string.err2) 
							+ errMsg;				
				}
					
					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				errFB = "error";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errFB = "error";
			} catch (IOException e) {
				e.printStackTrace();
				errFB = "error";
			} catch (JSONException e) {
				e.printStackTrace();
				errFB = "error";
			}	
		return errFB;
	}
	
	/**
	 * FbDialog calls this after the login redirect. The listener is called without a null check,
	 * so setListener must come first.
	 */
	@Override
	public void onComplete(String url) {
		String[] tokenData = getAccessToken(url);
		saveAccessToken(tokenData[0], tokenData[1]);				
		_listener.onLoginComplete(url);
	}

	/**
	 * Passes WebView load errors from FbDialog on to the listener.
	 */
	@Override
	public void onError(String message) {
		_listener.onLoginError(message);
	}
	
	/**
	 * Returns null when the file cannot be read.
	 */
	private Bitmap decodeFile(File f){
        // Two passes: the first reads only the bounds, the second decodes with a power-of-two
        // inSampleSize. Example: 3000x2000 gives scale 2, because 1500 and 1000 are both at least
        // 700. The loop then stops because 2000/2/2 = 500, so the decode is about 1500x1000.
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            // inJustDecodeBounds allocates no pixels and only fills outWidth and outHeight.
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            // Halve the sample size while both sides stay at least 700 px
            int scale = 1;
            while (o.outWidth / scale / 2 >= 700 && o.outHeight / scale / 2 >= 700) {
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A new stream is opened because the first one was read through and closed.
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        return b;
}
	
	/**
	 * FacebookActivity implements this; this class calls onLoginComplete and onLoginError.
	 */
	public interface FacebookListener {
		void onLoginComplete(String result);
		void onLoginError(String description);
		void didEndGettingUserInfo(String userInfo);
		void onPostComplete(String result);
		void onPostError(String description);
	}
	
}
