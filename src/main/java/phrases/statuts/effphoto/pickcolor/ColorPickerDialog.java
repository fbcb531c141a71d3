/*
 * mColor is the one current colour. The sliders, the hex field and the new-colour panel all show
 * it, kept in step by onProgressChanged, setColor and showHex, while the old panel keeps the
 * colour the dialog opened with. createView must finish before showHex runs, since showHex reads
 * both the alpha row and the hex field.
 */
package phrases.statuts.effphoto.pickcolor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import phrases.statuts.R;

/**
 * A colour chooser: sliders for red, green, blue and (when switched on) alpha, an optional hex
 * entry, the old and the new colour side by side; OK reports the new colour with the key.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	public interface OnColorChangedListener {
		public void onColorChanged(String key, int color);
	}

	private OnColorChangedListener mListener;
	private String mKey;
	private int mColor;

	private ColorPickerPanelView mOldColor;
	private ColorPickerPanelView mNewColor;
	private SeekBar[] mBars = new SeekBar[4];
	private LinearLayout mAlphaRow;
	private EditText mHexVal;

	public ColorPickerDialog(Context context, String key, int initialColor) {
		super(context);
		mKey = key;
		mColor = initialColor;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView comes after requestWindowFeature, as a Dialog needs its features before
		// content.
		setContentView(createView(context));
	}

	private View createView(Context context) {
		// 8 dp in pixels; the panels are 5 times that tall.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		LinearLayout panels = new LinearLayout(context);
		mOldColor = new ColorPickerPanelView(context);
		mOldColor.setColor(mColor);
		mNewColor = new ColorPickerPanelView(context);
		mNewColor.setColor(mColor);
		panels.addView(mOldColor, new LinearLayout.LayoutParams(0, pad * 5, 1));
		TextView arrow = new TextView(context);
		arrow.setText(" \u2192 ");
		panels.addView(arrow);
		panels.addView(mNewColor, new LinearLayout.LayoutParams(0, pad * 5, 1));
		root.addView(panels);

		String[] names = { "R", "G", "B", "A" };
		int[] values = { Color.red(mColor), Color.green(mColor), Color.blue(mColor), Color.alpha(mColor) };
		for (int i = 0; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(names[i]);
			label.setPadding(0, 0, pad, 0);
			row.addView(label);
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(values[i]);
			mBars[i].setOnSeekBarChangeListener(this);
			row.addView(mBars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			root.addView(row);
			// The alpha slider is built and stays live while hidden, so mColor keeps the initial
			// alpha.
			if (i == 3) {
				mAlphaRow = row;
				row.setVisibility(View.GONE);
			}
		}

		mHexVal = new EditText(context);
		mHexVal.setSingleLine(true);
		// Nine characters: '#' and up to eight hex digits.
		mHexVal.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
		mHexVal.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mHexVal.setVisibility(View.GONE);
		mHexVal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// Color.parseColor takes forms such as #RRGGBB and #AARRGGBB; without alpha
					// digits the colour becomes opaque and the alpha slider moves to 255.
					setColor(Color.parseColor(v.getText().toString().trim()));
				} catch (IllegalArgumentException e) {
					// The typed text is shown as the error, and the colour stays as it was.
					v.setError(v.getText());
				}
				// false leaves the action unconsumed, so the keyboard's default handling for Done
				// still runs.
				return false;
			}
		});
		root.addView(mHexVal);

		Button ok = new Button(context);
		ok.setText(R.string.ui_ok);
		ok.setOnClickListener(this);
		root.addView(ok);
		showHex();
		return root;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener, String key) {
		mListener = listener;
		// Replaces the key given to the constructor.
		mKey = key;
	}

	public void setAlphaSliderVisible(boolean visible) {
		mAlphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
		showHex();
	}

	public void setHexValueEnabled(boolean enable) {
		mHexVal.setVisibility(enable ? View.VISIBLE : View.GONE);
		showHex();
	}

	public int getColor() {
		return mColor;
	}

	private void setColor(int color) {
		// Each setProgress below may fire onProgressChanged and rebuild mColor from half-updated
		// bars; by the last bar that changes, the bars hold color in full again, so mColor ends
		// equal to it.
		mColor = color;
		mBars[0].setProgress(Color.red(color));
		mBars[1].setProgress(Color.green(color));
		mBars[2].setProgress(Color.blue(color));
		mBars[3].setProgress(Color.alpha(color));
		mNewColor.setColor(color);
		showHex();
	}

	private void showHex() {
		// 0x80FF0000 gives "80FF0000", shown as "#80FF0000" with the alpha row visible and as
		// "#FF0000" without it.
		String hex = String.format("%08X", mColor);
		mHexVal.setText("#" + (mAlphaRow.getVisibility() == View.VISIBLE ? hex : hex.substring(2)));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires for user drags and for setProgress calls alike, and the colour is rebuilt from all
		// four bars, not only the one that moved.
		mColor = Color.argb(mBars[3].getProgress(), mBars[0].getProgress(), mBars[1].getProgress(),
				mBars[2].getProgress());
		mNewColor.setColor(mColor);
		showHex();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			// With no listener, OK only dismisses the dialog.
			mListener.onColorChanged(mKey, mColor);
		}
		dismiss();
	}
}
