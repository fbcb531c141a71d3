/*
 * Builds a horizontal strip of icon buttons in a PopupWindow under an anchor view. add creates
 * items in order, and each is then given an icon. show builds a fresh row from the current items
 * on every call. A tap passes the item to the listener but does not close the window, so dismiss
 * is left to the caller.
 */
package phrases.statuts.newpopupmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of icons that drops down under the view it is shown for. Each icon stands for one item
 * (its title is the icon's description); a tap hands the item to the listener.
 */
public class PopupMenu {

	public interface OnItemSelectedListener {
		void onItemSelected(MenuItem item);
	}

	private final Context context;
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private OnItemSelectedListener listener;
	private CharSequence headerTitle;
	private PopupWindow window;

	public PopupMenu(Context context) {
		this.context = context;
	}

	public void setHeaderTitle(CharSequence title) {
		headerTitle = title;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public MenuItem add(int itemId, int titleRes) {
		MenuItem item = new MenuItem(itemId, context.getString(titleRes));
		items.add(item);
		return item;
	}

	public void show(View anchor) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The header title serves only as the row's content description.
		row.setContentDescription(headerTitle);
		// Each icon cell is 48 dp square with a sixth of that as padding: at density 2 that is 96
		// px with 16 px padding.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		int pad = size / 6;
		for (final MenuItem item : items) {
			ImageView icon = new ImageView(context);
			icon.setImageDrawable(item.getIcon());
			icon.setContentDescription(item.getTitle());
			icon.setPadding(pad, pad, pad, pad);
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemSelected(item);
					}
				}
			});
			row.addView(icon, new LinearLayout.LayoutParams(size, size));
		}
		// The last argument makes the window focusable; with a background set and outside touches
		// allowed, a tap outside closes it.
		window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFE0E0E0));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}
}
