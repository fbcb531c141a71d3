/*
 * Configures one home-screen app widget. A multi-choice dialog picks categories, a list dialog
 * picks the background, an icon menu picks the text size, and a color picker picks the text color.
 * Each choice is kept in fields and previewed at once on textQuote and shape. onClick writes the
 * choices to the "widget_pref" SharedPreferences under keys ending in the widget id, redraws
 * through MyWidgetProvider.updateWidget and returns RESULT_OK. colorShapeFlag records whether
 * colorShape holds a drawable resource id (0) or an ARGB color (1).
 */
package phrases.statuts.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import phrases.statuts.R;
import phrases.statuts.effphoto.IconContextMenu;
import phrases.statuts.effphoto.pickcolor.ColorPickerDialog;

public class WidgetConfig extends Activity implements ColorPickerDialog.OnColorChangedListener {

	/**
	 * Each stored key is a prefix plus the widget id, e.g. WIDGET_COLOR with id 7 gives
	 * "widget_color_7".
	 */
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_THEME = "widget_theme_";
	public static final String WIDGET_THEME_SELECT = "widget_theme_select_";
	public static final String WIDGET_COLOR = "widget_color_";
	public static final String WIDGET_TEXTSIZE = "widget_textsize_";
	public static final String WIDGET_TEXTFACE = "widget_textface_";
	public static final String WIDGET_SHAPE = "widget_shape_";
	public static final String WIDGET_SHAPE_FLAG = "widget_shape_flag";

	int widgetID = 0;

	Intent resultValue;
	final String LOG_TAG = "myLogs";

	/**
	 * Indices into the widget_category array, in the order they were checked; onClick turns each
	 * index into an entry of widget_cat.
	 */
	ArrayList<Integer> selectedItems;
	private ColorPickerDialog mDialog;
	private RelativeLayout shape;
	/**
	 * Index of the single chosen category, or -1 when several are chosen.
	 */
	private int catpos = 0;

	/**
	 * Set to 1 just before the size menu is shown; the menu handler applies the size to the
	 * preview only when it is 1.
	 */
	private int MENU_SIZE = 1;

	private IconContextMenu iconContextMenu = null;

	private float mSize = 12;
	private int colorQuote = Color.parseColor("#0101A1");
	/**
	 * Holds a drawable id while colorShapeFlag is 0, or a picked color once it is 1.
	 */
	private int colorShape = R.drawable.appwidget_v14_bg;
	private int colorShapeFlag = 0;
	private TextView textQuote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate config");

