/*
 * Shows an about dialog whose legal and info texts are read from raw resources chosen by the
 * device language, and whose two buttons open store pages through ACTION_VIEW intents. The
 * constructor stores the context in a static field that readRawTextFile and both click handlers
 * read, so readRawTextFile works only after a dialog has been constructed. The info text is parsed
 * as HTML and then linkified. The rate button asks getGooglePlayStoreUrl whether an installed app
 * handles market links, and uses a web URL if none does.
 */
package phrases.statuts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AboutDialog extends Dialog {
	/**
	 * Static, so every instance shares it: the most recently constructed dialog's context is used,
	 * and the field stays null until the first construction.
	 */
	private static Context mContext = null;
	
	public AboutDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		TextView tv = findViewById(R.id.legal_text);
		// Only the two-letter language code is compared, so "de" picks legal_de and info_de
		// whatever the country. Any language outside en, es, de, fr, it and pt, such as "ru", gets
		// the unsuffixed legal and info resources.
		String lang = Locale.getDefault().getLanguage();
		if ("en".equals(lang))
			tv.setText(readRawTextFile(R.raw.legal_eng));
		else if ("es".equals(lang))
			tv.setText(readRawTextFile(R.raw.legal_es));
		else if ("de".equals(lang))
			tv.setText(readRawTextFile(R.raw.legal_de));
		else if ("fr".equals(lang))
			tv.setText(readRawTextFile(R.raw.legal_fr));
		else if ("it".equals(lang))
			tv.setText(readRawTextFile(R.raw.legal_it));
		else if ("pt".equals(lang))
			tv.setText(readRawTextFile(R.raw.legal_pt));
		else
			tv.setText(readRawTextFile(R.raw.legal));

		// The TextView variable is reused, so the link colour and Linkify below apply only to the
		// info text, not the legal text.
		tv = findViewById(R.id.info_text);
		if ("en".equals(lang))
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.info_eng)));
		else if ("es".equals(lang))
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.info_es)));
		else if ("de".equals(lang))
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.info_de)));
		else if ("fr".equals(lang))
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.info_fr)));
		else if ("it".equals(lang))
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.info_it)));
		else if ("pt".equals(lang))
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.info_pt)));
		else
			tv.setText(Html.fromHtml(readRawTextFile(R.raw.info)));
		
		// Linkify runs after the HTML is set, so plain URLs, e-mail addresses and phone numbers
		// left in the text also become clickable and are drawn in white.
		tv.setLinkTextColor(Color.WHITE);
		Linkify.addLinks(tv, Linkify.ALL);
		
		Button btMark = findViewById(R.id.markapp);
		btMark.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				String url = getGooglePlayStoreUrl(mContext, "phrases.statuts");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				mContext.startActivity(i); 
		    }
		});
		
		Button btApps = findViewById(R.id.ourapps);
		btApps.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	String url = "https://play.google.com/store/apps/developer?id=ExampleDeveloper"; 
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				mContext.startActivity(i); 
		    }
		});
	}
	
	/**
	 * The lines are joined with line breaks, so a file "a\nb" comes out as "a\nb". Returns null if
	 * reading fails partway.
	 */
	public static String readRawTextFile(int id) {
	    // readLine strips each terminator, and a newline is added only once text is non-empty.
	    // Trailing newlines are therefore lost and leading blank lines collapse: a file "\nb"
	    // comes out as "b".
	    InputStream inputStream = mContext.getResources().openRawResource(id);
	    InputStreamReader in = new InputStreamReader(inputStream);
	    BufferedReader buf = new BufferedReader(in);
	    String line;
	    StringBuilder text = new StringBuilder();
	    try {
	        while(( line = buf.readLine()) != null) text.append(text.length() > 0 ? "\n" : "").append(line);
	    } catch(IOException e) {
	        return null;
	    } finally {
	        // Closing the BufferedReader also closes the wrapped reader and stream; a failure on
	        // close is ignored so it cannot replace the text or null result.
	        try { buf.close(); } catch(IOException e) { }
	    }
	    return text.toString();
	}
	
	private String getGooglePlayStoreUrl(Context mContext, String mApp) {
		final PackageManager packageManager = mContext.getPackageManager();
		final Uri marketUri = Uri.parse("market://details?id=" + mApp);
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		if (marketIntent.resolveActivity(packageManager) != null) {
			return "market://details?id=" + mApp;
		}
		return "https://play.google.com/store/apps/details?id=" + mApp;
	}
}
