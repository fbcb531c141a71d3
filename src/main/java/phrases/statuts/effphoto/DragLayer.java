/*
 * Children are placed by the x, y kept in their LayoutParams: moveChild updates those and lays the
 * child out at once, onLayout reapplies them on every pass, and onMeasure sizes the layer to the
 * furthest child edge. Without a DragController the layer neither intercepts nor handles any
 * touch.
 */
package phrases.statuts.effphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The ViewGroup within which a view is dragged: each child sits at its own x, y (0, 0 at first),
 * touch events go through the DragController, and a drop leaves the view where it was let go and
 * stores that place as "left_text" / "top_text", which PhotoStatus.drawTextToBitmap reads.
 */
public class DragLayer extends ViewGroup {

	private DragController mDragController;

	public DragLayer(Context context) {
		super(context);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	void moveChild(View child, int x, int y) {
		// The cast holds only for children of this layer, whose params checkLayoutParams forces to
		// this LayoutParams type.
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		lp.x = x;
		lp.y = y;
		// Laying out at once lets the child follow the finger between layout passes, and the
		// stored x, y keep the next onLayout from snapping it back.
		child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
	}

	/**
	 * The dragged view, a child of this layer, stays at x, y.
	 */
	void onDrop(View view, int x, int y) {
		moveChild(view, x, y);
		// A drop may move the child past the current extent, so the layer is measured again.
		requestLayout();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("left_text", x);
		editor.putInt("top_text", y);
		// Only a drop writes the place; moves during the drag store nothing.
		editor.commit();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// A child at x 40 that is 100 wide reaches 140, so the wanted width is at least
				// 140 before resolveSize applies the parent's limits.
				width = Math.max(width, lp.x + child.getMeasuredWidth());
				height = Math.max(height, lp.y + child.getMeasuredHeight());
			}
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Params of another type keep only width and height, so the child starts at 0, 0.
		return new LayoutParams(p.width, p.height);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int x;
		public int y;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
