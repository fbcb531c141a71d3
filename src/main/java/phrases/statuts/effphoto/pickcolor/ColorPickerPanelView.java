/*
 * setColor stores the colour and invalidates, so the next onDraw paints three layers: a grey
 * background, a check of white and light grey 8 px squares inside a 2 px margin, then the colour
 * over that same inner area. The margin is left as a grey frame. An opaque colour hides the check
 * completely. onMeasure asks for 60 by 36 dp.
 */
package phrases.statuts.effphoto.pickcolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch: a grey frame filled with the colour; a translucent colour shows over a
 * black and white check.
 */
public class ColorPickerPanelView extends View {

	private static final int BORDER = 2;
	private static final int CHECK = 8;

	private int mColor = Color.BLACK;
	private Paint mPaint = new Paint();

	public ColorPickerPanelView(Context context) {
		this(context, null);
	}

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// resolveSize keeps the 60 by 36 dp wish unless the parent's spec fixes or caps the size;
		// at density 2 the wish is 120 by 72 px.
		setMeasuredDimension(resolveSize((int) (60 * d), widthMeasureSpec),
				resolveSize((int) (36 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		mPaint.setColor(Color.GRAY);
		canvas.drawRect(0, 0, w, h, mPaint);
		for (int y = BORDER; y < h - BORDER; y += CHECK) {
			for (int x = BORDER; x < w - BORDER; x += CHECK) {
				// Squares alternate by the parity of (x + y) / CHECK: at x=2, y=2 it is 4/8=0,
				// white; at x=10, y=2 it is 12/8=1, light grey; at x=10, y=10 it is 20/8=2, white
				// again.
				mPaint.setColor(((x + y) / CHECK) % 2 == 0 ? Color.WHITE : Color.LTGRAY);
				canvas.drawRect(x, y, Math.min(x + CHECK, w - BORDER), Math.min(y + CHECK, h - BORDER), mPaint);
			}
		}
		mPaint.setColor(mColor);
		canvas.drawRect(BORDER, BORDER, w - BORDER, h - BORDER, mPaint);
	}
}
