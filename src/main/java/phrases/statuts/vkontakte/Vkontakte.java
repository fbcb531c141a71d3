/*
 * Wraps the VK web API so one logged-in user can post statuses, wall posts and photos. A shared
 * instance from getInstance opens a VkDialog for OAuth. The dialog hands the redirect URL back
 * through onComplete, which parses the token, stores it in VkSession and keeps it in fields that
 * every API method reads. Each posting method first calls stats.trackVisitor, then builds a GET
 * URL and passes it to sendRequest, which turns API errors into readable messages, so callers tell
 * results from errors by the shape of the returned string. Photo posts add a multipart upload to a
 * server URL obtained from the API, followed by a save call.
 */
package phrases.statuts.vkontakte;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vkontakte implements VkDialog.VkDialogListener {

	/**
	 * Volatile so that the double-checked locking in getInstance never exposes a half-built
	 * instance to another thread.
	 */
	private static volatile Vkontakte instance;

	public static final String APP_ID = "YOUR_VK_APP_ID";
	public static final String CALLBACK_URL = "http://oauth.vk.com/blank.html";
	/**
	 * Appended to every GET URL and to the authorize URL; the POST calls in sendPhoto and
	 * loadPhotoStatus do not carry it.
	 */
	public static final String VER = "&v=5.57";
	/**
	 * The token comes back in the fragment of the redirect to CALLBACK_URL because of
	 * response_type=token; getAccessToken depends on that fragment format.
	 */
	private static final String OAUTH_AUTHORIZE_URL ="https://oauth.vk.com/authorize?client_id=" + APP_ID + "&scope=878143"
					+ "&redirect_uri=" + CALLBACK_URL + "&display=touch" + "&response_type=token" + VER;

	private Context _context;
	private VkontakteListener _listener;
	private String _accessToken;
	private String _userId;
	private String _expiresIn;
	/**
	 * Login time in milliseconds, read from the fourth element of the session data; isAuthorized
	 * measures token age from it.
	 */
	private long _accessTime;
	private VkSession _vkSess;
	private SharedPreferences _prefs;
	private final String PREFS_NAME = "Vk:Captcha";
    
    private String VK_LOGOUT_URL = "https://oauth.vk.com/logout";
    private String VK_API_URL = "https://api.vk.com/method/";

	
	private Vkontakte(Context context) {
		_context = context;

		_vkSess = new VkSession(_context);
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		_prefs.edit();
        
        // Cookie sync is set up here so that logOut can clear the WebView login cookies through
        // CookieManager.
        CookieSyncManager.createInstance(context);
	}

	/**
	 * Expects at least three elements in the order token, expiry seconds, user id, as produced by
	 * getAccessToken and VkSession; a null array leaves the fields unchanged.
	 */
	private void fillTokenData(String[] data) {
		if (data != null) {
			_accessToken = data[0];
			_expiresIn = data[1];
			_userId = data[2];
		}
	}

	/**
	 * Only the first call builds the instance, so the context passed on later calls is ignored.
	 */
	public static Vkontakte getInstance(Context context) {
		if (instance == null) {
			synchronized (Vkontakte.class) {
				if (instance == null) {
					instance = new Vkontakte(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Unlike getInstance, this always builds a fresh instance and replaces the shared one, so the
	 * in-memory token fields start empty until isAuthorized or a login fills them again.
	 */
	public static Vkontakte getInstanceOut(Context context) {
		synchronized (Vkontakte.class) {
			instance = new Vkontakte(context);
		}
		return instance;
	}
    
	public void setListener(VkontakteListener listener) {
		_listener = listener;
	}
    
	/**
	 * setListener must be called before this, because onComplete and onError call the listener
	 * without a null check.
	 */
	public void showLoginDialog() {
		new VkDialog(_context, OAUTH_AUTHORIZE_URL, this).show();
	}
    
	/**
	 * Loads the stored session, refills the token fields as a side effect and decides whether the
	 * token is still valid.
	 */
	public boolean isAuthorized() {
		String[] data = _vkSess.getAccessToken();
		if (data != null) {
			fillTokenData(data);
			_accessTime = Long.parseLong(data[3]);
			long currTime = System.currentTimeMillis();
			// Age in whole seconds; for example, a token saved 90000 s ago with expires_in 86400
			// gives diff 90000 >= 86400, so it counts as expired.
			long diff = (currTime - _accessTime) / 1000;
			// All-empty data with time 0 is how a reset session reads back, and it counts as
			// logged out.
			if (_accessToken.equals("") & _expiresIn.equals("") & _userId.equals("") & _accessTime == 0) {
                return false;
			} else if (!_expiresIn.equals("0")) {
				if (diff != 0 & diff >= Long.parseLong(_expiresIn)) {
                    return false;
				} else {
                    return true;
                }
			} else {
                return true;
            }
		}
        return false;
	}
    
	/**
	 * Blocking network call, like every API method here, so on Android it must run off the UI
	 * thread; cookies and the stored token are cleared only if the logout request succeeds.
	 */
	public void logOut() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(VK_LOGOUT_URL);
		try {
			HttpResponse responce = httpclient.execute(httpget);	
			HttpEntity resEntity = responce.getEntity();
			EntityUtils.toString(resEntity);
            CookieManager.getInstance().removeAllCookie();
            resetAccessToken();
		} catch (ClientProtocolException cexc) {
			cexc.printStackTrace();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	/**
	 * Performs a GET and returns one of four kinds of string: a fixed message for an API error, an
	 * upload server URL, an album id for album requests, or null for any other successful reply.
	 * photoStatus and postWithBitmap rely on this and check whether the result is all digits or
	 * starts with "http".
	 */
	private String sendRequest(String request) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(request);
		String response = null;
		try {
			HttpResponse responce = httpclient.execute(httpget);
			HttpEntity resEntity = responce.getEntity();
			response = EntityUtils.toString(resEntity);
			JSONObject jsonObj = new JSONObject(response);
			
			// VK reports failures as {"error":{"error_code":N}}; for example, code 14 becomes the
			// captcha message and an unlisted code 9 becomes "Error:9".
			if (jsonObj.has("error")) {
				JSONObject error = jsonObj.getJSONObject("error");
				int errCode = error.getInt("error_code");
				switch (errCode) {
					case 1:
						response = "Произошла неизвестная ошибка";
						break;
					case 2:
						response = "Приложение не подтверждено в вашем профиле ВКонтакте";
						break;
					case 4:
						response = "Неверная подпись";
						break;
					case 5:
						response = "Авторизация не удалась. Выйдите из профиля и авторизуйтесь заново";
						break;
					case 6:
						response = "Слишком много запросов за ограниченный промежуток времени";
						break;
					case 7:
						response = "Доступ к этой функции закрыт владельцем профиля";
						break;
					case 14:
						response = "Без ввода капчи публикация невозможна";
						break;
					case 100:
						response = "Пропущен какой-то параметр в запросе";
						break;
					case 214:
						response = "Доступ к публикации на стене закрыт";
						break;
					case 220:
						response = "Доступ к смене статуса закрыт";
						break;
					case 10005:
						response = "Слишком часто постите";
						break;
					case 10007:
						response = "Пользователь отклонил бокс с просьбой разместить запись";
						break;
					default:
						response = "Error:" + errCode;
						break;
				}
			} else if (response.contains("upload_url")) {
				response = jsonObj.getJSONObject("response").getString("upload_url");//получаем адрес сервера для загрузки
            } else {
                // успешные ответы без найденного альбома возвращают null
                response = null;
                // For these two methods a non-null result is the id of the first album whose title
                // contains "Statuses.info"; if none matches, null tells photoStatus to create the
                // album.
                if (request.contains("photos.createAlbum") || request.contains("photos.getAlbums")) {
                    String albumTitle;
                    if (request.contains("photos.createAlbum")) {//создаём новый альбом
                        JSONObject album = jsonObj.getJSONObject("response");
                        albumTitle = album.getString("title");
                        if (albumTitle.contains("Statuses.info")) {
                            return album.getString("id");
                        }
                    }
                    //получаем список всех альбомов пользователя
                    JSONObject albums_list = jsonObj.getJSONObject("response");
                    JSONArray jArray = albums_list.getJSONArray("items");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        Log.i("log_tag", "id" + json_data.getInt("id") + ", title" + json_data.getString("title"));
                        albumTitle = json_data.getString("title");
                        if (albumTitle.contains("Statuses.info")) {
                            return json_data.getString("id");
                        }
                    }
                }
            }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			response = "No connect to VKontakte";
		} catch (IOException e) {
			e.printStackTrace();
			response = "No connect to VKontakte";
        } catch (JSONException e) {
			e.printStackTrace();
			response = "No connect to VKontakte";
		}
		return response;
	}

	/**
	 * Парсинг данных авторизации из url
	 * 
	 * @param url
	 * @return String[] params
	 */
	public String[] getAccessToken(String url) {
		// Parses a redirect such as "redirect#access_token=abc&expires_in=86400&user_id=123" into
		// {"abc","86400","123"}. The fragment must be present and the first three parameters must
		// come in this order, or the indexing throws or picks wrong values.
		String[] parsedUrl = url.split("#");
		String[] parseData = parsedUrl[1].split("&");
		parseData[0] = parseData[0].replace("access_token=", "");
		parseData[1] = parseData[1].replace("expires_in=", "");
		parseData[2] = parseData[2].replace("user_id=", "");
		fillTokenData(parseData);
		return parseData;
	}
	
	// Сохранение данных авторизации
	public void saveAccessToken(String accessToken, String expiresIn, String user_id) {
		_vkSess.saveAccessToken(accessToken, expiresIn, user_id);
	}

	public void resetAccessToken() {
		_vkSess.resetAccessToken();
	}

	/**
	 * Registers a visit; every posting method calls this first and ignores its result.
	 */
	public String userStat() {
		String apiUrl = VK_API_URL;
		apiUrl += "stats.trackVisitor?";
		apiUrl += "owner_id=" + _userId;
		apiUrl += "&access_token=" + _accessToken;
		apiUrl += VER;
		return sendRequest(apiUrl);
	}

	/**
	 * Finds or creates the "Statuses.info" album, asks for its upload server and uploads the four
	 * bitmaps there via loadPhotoStatus; source is not used.
	 */
	public String photoStatus(String source, Bitmap bm1, Bitmap bm2, Bitmap bm3, Bitmap bm4) {
        userStat();
        String apiUrl = VK_API_URL;
		apiUrl += "photos.getAlbums?";//получаем все альбомы пользователя
		apiUrl += "user_id=" + _userId;
		apiUrl += "&access_token=" + _accessToken;
		apiUrl += VER;
		String response = sendRequest(apiUrl);
        String idAlbum;//id альбома для загрузки статусов
        if (response == null) {//нет действующего альбома
            apiUrl = VK_API_URL;
            apiUrl += "photos.createAlbum?";//получаем id созданного альбома
            apiUrl += "owner_id=" + _userId;
            apiUrl += "&access_token=" + _accessToken;
            apiUrl += "&title=" + "Statuses.info";
            apiUrl += "&description=" + "http://makers.example/club";
            apiUrl += VER;
            response = sendRequest(apiUrl);
        }
        // After a failed lookup this holds the createAlbum result, so an error message from either
        // call reaches the digit check below.
        idAlbum = response;
        if (!idAlbum.matches("\\d+")) return idAlbum;//текст ошибки, а не id альбома
		apiUrl = VK_API_URL;
		apiUrl += "photos.getUploadServer?";//получаем адрес сервера для загрузки фото
		apiUrl += "album_id=" + idAlbum;
		apiUrl += "&access_token=" + _accessToken;
		apiUrl += VER;
		response = sendRequest(apiUrl);
		if (!response.startsWith("http")) return response;//текст ошибки, а не адрес сервера
		// On success loadPhotoStatus returns null, so null here means the photos were saved.
		return loadPhotoStatus(bm1, bm2, bm3, bm4, response);
	}
    
	/**
	 * The text is URI-encoded because it is placed in the query string of a GET request.
	 */
	public String postToStatus(String source) {
        userStat();
        String apiUrl = VK_API_URL;
		apiUrl += "status.set?";
		apiUrl += "owner_id=" + _userId;
		apiUrl += "&access_token=" + _accessToken;
		apiUrl += "&text=" + Uri.encode(source);
		apiUrl += VER;
		return sendRequest(apiUrl);
	}
    
	/**
	 * signed=1 asks the API to show the author's signature on the post.
	 */
	public String postToWall(String source) {
        userStat();
        String apiUrl = VK_API_URL;
		apiUrl += "wall.post?";
		apiUrl += "owner_id=" + _userId;
		apiUrl += "&access_token=" + _accessToken;
		apiUrl += "&message=" + Uri.encode(source);
		apiUrl += "&signed=1";
		apiUrl += VER;
		return sendRequest(apiUrl);
	}
    
	/**
	 * The photo is decoded in reduced size by decodeFile; an unreadable or undecodable file gives
	 * "error" before any further request.
	 */
	public String postWithPhoto(String source, String photoPath) {
        userStat();
        File photoFile = new File(photoPath);
		Bitmap bm = decodeFile(photoFile);
		if (bm == null) return "error";//файл не прочитан
		return postWithBitmap(source, bm);
	}
    
	/**
	 * Пост с картинкой из Битмапа
	 * 
	 * @param source
	 * @param bmp
	 *            - битмап картинки
	 * */
	public String postWithBitmap(String source, Bitmap bmp) {
        userStat();
        String apiUrl = VK_API_URL;
		apiUrl += "photos.getWallUploadServer?";
		apiUrl += "user_id=" + _userId;
		apiUrl += "&access_token=" + _accessToken;
		apiUrl += VER;
		String response = sendRequest(apiUrl);
		if (!response.startsWith("http")) return response;//текст ошибки, а не адрес сервера
		response = sendPhoto(bmp, response);
		apiUrl = VK_API_URL;
		apiUrl += "wall.post?";
		apiUrl += "owner_id=" + _userId;
		apiUrl += "&access_token=" + _accessToken;
		apiUrl += "&message=" + Uri.encode(source);
		// Builds the attachment as photo<owner>_<id>; for example, user 123 and saved photo 456
		// give "photo123_456".
		apiUrl += "&attachments=photo" + _userId + "_" + response;
		apiUrl += "&signed=1";
		apiUrl += VER;
		return sendRequest(apiUrl);
	}
    
	/** Загрузка Битмапа в сеть */
	private String sendPhoto(Bitmap bmp, String url) {
		String result;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(url);
			ByteArrayBody bab = new ByteArrayBody(data, "forest.jpg");
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("photo", bab);
			postRequest.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(postRequest);
			String sResponse = EntityUtils.toString(response.getEntity());
			if (sResponse.contains("error")) {
				result = null;
			} else {
				JSONObject jsonObj = new JSONObject(sResponse);
				String server = jsonObj.getString("server");
				String photo = jsonObj.getString("photo");
				String hash = jsonObj.getString("hash");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", _userId));
				nameValuePairs.add(new BasicNameValuePair("access_token", _accessToken));
				nameValuePairs.add(new BasicNameValuePair("server", server));
				nameValuePairs.add(new BasicNameValuePair("photo", photo));
				nameValuePairs.add(new BasicNameValuePair("hash", hash));
				String apiUrl = VK_API_URL;
				apiUrl += "photos.saveWallPhoto";
				httpClient = new DefaultHttpClient();
				postRequest = new HttpPost(apiUrl);
				UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				postRequest.setEntity(urlEntity);
				response = httpClient.execute(postRequest);
				sResponse = EntityUtils.toString(response.getEntity());
				jsonObj = new JSONObject(sResponse);
				if (jsonObj.has("response")) {
					JSONArray jArray = jsonObj.getJSONArray("response");
					// The id of the first saved photo goes into the wall.post attachments value
					// ("photo<owner>_<id>") in postWithBitmap.
					result = jArray.getJSONObject(0).getString("id");
				} else {
					result = "error";
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = "error";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "error";
		} catch (IOException e) {
			e.printStackTrace();
			result = "error";
		} catch (JSONException e) {
			e.printStackTrace();
			result = "error";
		}
		return result;
	}
    
    /** Загрузка фото статусов в сеть */
	private String loadPhotoStatus(Bitmap bmp1, Bitmap bmp2, Bitmap bmp3, Bitmap bmp4, String url) {
		String result;
        String photos_list;
        String server;
        String hash;
        String aid;
		try {
			ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            ByteArrayOutputStream bos3 = new ByteArrayOutputStream();
            ByteArrayOutputStream bos4 = new ByteArrayOutputStream();
			bmp1.compress(Bitmap.CompressFormat.JPEG, 100, bos1);
            bmp2.compress(Bitmap.CompressFormat.JPEG, 100, bos2);
            bmp3.compress(Bitmap.CompressFormat.JPEG, 100, bos3);
            bmp4.compress(Bitmap.CompressFormat.JPEG, 100, bos4);
			byte[] data1 = bos1.toByteArray();
            byte[] data2 = bos2.toByteArray();
            byte[] data3 = bos3.toByteArray();
            byte[] data4 = bos4.toByteArray();
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(url);//url - адрес сервера
			ByteArrayBody bab1 = new ByteArrayBody(data1, "forest1.jpg");
            ByteArrayBody bab2 = new ByteArrayBody(data2, "forest2.jpg");
            ByteArrayBody bab3 = new ByteArrayBody(data3, "forest3.jpg");
            ByteArrayBody bab4 = new ByteArrayBody(data4, "forest4.jpg");
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("file1", bab1);
            reqEntity.addPart("file2", bab2);
            reqEntity.addPart("file3", bab3);
            reqEntity.addPart("file4", bab4);
			postRequest.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(postRequest);
			String sResponse = EntityUtils.toString(response.getEntity());
			// An upload reply containing "error" returns "error" without calling photos.save.
			if (sResponse.contains("error")) {
				result = "error";
			} else {
				JSONObject jsonObj = new JSONObject(sResponse);
                server = jsonObj.getString("server");
                photos_list = jsonObj.getString("photos_list");
                // The album id is taken from the upload reply rather than from the id found
                // earlier, so the upload URL alone decides the target album.
                aid = jsonObj.getString("aid");
                hash = jsonObj.getString("hash");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", _userId));
				nameValuePairs.add(new BasicNameValuePair("access_token", _accessToken));
                nameValuePairs.add(new BasicNameValuePair("server", server));
                nameValuePairs.add(new BasicNameValuePair("photos_list", photos_list));
                nameValuePairs.add(new BasicNameValuePair("album_id", aid));
                nameValuePairs.add(new BasicNameValuePair("hash", hash));
				String apiUrl = VK_API_URL;
				apiUrl += "photos.save";
				httpClient = new DefaultHttpClient();
				postRequest = new HttpPost(apiUrl);
				UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				postRequest.setEntity(urlEntity);
				response = httpClient.execute(postRequest);
				sResponse = EntityUtils.toString(response.getEntity());
				jsonObj = new JSONObject(sResponse);
				if (jsonObj.has("response")) {
                    result = null;
				} else {
					result = "error";
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
            result = "error";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "error";
		} catch (IOException e) {
			e.printStackTrace();
			result = "error";
		} catch (JSONException e) {
			e.printStackTrace();
			result = "error";
		}
		return result;
	}

	@Override
	public void onComplete(String values) {
		String[] data = getAccessToken(values);
		saveAccessToken(data[0], data[1], data[2]);
		_listener.onLoginComplete(values);
        
	}

	@Override
	public void onError(String error) {
		_listener.onLoginError(error);
	}

	/**
	 * Callbacks for the host screen; within this class only onLoginComplete and onLoginError are
	 * called.
	 */
	public interface VkontakteListener {
		public void onPostComplete(String result);

		public void onPostError(String error);

		public void onLoginComplete(String values);

		public void onLoginError(String error);

		public void didEndGettingUserInfo(String info);
	}

	ProgressDialog pDialog;
	
	/**
	 * Shows an indeterminate, non-cancelable wait dialog; it stays up until onPostExecute
	 * dismisses it, and onPostExecute must not run first because pDialog is only set here.
	 */
	protected void onPreExecute() {
		pDialog = new ProgressDialog(_context);
		pDialog.setMessage("Пожалуйста, подождите..");
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	protected void onPostExecute(Void result) {
		pDialog.dismiss();
	}
	
	/**
	 * Получить битмап, уменьшенный с шагом в 2 раза
	 */
	private Bitmap decodeFile(File f){
		Bitmap b = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		    int scale = 1;
		    while (o.outWidth / scale / 2 >= 700 && o.outHeight / scale / 2 >= 700) 
		    {
		        scale *= 2;
		    }
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {}
		// Null if the file cannot be opened or read, or if BitmapFactory cannot decode it.
		return b;
	}
}
