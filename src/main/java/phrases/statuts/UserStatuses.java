/*
 * Shows a list of statuses fetched from a server and lets the user open, copy, share, save as
 * favourite or post each one to a social network screen. onCreate builds the header from the "mId"
 * extra, loads the ad banner and a one-time promo image, then starts UserDataLoad. That task POSTs
 * a table name, parses the XML reply into statusList plus the parallel cArray and sArray, and on
 * success setUpList binds statusList to the ListView. A tap opens RandomStatus with the row
 * position and both arrays. A long press builds a context menu whose group id carries the row
 * index, and onContextItemSelected reads it back to act on that same row.
 */
package phrases.statuts;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import phrases.statuts.effphoto.PhotoStatus;
import phrases.statuts.facebook.FacebookActivity;
import phrases.statuts.moimir.MMActivity;
import phrases.statuts.newpopupmenu.GoogleAdListener;
import phrases.statuts.odnoklassniki.OKActivity;
import phrases.statuts.twitter.TwitterActivity;
import phrases.statuts.vkontakte.VkontakteActivity;

public class UserStatuses extends ListActivity {
    // XML node keys
    static final String KEY_ITEM = "item"; // parent node
    /**
     * Read from the first answer element; only the value "OK" makes the loader read the item
     * elements.
     */
    static final String KEY_RESULT = "result";
    static final String KEY_ANS = "answer";

    /**
     * Child tags read from each item element into one row map.
     */
    static final String KEY_CAT = "category";
    static final String KEY_ADDTIME = "addtime";
    static final String KEY_STATUS = "status";
    static final String KEY_CODE = "code";

    /**
     * Endpoint that UserDataLoad POSTs the table parameter to.
     */
    private static final String URL = "http://statuses.example/cgi-bin/apps/showstatus.cgi";
    /**
     * Set both in onCreate and in doInBackground; the POSTed value comes from the local variable
     * in doInBackground.
     */
    String TABLE_NAME;

    /**
     * Local database opened through ExternalDbOpenHelper when a status is saved as favourite.
     */
    private static final String DB_MY = "mystatuses";
    private static final String TABLE_STNEW = "stnew";

    /**
     * Menu item ids set in onCreateContextMenu and matched by the switch in onContextItemSelected.
     */
    public static final int IDM_VK = 201;
    public static final int IDM_MAILRU = 202;
    public static final int IDM_COPY = 203;
    public static final int IDM_SEND = 204;
    public static final int IDM_VKs = 205;
    public static final int IDM_OKs = 206;
    public static final int IDM_FBs = 207;
    public static final int IDM_TWs = 208;
    public static final int IDM_MMs = 209;
    public static final int IDM_EDIT_SEND = 210;
    public static final int IDM_FVR = 211;
    public static final int IDM_PH = 212;

    ProgressDialog pDialog;
    /**
     * One map per item element, keyed by KEY_CODE, KEY_CAT, KEY_STATUS and KEY_ADDTIME; a row's
     * index here is its ListView position. It stays null until the loader runs.
     */
    ArrayList<HashMap<String, String>> statusList;

    /**
     * Status texts and categories, in the same order as statusList.
     */
    private ArrayList<String> sArray;
    private ArrayList<String> cArray;
    private SimpleAdapter adapter;
    private ListView listView;

    /**
     * "Error" after a failed load and null after a successful one; onPostExecute chooses between
     * the toast and the list by this value.
     */
    String loadState;

    private SQLiteDatabase database;

    /**
     * Row map most recently looked up by the context menu code.
     */
    private HashMap<String, String> statuses;
    /**
     * Passed as the "mId" extra to RandomStatus on every tap.
     */
    private int menuIndex = 1;

