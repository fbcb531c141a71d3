/*
 * An ArrayAdapter over the row texts that also fills each row's icon from a TypedArray at the same
 * position. The array must therefore hold at least as many drawables as there are texts. Rows
 * handed back as convertView are refilled rather than inflated again.
 */
package phrases.statuts;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/** Rows of the main list: the icon from the typed array and the text at the same position. */
public class ImageAndTextAdapter extends ArrayAdapter<String> {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private final TypedArray icons;

	public ImageAndTextAdapter(Context context, int rowLayout, String[] texts, TypedArray icons) {
		super(context, rowLayout, texts);
		this.inflater = LayoutInflater.from(context);
		this.rowLayout = rowLayout;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; otherwise rowLayout is inflated, and it must contain
		// option_icon and option_text for the lookups below.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		ImageView icon = row.findViewById(R.id.option_icon);
		TextView text = row.findViewById(R.id.option_text);
		icon.setImageDrawable(icons.getDrawable(position));
		text.setText(getItem(position));
		return row;
	}
}