		Resources res = getResources();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null){
			// Without extras widgetID keeps its initial 0, which equals INVALID_APPWIDGET_ID, so
			// the check below finishes the activity.
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Cancelled is the default result, so leaving without pressing save tells the host to drop
		// the widget.
		setResult(RESULT_CANCELED, resultValue);

		setContentView(R.layout.widget_config);

		textQuote = findViewById(R.id.update_text);

		shape = findViewById(R.id.layout);

		final CharSequence[] items = getResources().getStringArray(R.array.widget_category);

		selectedItems =  new ArrayList<Integer>();
		// Index 0 is preselected, so a save without opening the dialog stores category 0.
		selectedItems.add(0);

		final Button catChoose = findViewById(R.id.catchoose);
		final AlertDialog dialogCat = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dirs))
				.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
						// Index 0 acts as "all". Checking it checks every item except 1 and 13 and
						// leaves the list as [0, 2, 3, ...]. Unchecking it unchecks everything.
						if(indexSelected == 0) {
							selectedItems.clear();
							if (isChecked) {
								selectedItems.add(indexSelected);
								for(int i = 0; i < items.length; i++){
									if ((i != indexSelected) & (i != 1) & (i != 13)) {
										((AlertDialog) dialog).getListView().setItemChecked(i, true);
										selectedItems.add(i);
									}
								}
								((AlertDialog) dialog).getListView().setItemChecked(1, false);
								((AlertDialog) dialog).getListView().setItemChecked(13, false);
							} else {
								for(int i = 0; i < items.length; i++){
									if (i != indexSelected) {
										((AlertDialog) dialog).getListView().setItemChecked(i, false);
									}
								}
							}
						} else if(indexSelected == 1 || indexSelected == 13) {
							// Items 1 and 13 are exclusive: choosing one unchecks every other item
							// and leaves the list holding at most that index.
							selectedItems.clear();
							for(int i = 0; i < items.length; i++){
								if (i != indexSelected) {
									((AlertDialog) dialog).getListView().setItemChecked(i, false);
								}
							}
							if (isChecked) {
								selectedItems.add(indexSelected);
							} else if (selectedItems.contains(indexSelected)) {
								// The cast makes this remove by value rather than by position.
								selectedItems.remove((Integer) indexSelected);
							}
						} else {
							// removes the first entry of the list (by index)
							if(selectedItems.contains(0)) {
								// An exclusive or "all" index always sits first in the list, so
								// removing position 0 drops it. Example: from [0, 2, 3, 4],
								// unchecking 3 removes 0 and then 3, leaving [2, 4]. From [1],
								// checking 4 leaves [4].
								selectedItems.remove(0);
								((AlertDialog) dialog).getListView().setItemChecked(0, false);
							} else if(selectedItems.contains(1)) {
								selectedItems.remove(0);
								((AlertDialog) dialog).getListView().setItemChecked(1, false);
							} else if(selectedItems.contains(13)) {
								selectedItems.remove(0);
								((AlertDialog) dialog).getListView().setItemChecked(13, false);
							}
							if (isChecked) {
								selectedItems.add(indexSelected);
							} else if (selectedItems.contains(indexSelected)) {
								selectedItems.remove((Integer) indexSelected);
							}
						}
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// An empty selection falls back to index 0.
						if(selectedItems.size() == 0) selectedItems.add(0);
						// A single choice, or a list that starts with "all", stores its first
						// index as catpos. Any other multi-selection stores -1 and labels the
						// button with the first name plus ", ...".
						if((selectedItems.size() == 1) || (selectedItems.get(0) == 0)) {
							catpos = selectedItems.get(0);
							catChoose.setText(getStringFromArray(R.array.widget_category, selectedItems.get(0)));
						} else if(selectedItems.size() > 1) {
							catpos = -1;
							catChoose.setText(getStringFromArray(R.array.widget_category, selectedItems.get(0)) + ", ...");
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create();
		catChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCat.show();
			}
		});

		final String[] backgrounds = getResources().getStringArray(R.array.backgrounds);
		final ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, backgrounds);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.fill_color));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos){
				// Position 0 is the light drawable, and position 1 is the dark drawable, which
				// also forces white text. Position 2 opens the color picker for the background.
				if(pos == 0) {
					colorShapeFlag = 0;
					colorShape = R.drawable.appwidget_v14_bg;
					shape.setBackgroundResource(colorShape);
				} else if(pos == 1) {
					colorShapeFlag = 0;
					colorQuote = Color.WHITE;
					textQuote.setTextColor(colorQuote);
					colorShape = R.drawable.appwidget_v14_dark_bg;
					shape.setBackgroundResource(colorShape);
				} else if(pos == 2) {
					ColorDialog(WIDGET_SHAPE);
				}
			}
		});
		final AlertDialog dialog = builder.create();

		Button shapeColor = findViewById(R.id.shapecolor);
		shapeColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});

		// Menu ids 1 to 7 map to text sizes 12 to 18.
		iconContextMenu = new IconContextMenu(this, MENU_SIZE);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 12", -1, null, 12, 1);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 13", -1, null, 13, 2);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 14", -1, null, 14, 3);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 15", -1, null, 15, 4);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 16", -1, null, 16, 5);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 17", -1, null, 17, 6);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 18", -1, null, 18, 7);

		Button textSize = findViewById(R.id.sizefont);
		textSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MENU_SIZE = 1;
				iconContextMenu.createMenu(getString(R.string.select_size)).show();
			}
		});

		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				// An unknown id leaves mSize unchanged.
				switch (menuId) {
					case 1:
						mSize = 12;
						break;
					case 2:
						mSize = 13;
						break;
					case 3:
						mSize = 14;
						break;
					case 4:
						mSize = 15;
						break;
					case 5:
						mSize = 16;
						break;
					case 6:
						mSize = 17;
						break;
					case 7:
						mSize = 18;
						break;
				}
				if(MENU_SIZE == 1) {
					textQuote.setTextSize(mSize);
				}
			}
		});

		Button textColor = findViewById(R.id.textcolor);
		textColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorDialog(WIDGET_COLOR);
			}
		});

	}

	/**
	 * Saves every pending choice for this widget, redraws it and closes the screen.
	 */
	public void onClick(View v) {

		String catid;
		// A catpos of -1 marks a multiple selection, whose ids go only into catSelect. For example,
		// selection [2, 5] gives "id2, id5". Entries of widget_cat must parse as integers for
		// parseInt below.
		if(catpos < 0) {
			catid = "-1";
		} else {
			catid = getStringFromArray(R.array.widget_cat, catpos);
		}

		String catSelect = "";
		if(selectedItems.size() == 1) {
			// One selection stores a single widget_cat entry. Several are joined with ", ".
			catSelect = getStringFromArray(R.array.widget_cat, selectedItems.get(0));
		} else {
			for(int i = 0; i < selectedItems.size(); i++){
				if(i == 0) {
					catSelect = getStringFromArray(R.array.widget_cat, selectedItems.get(i));
				} else {
					catSelect = catSelect + ", " + getStringFromArray(R.array.widget_cat, selectedItems.get(i));
				}
			}
		}

		SharedPreferences sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// For a multi-selection the theme is stored as -1, and the categories are read from the
		// WIDGET_THEME_SELECT string.
		editor.putInt(WIDGET_THEME + widgetID, Integer.parseInt(catid));
		editor.putString(WIDGET_THEME_SELECT + widgetID, catSelect);
		editor.putInt(WIDGET_COLOR + widgetID, colorQuote);
		editor.putInt(WIDGET_SHAPE + widgetID, colorShape);
		editor.putInt(WIDGET_SHAPE_FLAG + widgetID, colorShapeFlag);
		editor.putFloat(WIDGET_TEXTSIZE + widgetID, mSize);
		// commit writes synchronously, so updateWidget reads the new values from sp.
		editor.commit();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// Обновляем виджет
		MyWidgetProvider.updateWidget(this, appWidgetManager, sp, widgetID);

		// resultValue already carries the widget id set in onCreate.
		setResult(RESULT_OK, resultValue);
		Log.d(LOG_TAG, "finish config " + widgetID);
		finish();
	}

	/**
	 * Opens a color picker seeded with the current background or text value. Only the background
	 * picker shows the alpha slider, so only that color can be translucent. Always returns false.
	 */
	private boolean ColorDialog(String key) {
		// Identity comparison; both callers pass the WIDGET_SHAPE or WIDGET_COLOR constant itself.
		int color = (key == WIDGET_SHAPE?colorShape:colorQuote);
		boolean mAlphaSliderEnabled = (key == WIDGET_SHAPE?true:false);
		boolean mHexValueEnabled = false;
		mDialog = new ColorPickerDialog(this, key, color);
		mDialog.setOnColorChangedListener(this, key);
		if(mAlphaSliderEnabled) {
			mDialog.setAlphaSliderVisible(true);
		}
		if(mHexValueEnabled) {
			mDialog.setHexValueEnabled(true);
		}
		mDialog.show();
		return false;
	}

	@Override
	public void onColorChanged(String key, int color) {
		// Only the WIDGET_SHAPE instance selects the background branch; any other key changes the
		// text color.
		if(key == WIDGET_SHAPE) {
			// Flag 1 marks colorShape as a color value rather than a drawable id.
			colorShapeFlag = 1;
			colorShape = color;
			shape.setBackgroundColor(color);
		} else {
			colorQuote = color;
			textQuote.setTextColor(color);
		}
	}

	/**
	 * Returns "" when the array or index is missing, since any exception is swallowed. For
	 * example, index 20 in a 15-entry array gives "".
	 */
	private String getStringFromArray(int id, int index) {
		String s = "";
		try {
			String[] bases = getResources().getStringArray(id);
			s = bases[index];
		} catch (Exception e) {}
		return s;
	}
}