    @SuppressLint("Recycle")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smslist);

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new GoogleAdListener(UserStatuses.this, adView));
        adView.loadAd(adRequest);

        // The launching intent must carry extras; "mId" indexes both senderMenu and sender_icons.
        int mId = getIntent().getExtras().getInt("mId");

        // Yields an empty header text when mId is outside senderMenu.
        String senderName = getStringFromArray(R.array.senderMenu, mId);
        TypedArray myPics = getResources().obtainTypedArray(R.array.sender_icons);
        ImageView imageView1 = findViewById(R.id.option_icon1);
        // выделение нужной иконки
        int img1 = myPics.getResourceId(mId, -1);
        // The resource id is read before recycle, because the TypedArray must not be used after it
        // is recycled.
        myPics.recycle();
        TextView headerText = findViewById(R.id.hello);
        // блок назначения картинки
        imageView1.setImageResource(img1);
        headerText.setText(senderName);

        String lang = Locale.getDefault().getLanguage();

        ImageButton btnLeft = findViewById(R.id.more);
        // View.INVISIBLE hides the button but keeps its space in the layout.
        btnLeft.setVisibility(View.INVISIBLE);
        btnLeft.setClickable(false);

        // Private preference file that remembers whether the promo image was tapped.
        final SharedPreferences adsLink = getSharedPreferences("st_adsLink", Context.MODE_PRIVATE);

        ImageView lovesms = findViewById(R.id.sms_sender);
        final SharedPreferences.Editor editor = adsLink.edit();

        // Once the flag is true, the image is hidden and takes no clicks on every later launch.
        boolean noAds = adsLink.getBoolean("lovesms", false);
        if (noAds) {
            lovesms.setVisibility(View.INVISIBLE);
            lovesms.setClickable(false);
        } else {
            lovesms.setImageResource(R.drawable.lovesms);
            lovesms.setOnClickListener(new View.OnClickListener() { // действие при нажатии
                @Override
                public void onClick(View view) {
                    String url = getGooglePlayStoreUrl("com.lovesmslist");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // The flag is saved after the store is opened; commit writes it synchronously.
                    editor.putBoolean("lovesms", true);
                    editor.commit();
                }
            });
        }

        if ("en".equals(lang)) {
            TABLE_NAME = TABLE_STNEW; // подставляем имя таблицы
        } else {
            TABLE_NAME = TABLE_STNEW;
        }

        // Loading runs off the main thread; the list is attached only in onPostExecute.
        new UserDataLoad().execute();
    }

    /**
     * Creates the dialog once and reuses it on later calls; it cannot be cancelled, so the user
     * waits for the load to end.
     */
    private void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    private void dismissProgressDialog() {
        // The null and isShowing checks let both onPostExecute and onDestroy call this, in either
        // order.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super keeps the dialog from staying attached to the window of a
        // destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Both longs are narrowed to int. RandomStatus receives the position as "sId" with the full
     * arrays, so it can index sArray and cArray itself.
     */
    private void showOneStatus(long id, long id2) {
        Bundle bundle = new Bundle();
        int mId = (int) id;
        int sId = (int) id2;
        bundle.putInt("mId", mId);
        bundle.putInt ("sId", sId);
        bundle.putStringArrayList("cArray", cArray);
        bundle.putStringArrayList("sArray", sArray);
        Intent intent = new Intent(this, RandomStatus.class);
        intent.putExtras(bundle);
        int requestCode = 1;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Each row shows the KEY_STATUS value of its map in the R.id.status view of my_list_row2.
     */
    private void setUpList() {
        int[] to = new int[]{R.id.status};
        adapter = new SimpleAdapter(
                getApplicationContext(),
                statusList,
                R.layout.my_list_row2,
                new String[]{KEY_STATUS},
                to);

        setListAdapter(adapter);
        listView = getListView();
        // Enables long-press menus, handled by onCreateContextMenu.
        registerForContextMenu(getListView());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first argument is always menuIndex, which is 1. The second is the tapped row's
                // position, because SimpleAdapter uses positions as ids.
                showOneStatus(menuIndex, id);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Adapter listAdapter = getListAdapter();
        // SimpleAdapter reports an item's position as its id, so listItemId is an index into
        // statusList. It is stored as each menu item's group id so that onContextItemSelected can
        // find the same row again through getGroupId.
        int listItemId = (int) listAdapter.getItemId((int) info.id);
        statuses = new HashMap<>();
        statuses = statusList.get(listItemId);
        String status = statuses.get(KEY_STATUS);
        String nets;

        // nets is a comma-separated list of network codes; its default depends on the device
        // language.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String lang = Locale.getDefault().getLanguage();
        if ("ru".equals(lang)) {
            nets = prefs.getString("nets_checked", "vk,ok,mm,fb,tw");
        } else {
            nets = prefs.getString("nets_checked", "fb,tw");
        }
        // Plain substring tests, so a code is matched wherever it appears in the string.
        Boolean vk = nets.contains("vk");
        Boolean ok = nets.contains("ok");
        Boolean mm = nets.contains("mm");
        Boolean fb = nets.contains("fb");
        Boolean tw = nets.contains("tw");

        if (vk) {
            menu.add(listItemId, IDM_VKs, 0, R.string.menu_vkcoms);
        }
        if (ok) {
            menu.add(listItemId, IDM_OKs, 0, R.string.menu_okrus);
        }
        if (mm) {
            menu.add(listItemId, IDM_MMs, 0, R.string.menu_mmrus);
        }
        if (fb) {
            menu.add(listItemId, IDM_FBs, 0, R.string.menu_fbcoms);
        }
        // A 140-character status gets the TwitterActivity item when "tw" is in nets; a
        // 141-character one never does.
        if (status.length() < 141) {
            if (tw)
                menu.add(listItemId, IDM_TWs, 0, R.string.menu_twcoms);
        }
        // Under 251 characters the edit item is always added, but the photo item needs vk, fb or
        // tw. For example, a 200-character status with nets "ok,mm" gets edit but no photo item.
        if (status.length() < 251) {
            if (vk | fb | tw) menu.add(listItemId, IDM_PH, 0, R.string.menu_photos);
            menu.add(listItemId, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
        }
        // These three items are added for every row whatever its length or the chosen networks.
        menu.add(listItemId, IDM_COPY, 0, R.string.menu_copy);
        menu.add(listItemId, IDM_FVR, 0, R.string.menu_fvr);
        menu.add(listItemId, IDM_SEND, 0, R.string.menu_send);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id set in onCreateContextMenu is the row's index in statusList, so this reads
        // the row that was long-pressed.
        int listItemId = item.getGroupId();
        statuses = statusList.get(listItemId);
        String status = statuses.get(KEY_STATUS);
        // Each handled case sets the toast message; the toast below is shown after every case.
        CharSequence text="";
        switch (item.getItemId()) {
            case IDM_VKs:
                // Each network-dependent case starts its screen only when isOnline is true,
                // otherwise it shows the no-internet message.
                if (isOnline()) {
                    text = getString(R.string.send_vk);
                    Intent intent = new Intent(this, VkontakteActivity.class);
                    intent.putExtra("status", status);
                    startActivity(intent);
                } else {
                    text = getString(R.string.send_noinet);
                }

                break;
            case IDM_MMs:
                if (isOnline()) {
                    text = getString(R.string.send_mailru);
                    Intent intent = new Intent(this, MMActivity.class);
                    intent.putExtra("status", status);
                    startActivity(intent);
                } else {
                    text = getString(R.string.send_noinet);
                }

                break;
            case IDM_OKs:
                if (isOnline()) {
                    text = getString(R.string.send_ok);
                    Intent intent = new Intent(this, OKActivity.class);
                    intent.putExtra("status", status);
                    startActivity(intent);
                } else {
                    text = getString(R.string.send_noinet);
                }

                break;
            case IDM_FBs:
                if (isOnline()) {
                    text = getString(R.string.send_fb);
                    Intent intent = new Intent(this, FacebookActivity.class);
                    intent.putExtra("status", status);
                    startActivity(intent);
                } else {
                    text = getString(R.string.send_noinet);
                }

                break;
            case IDM_TWs:
                if (isOnline()) {
                    text = getString(R.string.send_tw);
                    Intent intent = new Intent(this, TwitterActivity.class);
                    intent.putExtra("status", status);
                    startActivity(intent);
                } else {
                    text = getString(R.string.send_noinet);
                }

                break;
            case IDM_COPY:
                text = getString(R.string.send_copy);
                // Below API 11 only the older android.text clipboard exists; newer systems take a
                // ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clippy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clippy.setText(status);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text", status);
                    clipboard.setPrimaryClip(clip);
                }

                break;
            case IDM_SEND:
                text = getString(R.string.send_share);
                // The chooser lets the user pick any app that accepts plain text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.send_share2)));

                break;
            case IDM_EDIT_SEND:
                if (isOnline()) {
                    text = getString(R.string.send_edit);
                    Intent intent = new Intent(this, MyStatusActivity.class);
                    intent.putExtra("status", status);
                    startActivity(intent);
                } else {
                    text = getString(R.string.send_noinet);
                }

                break;
            case IDM_FVR:
                text = getString(R.string.send_fvr);
                // Opens the local database, stores the status with its category parsed as an int,
                // and closes the helper. Integer.parseInt throws if the category text is not a
                // number.
                ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
                database = dbOpenHelper.openDataBase();
                String cat = statuses.get(KEY_CAT);
                ExternalDbOpenHelper.addFVR(this, database, status, Integer.parseInt(cat));
                dbOpenHelper.close();
                break;
            case IDM_PH:
                if (isOnline()) {
                    text = getString(R.string.send_ph);
                    Intent intent = new Intent(this, PhotoStatus.class);
                    intent.putExtra("status", status);
                    startActivity(intent);
                } else {
                    text = getString(R.string.send_noinet);
                }

                break;

            default:
                // Unknown ids are passed to the superclass, but the method still returns true.
                super.onContextItemSelected(item);
        }
        // выводим уведомление
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Returning true marks the selection as handled.
        return true;
    }

    /**
     * Runs in three steps: onPreExecute shows the dialog on the UI thread, doInBackground fetches
     * and parses the XML, and onPostExecute shows either the list or an error toast.
     */
    public class UserDataLoad extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the no-source message, or the server's own result text, for the error toast.
         */
        private String result;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... args) {

            String lang = Locale.getDefault().getLanguage();
            String table;
            if ("en".equals(lang)) {
                table = TABLE_STNEW; // подставляем имя таблицы
                TABLE_NAME = table;
            } else {
                table = TABLE_STNEW;
                TABLE_NAME = table;
            }
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();

            // The table name is the only POST parameter.
            params.add(new BasicNameValuePair("table", table));

            // Hashmap for ListView
            statusList = new ArrayList<>();

            XMLParserPost parser = new XMLParserPost();

            String xml = parser.getXmlFromUrlPost(URL, params); // getting xml

            // A reply of "non", an empty reply or a body containing "404 Not Found" is treated as
            // failure, with the no_source message.
            if ("non".equals(xml)|xml.contains("404 Not Found")|"".equals(xml)) {
                loadState = "Error";
                result = getString(R.string.no_source);
            } else {

                Document doc = parser.getDomElement(xml); // getting DOM element

                NodeList nl = doc.getElementsByTagName(KEY_ANS);
                // Only the first answer element is checked for its result value.
                Element e2 = (Element) nl.item(0);
                result = parser.getValue(e2, KEY_RESULT);
                // Any value other than "OK" sets Error while result keeps the server text, which
                // is then toasted.
                if ("OK".equals(result)) {

                    // Clears any error left by an earlier load.
                    loadState = null;

                    NodeList nl2 = doc.getElementsByTagName(KEY_ITEM);
                    // cArray and sArray are filled in the same loop as statusList, so all three
                    // share one index. RandomStatus gets both arrays together with the tapped
                    // row's position.
                    cArray = new ArrayList<>();
                    sArray = new ArrayList<>();
                    // looping through all item nodes <item>
                    for (int i = 0; i < nl2.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        // Each item gives one row map and one entry in each array, which keeps the
                        // three indexes aligned.
                        Element e = (Element) nl2.item(i);
                        // adding each child node to HashMap key => value

                        map.put(KEY_CODE, parser.getValue(e, KEY_CODE));
                        map.put(KEY_CAT, parser.getValue(e, KEY_CAT));
                        map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));

                        map.put(KEY_ADDTIME, parser.getValue(e, KEY_ADDTIME));

                        // adding HashList to ArrayList
                        statusList.add(map);

                        //выделение массивов категорий и статусов
                        cArray.add(parser.getValue(e, KEY_CAT));
                        sArray.add(parser.getValue(e, KEY_STATUS));

                    }

                } else {
                    loadState = "Error";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Skips the UI work when the activity is closing; onDestroy dismisses the dialog in
            // that case.
            if (!UserStatuses.this.isFinishing()) {
                if ("Error".equals(loadState)) {
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                } else {
                    setUpList();
                }
                // Runs after both outcomes, so the dialog always closes while the activity is
                // alive.
                dismissProgressDialog();
            }

        }
    }

    /**
     * Returns an empty string on any exception, such as an index past the end of the array.
     */
    private String getStringFromArray(int array, int num) {
        String result;
        try {
            String[] ans = getResources().getStringArray(array);
            result = ans[num];

        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * True when an active network is connected or connecting; the server is not contacted.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    // This method is used to get the URI for a particular application id
    // in the Google Play Store, using the market:// URI scheme.
    // If Google Play Store, or some other application capable of
    // processing market:// URIs are not present, the returned URI
    // will point to the web version of the Google Play Store.
    public String getGooglePlayStoreUrl(String mApp) {
        PackageManager mPM = UserStatuses.this.getApplicationContext().getPackageManager();

        Uri mUri = Uri.parse("market://details?id=" + mApp);
        Intent mIntent = new Intent(Intent.ACTION_VIEW).setData(mUri);

        if (mIntent.resolveActivity(mPM) != null) {
            return "market://details?id=" + mApp;
        } else {
            return "https://play.google.com/store/apps/details?id=" + mApp;
        }
    }

}
