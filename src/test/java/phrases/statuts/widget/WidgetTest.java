/*
 * Tests the home-screen widget end to end. ShadowAppWidgetManager places widgets, runUpdates runs
 * MyWidgetProvider.UpdateService for every queued start, and WidgetConfig is worked through its
 * dialogs. Each test then reads the widget view's text, colour and size and the WIDGET_PREF
 * preferences. Shown statuses are matched to their category in the statuses_en database, and the
 * favourites test writes mystatuses directly.
 */
package phrases.statuts.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.R;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class WidgetTest {
    private Context ctx;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    }

    /** Runs the UpdateService starts that wait, as the system would. */
    private void runUpdates() {
        Intent start;
        // getNextStartedService removes each start it returns, so the loop runs every queued
        // UpdateService start once, including starts queued while earlier ones ran, and stops when
        // none is left.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each start gets a fresh service: create, then onStartCommand with flags 0 and start
            // id 1.
            Robolectric.buildService(MyWidgetProvider.UpdateService.class, start).create().startCommand(0, 1);
        }
    }

    private TextView text(int id) {
        return (TextView) widgets.getViewFor(id).findViewById(R.id.update_text);
    }

    private String refresh(int id) {
        widgets.getViewFor(id).findViewById(R.id.refresh).performClick();
        runUpdates();
        return text(id).getText().toString();
    }

    /** Places a widget and sets it up in WidgetConfig: category entry, text colour, size entry, OK. */
    private int addWidget(int category, int color, int sizeEntry) {
        // Running the updates queued for the new id gives the widget its unconfigured content
        // before WidgetConfig opens.
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        runUpdates();
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, WidgetConfig.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
        config.findViewById(R.id.catchoose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // category is an index into the category dialog's list. The item is chosen and then
        // confirmed with the positive button.
        shadowOf(dialog).clickOnItem(category);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        config.findViewById(R.id.textcolor).performClick();
        // The colour picker itself isn't worked. Its callback is called directly with the colour
        // it would report.
        config.onColorChanged(WidgetConfig.WIDGET_COLOR, color); // what the colour picker reports
        config.findViewById(R.id.sizefont).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sizeEntry);
        ViewGroup form = (ViewGroup) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        // The OK button is taken as the last child of the form, so reordering the layout would
        // make this click land on something else.
        form.getChildAt(form.getChildCount() - 1).performClick(); // OK
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The text, colour and size checks read the views this run of updates produces.
        runUpdates();
        return id;
    }

    private int categoryOf(String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "statuses_en");
        Cursor c = helper.openDataBase().rawQuery("SELECT category FROM statuses WHERE statustext = ?", new String[] {text});
        // -100 marks a text missing from statuses. It can't equal any category, so the assert
        // fails and prints the text.
        int category = c.moveToFirst() ? c.getInt(0) : -100;
        c.close();
        helper.close();
        return category;
    }

    @Test
    public void configuredWidgetShowsItsCategoryInItsColourAndForgetsItOnRemoval() {
        int id = addWidget(5, Color.RED, 4); // "Funny", category 4; size 16
        SharedPreferences sp = ctx.getSharedPreferences(WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE);
        assertEquals(4, sp.getInt("widget_theme_" + id, 0));
        assertEquals(Color.RED, sp.getInt("widget_color_" + id, 0));
        String first = text(id).getText().toString();
        assertEquals(first, 4, categoryOf(first));
        assertEquals(Color.RED, text(id).getCurrentTextColor());
        assertEquals(16f, text(id).getTextSize(), 0.01f);

        String next = first;
        // A refresh may draw the same status again, so it is repeated up to 30 times until the
        // text changes.
        for (int i = 0; i < 30 && next.equals(first); i++) next = refresh(id);
        assertNotEquals(first, next);
        assertEquals(next, 4, categoryOf(next));

        int other = addWidget(0, Color.BLUE, 0);
        // The deletion broadcast goes straight to a new provider's onReceive, as the system would
        // deliver it.
        new MyWidgetProvider().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // No preference key of the removed widget, ending in _id or flagid, may remain, while the
        // other widget keeps its own.
        for (String key : sp.getAll().keySet()) assertFalse(key, key.endsWith("_" + id) || key.endsWith("flag" + id));
        assertEquals(Color.BLUE, sp.getInt("widget_color_" + other, 0));
    }

    @Test
    public void historyAndMyStatusesReadTheFavourites() {
        int history = addWidget(1, Color.BLACK, 0);
        // With empty tables the history widget shows nohistory and the my-statuses widget shows
        // nofvr.
        assertEquals(ctx.getString(R.string.nohistory), text(history).getText().toString());
        int mine = addWidget(13, Color.BLACK, 0);
        assertEquals(ctx.getString(R.string.nofvr), text(mine).getText().toString());

        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(ctx, "mystatuses");
        SQLiteDatabase db = helper.openDataBase();
        db.execSQL("INSERT INTO statuslog (statustext, vk, data) VALUES (?, 1, ?)",
                new Object[] {"sent yesterday", System.currentTimeMillis()});
        // A 141-character favourite still leaves nofvr showing, so the widget skips it.
        ExternalDbOpenHelper.addFVR(ctx, db, "a".repeat(141), 0);
        assertEquals(ctx.getString(R.string.nofvr), refresh(mine));
        ExternalDbOpenHelper.addFVR(ctx, db, "my own status", 0);
        // The helper is closed before the refreshes read the same database.
        helper.close();
        // The history widget shows the widget_mystatus text, a space, then the logged status.
        assertEquals(ctx.getString(R.string.widget_mystatus) + " sent yesterday", refresh(history));
        assertEquals("my own status", refresh(mine));
    }
}
