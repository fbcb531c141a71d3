/*
 * A form POST and DOM parsing for the server's XML. getXmlFromUrlPost returns the body,
 * getDomElement turns it into a Document, and getValue reads one tag's text from an element.
 * Failures come back as values rather than exceptions ("non", an empty document, null or ""), so
 * callers test for those.
 */
package phrases.statuts;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Posts a form to the app's server and reads the XML it answers.
 */
public class XMLParserPost {

	private static final String TAG = "XMLParserPost";

	/**
	 * Posts the parameters (UTF-8) to the url and returns the answer's body,
	 * or "non" when the request fails.
	 */
	public String getXmlFromUrlPost(String url, List<NameValuePair> params) {
		try {
			// A new client for each call. execute blocks, so this must run off the main thread, as
			// AppStUpdate does in doInBackground.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// The body is decoded as UTF-8 whatever the status code is.
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "post: " + e);
			return "non";
		}
	}

	/**
	 * Parses the xml. Text that is not XML gives an empty document.
	 */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			try {
				InputSource is = new InputSource(new StringReader(xml));
				return db.parse(is);
			} catch (SAXException | IOException e) {
				Log.e(TAG, "parse: " + e);
				// A parse failure gives a new empty Document rather than null, so every tag search
				// on it finds nothing.
				return db.newDocument();
			}
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "parser: " + e);
			return null;
		}
	}

	/**
	 * Text of the first child element named tag, or "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		// A null element gives "", so a missing element reads the same as a missing tag.
		if (item == null) return "";
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0) return "";
		StringBuilder text = new StringBuilder();
		// getElementsByTagName searches all descendants in document order, so the first match may
		// be nested deeper. Its text and CDATA children are joined and child elements are skipped,
		// so "a<![CDATA[b]]>" gives "ab".
		for (Node child = n.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		return text.toString();
	}
}
