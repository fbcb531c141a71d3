/*
 * Replaces ListPreference's single choice with check boxes. onPrepareDialogBuilder ticks the
 * entries found in the stored value and keeps a checked array in step with taps. onDialogClosed
 * turns that array back into the stored string.
 */
package phrases.statuts.newpopupmenu;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference that lets several entries be checked. The chosen entry values are stored as
 * one comma-separated String ("vk,ok,mm,fb,tw"); the change listener receives them as a
 * CharSequence[].
 */
public class MultiSelectListPreference extends ListPreference {

	private boolean[] checked;

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSelectListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		CharSequence[] values = getEntryValues();
		// A null value counts as empty, which splits to no items; "vk,fb" against values
		// vk,ok,mm,fb,tw ticks indexes 0 and 3.
		List<String> current = Arrays.asList(TextUtils.split(getValue() == null ? "" : getValue(), ","));
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			checked[i] = current.contains(values[i].toString());
		}
		// Entries supply the labels and must match the entry values in length, since both share
		// the checked indexes.
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel leaves the stored value as it was; checked is null if the dialog was never
		// prepared.
		if (!positiveResult || checked == null) {
			return;
		}
		CharSequence[] values = getEntryValues();
		List<CharSequence> chosen = new ArrayList<CharSequence>();
		for (int i = 0; i < values.length; i++) {
			if (checked[i]) {
				chosen.add(values[i]);
			}
		}
		CharSequence[] newValue = chosen.toArray(new CharSequence[chosen.size()]);
		if (callChangeListener(newValue)) {
			// Values join in entry order, e.g. "vk,fb"; nothing ticked stores an empty string. A
			// listener returning false vetoes the change.
			setValue(TextUtils.join(",", newValue));
		}
	}
}
