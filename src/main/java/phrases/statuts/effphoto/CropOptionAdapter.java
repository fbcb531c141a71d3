/*
 * Turns a list of CropOption into rows of R.layout.my_list_row, putting each option's icon and
 * title into the row's option_icon and option_text views.
 */
package phrases.statuts.effphoto;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import phrases.statuts.R;

/**
 * Rows of the crop app chooser: the app's icon and name.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	private LayoutInflater mInflater;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.my_list_row, options);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		// A null convertView means no row can be reused. Otherwise a recycled row is refilled
		// below, so every field it shows must be set on each call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_list_row, group, false);
		}
		// getItem indexes the list given to the constructor.
		CropOption item = getItem(position);
		((ImageView) convertView.findViewById(R.id.option_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.option_text)).setText(item.title);
		return convertView;
	}
}
