/*
 * Holds one PopupMenu entry; PopupMenu.add fixes the id and title, and the icon is set afterwards.
 */
package phrases.statuts.newpopupmenu;

import android.graphics.drawable.Drawable;

/** One entry of a PopupMenu: its id, its title and its icon. */
public class MenuItem {
	private final int itemId;
	private final CharSequence title;
	private Drawable icon;

	MenuItem(int itemId, CharSequence title) {
		this.itemId = itemId;
		this.title = title;
	}

	public int getItemId() {
		return itemId;
	}

	CharSequence getTitle() {
		return title;
	}

	Drawable getIcon() {
		return icon;
	}

	/**
	 * Returns this so it chains after add; a null icon leaves the item's image empty.
	 */
	public MenuItem setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}
}
