/*
 * Items are collected through addItem into one adapter, and createMenu wraps that adapter in an
 * AlertDialog. A tap looks the item up by position and passes its action id to the listener set
 * with setOnClickListener. The dialog id is only stored and handed back by getDialogId.
 */
package phrases.statuts.effphoto;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import phrases.statuts.R;

/**
 * A dialog list of items, each with an optional icon, an optional font (an asset path) and its
 * text size; a tap reports the item's action id to the listener.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		public abstract void onClick(int menuId);
	}

	private Activity parentActivity;
	private int dialogId;
	private IconMenuAdapter menuAdapter;
	/**
	 * While null, a tap only closes the dialog.
	 */
	private IconContextMenuOnClickListener clickHandler = null;

	public IconContextMenu(Activity parent, int id) {
		this.parentActivity = parent;
		this.dialogId = id;
		// Every dialog createMenu builds shares this adapter, so they all list the same items.
		menuAdapter = new IconMenuAdapter();
	}

	/**
	 * iconRes -1 shows no icon; font null keeps the default typeface.
	 */
	public void addItem(Resources res, CharSequence title, int iconRes, String font, int textSize, int actionId) {
		// getDrawable runs only for a real resource id, so -1 never reaches the resources.
		Drawable icon = iconRes == -1 ? null : res.getDrawable(iconRes);
		menuAdapter.items.add(new IconContextMenuItem(title, icon, font, textSize, actionId));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public int getDialogId() {
		return dialogId;
	}

	public Dialog createMenu(String menuTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's position, the same index the item was added at.
				IconContextMenuItem item = (IconContextMenuItem) menuAdapter.getItem(which);
				if (clickHandler != null) {
					clickHandler.onClick(item.actionTag);
				}
			}
		});
		builder.setInverseBackgroundForced(true);
		return builder.create();
	}

	private class IconMenuAdapter extends BaseAdapter {
		private ArrayList<IconContextMenuItem> items = new ArrayList<IconContextMenuItem>();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The action id doubles as the row id, so two items with the same action id share a
			// row id.
			return items.get(position).actionTag;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconContextMenuItem item = items.get(position);
			if (convertView == null) {
				convertView = parentActivity.getLayoutInflater().inflate(R.layout.my_list_row, parent, false);
			}
			ImageView icon = convertView.findViewById(R.id.option_icon);
			icon.setImageDrawable(item.image);
			// GONE rather than an empty image, so the text takes the icon's room. It is set on
			// every call because a recycled row may carry another item's state.
			icon.setVisibility(item.image == null ? View.GONE : View.VISIBLE);
			TextView text = convertView.findViewById(R.id.option_text);
			text.setText(item.text);
			// Sizes are read as scale-independent pixels, so they follow the user's font setting.
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
			// A font path is loaded from the app's assets each time the row is drawn.
			text.setTypeface(item.font == null ? Typeface.DEFAULT
					: Typeface.createFromAsset(parentActivity.getAssets(), item.font));
			return convertView;
		}
	}

	private class IconContextMenuItem {
		final CharSequence text;
		final Drawable image;
		final String font;
		final int textSize;
		final int actionTag;

		IconContextMenuItem(CharSequence title, Drawable image, String font, int textSize, int actionTag) {
			this.text = title;
			this.image = image;
			this.font = font;
			this.textSize = textSize;
			this.actionTag = actionTag;
		}
	}
}
