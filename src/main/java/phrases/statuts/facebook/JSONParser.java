/*
 * Sends one blocking HTTP POST of UTF-8 form parameters and parses the UTF-8 reply body as a JSON
 * object.
 */
package phrases.statuts.facebook;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form parameters to a URL and reads the reply as a JSON object.
 */
public class JSONParser {

	/**
	 * Returns null when the request fails or the reply is not a JSON object.
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		JSONObject json = null;
		try {
			// A new client per call, so no connection or cookie state carries over between calls.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String response = EntityUtils.toString(httpClient.execute(httpPost).getEntity(), "UTF-8");
			// A reply that is a JSON array, a bare value or not JSON at all throws JSONException
			// here, and the method returns null.
			json = new JSONObject(response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
