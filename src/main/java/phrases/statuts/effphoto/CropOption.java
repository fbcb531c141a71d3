/*
 * Plain holder. CropOptionAdapter reads title and icon to draw one chooser row, and appIntent is
 * carried along untouched here.
 */
package phrases.statuts.effphoto;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * A crop app offered in PhotoStatus's chooser: its name, icon and the intent that starts it.
 */
public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
