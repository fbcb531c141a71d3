/*
 * Built through newInstance, which stores the status in the arguments bundle so the text is there
 * again when the fragment is recreated. onCreateView shows it centred at size 20 (scaled units)
 * with 16 dp padding, inside a ScrollView so that long statuses can scroll.
 */
package phrases.statuts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** One page of the status pager: the status text. */
public class PageFragment extends Fragment {

	static final String ARGUMENT_STATUS = "status";

	public static PageFragment newInstance(String status) {
		PageFragment pageFragment = new PageFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARGUMENT_STATUS, status);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setText(getArguments().getString(ARGUMENT_STATUS));
		text.setTextSize(20);
		text.setGravity(Gravity.CENTER);
		// 16 dp in pixels: at density 2.0 the padding is 32 px.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(text);
		return scroll;
	}
}
