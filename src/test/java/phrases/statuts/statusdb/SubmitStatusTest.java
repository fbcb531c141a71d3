/*
 * Tests submitting a status to StatusesSite through SendStatus, keeping it locally in mystatuses,
 * and listing users' statuses in UserStatuses down to the RandomStatus pager, all with Russian
 * resources. fill picks a category in the spinner, types the text, sets the chkfvr checkbox and
 * presses send. message and waitFor then watch the alert dialog that answers.
 * StatusesSite.SUBMITTED and down are static and shared between tests, so submission counts are
 * compared with the size taken at the start, and serverUp resets down.
 */
package phrases.statuts.statusdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phrases.statuts.ExternalDbOpenHelper;
import phrases.statuts.FromMain;
import phrases.statuts.Main;
import phrases.statuts.R;
import phrases.statuts.RandomStatus;
import phrases.statuts.SendStatus;
import phrases.statuts.UserStatuses;
import stubserver.StatusesSite;

/** Submitting a status to the app's server (SendStatus) and the users' statuses (UserStatuses). */
@RunWith(stubserver.StubRunner.class)
@Config(qualifiers = "ru")
public class SubmitStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void serverUp() {
        StatusesSite.down = false;
    }

    @Test
    public void submittedStatusIsHeldSavedListedAndOpens() throws Exception {
        // The nanoTime suffix makes the text unique, so lookups by text find only this run's row.
        String text = "Статус от пользователя " + System.nanoTime();
        Main main = FromMain.start();
        main.findViewById(R.id.plus).performClick();
        FromMain.popup(2);
        SendStatus s = fill(FromMain.open(main, SendStatus.class), 3, text, true);
        waitFor(() -> message() != null && message().contains(app.getString(R.string.sendstatus3)));
        // The newest record in SUBMITTED holds the table, the category and the text that were
        // sent.
        StatusesSite.Submitted last = StatusesSite.SUBMITTED.get(StatusesSite.SUBMITTED.size() - 1);
        assertEquals("statuses", last.table);
        assertEquals(3, last.cat);
        assertEquals(text, last.status);
        // With chkfvr checked, the status is also saved locally under category 3.
        assertEquals(3, myCategory(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success dialog finishes SendStatus.
        assertTrue(s.isFinishing());

        // Row 1 of Main's list opens UserStatuses.
        shadowOf(main.getListView()).performItemClick(1);
        UserStatuses u = FromMain.open(main, UserStatuses.class);
        ListView list = u.getListView();
        waitFor(() -> list.getAdapter() != null);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are maps with the text under the "status" key.
            if (text.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("status"))) row = i;
        }
        assertTrue("listed", row >= 0);
        shadowOf(list).performItemClick(row);
        Intent next = shadowOf(u).getNextStartedActivity();
        assertEquals(RandomStatus.class.getName(), next.getComponent().getClassName());
        // sId indexes both parallel lists, sArray for texts and cArray for categories; the
        // category is kept as the string "3".
        assertEquals(text, next.getStringArrayListExtra("sArray").get(next.getIntExtra("sId", -1)));
        assertEquals("3", next.getStringArrayListExtra("cArray").get(next.getIntExtra("sId", -1)));
        // visible() attaches the views, so the pager lays out its pages and findViewsWithText can
        // reach the shown text.
        RandomStatus r = Robolectric.buildActivity(RandomStatus.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = r.findViewById(R.id.pager);
        // The pager opens at the sId page.
        assertEquals(next.getIntExtra("sId", -1), pager.getCurrentItem());
        ArrayList<View> shown = new ArrayList<>();
        pager.findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
    }

    @Test
    public void noCategoryOrOneLetterSendsNothingAndServerDownSaysSo() throws Exception {
        int held = StatusesSite.SUBMITTED.size();
        // Category 0 is refused with the sendstatus4 toast.
        send(0, "Без категории", false);
        assertEquals(app.getString(R.string.sendstatus4), ShadowToast.getTextOfLatestToast());
        // A one-letter text is refused with the mystatus5 toast.
        send(2, "Я", false);
        assertEquals(app.getString(R.string.mystatus5), ShadowToast.getTextOfLatestToast());
        assertEquals(held, StatusesSite.SUBMITTED.size());
        // Neither refused attempt reached the server or opened a dialog.
        assertEquals(null, message());

        StatusesSite.down = true;
        send(2, "Когда сервер лежит", true);
        // With the server down the dialog shows send_error, and nothing is added to SUBMITTED.
        waitFor(() -> message() != null && message().contains(app.getString(R.string.send_error)));
        assertEquals(held, StatusesSite.SUBMITTED.size());
        // The local copy is still saved under category 2, because chkfvr was checked.
        assertEquals(2, myCategory("Когда сервер лежит"));

        Intent open = new Intent(app, UserStatuses.class).putExtra("mId", 1);
        UserStatuses u = Robolectric.buildActivity(UserStatuses.class, open).setup().get();
        // With the server down, UserStatuses shows the no_source toast and stays open instead of
        // finishing.
        waitFor(() -> app.getString(R.string.no_source).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(u.isFinishing());
    }

    private SendStatus send(int category, String text, boolean alsoMine) {
        return fill(Robolectric.buildActivity(SendStatus.class).setup().get(), category, text, alsoMine);
    }

    private SendStatus fill(SendStatus s, int category, String text, boolean alsoMine) {
        Spinner cat = s.findViewById(R.id.catspin);
        cat.setSelection(category);
        // Idling after setSelection lets the spinner's selection callback run before the send
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) s.findViewById(R.id.statusSend)).setText(text);
        ((CheckBox) s.findViewById(R.id.chkfvr)).setChecked(alsoMine);
        s.findViewById(R.id.myButton).performClick();
        return s;
    }

    private int myCategory(String text) {
        ExternalDbOpenHelper h = new ExternalDbOpenHelper(app, "mystatuses");
        Cursor c = h.openDataBase().rawQuery("select category from mystatuses where statustext = ?",
                new String[] {text});
        // Returns -1 when no row has the text.
        int cat = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        h.close();
        return cat;
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
