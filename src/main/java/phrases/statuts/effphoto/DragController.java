/*
 * A touch down records the point, startDrag turns it into an offset within the view, each move
 * shifts the view by that offset, and the release maps the finger into each drop target's
 * coordinates to place it there. startDrag must follow a down on the same layer, or the offset
 * uses a stale point.
 */
package phrases.statuts.effphoto;

import java.util.ArrayList;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Runs a drag and drop sequence: startDrag picks up a view of a DragLayer at the point last
 * touched, the layer hands its touch events here while the drag lasts, the view follows the
 * finger, and the release drops it on the drop target under the finger.
 */
public class DragController {

	public static final int DRAG_ACTION_MOVE = 0;

	/**
	 * Tried in insertion order. If none matches, a release leaves the view where the last move put
	 * it and stores nothing.
	 */
	private ArrayList<DragLayer> mDropTargets = new ArrayList<DragLayer>();

	private boolean mDragging;
	private float mMotionDownX;
	private float mMotionDownY;
	private float mTouchOffsetX;
	private float mTouchOffsetY;
	private View mDragView;
	private DragLayer mDragSource;
	private final int[] mSourceLoc = new int[2];
	private final int[] mTargetLoc = new int[2];

	public DragController(Context context) {
	}

	public void addDropTarget(DragLayer target) {
		mDropTargets.add(target);
	}

	/**
	 * Picks up v, a child of source, at the point of the last touch down on source.
	 */
	public void startDrag(View v, DragLayer source, Object dragInfo, int dragAction) {
		mDragView = v;
		mDragSource = source;
		// A down at (120, 80) on a view cornered at (100, 50) gives (20, 30); a move to (200, 150)
		// then puts the corner at (180, 120).
		mTouchOffsetX = mMotionDownX - v.getLeft();
		mTouchOffsetY = mMotionDownY - v.getTop();
		mDragging = true;
	}

	/**
	 * Called by the layer for each touch event before its children get it; answers true while a
	 * drag runs, so that the layer keeps the events.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMotionDownX = ev.getX();
			mMotionDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				drop(ev.getX(), ev.getY());
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// Once this is true the layer takes over the gesture, so the remaining moves and the
		// release reach onTouchEvent.
		return mDragging;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragSource.moveChild(mDragView, (int) (ev.getX() - mTouchOffsetX),
					(int) (ev.getY() - mTouchOffsetY));
			break;
		case MotionEvent.ACTION_UP:
			drop(ev.getX(), ev.getY());
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	private void drop(float x, float y) {
		mDragSource.getLocationOnScreen(mSourceLoc);
		for (DragLayer target : mDropTargets) {
			target.getLocationOnScreen(mTargetLoc);
			// The finger point is moved from source to target coordinates through screen
			// positions: with the source at (0, 100), the target at (50, 300) and the finger at
			// (120, 400), the result is (70, 200).
			int tx = (int) x + mSourceLoc[0] - mTargetLoc[0];
			int ty = (int) y + mSourceLoc[1] - mTargetLoc[1];
			// The source layer always accepts, even when the finger has left its bounds.
			if (target == mDragSource || (tx >= 0 && ty >= 0 && tx < target.getWidth() && ty < target.getHeight())) {
				target.onDrop(mDragView, tx - (int) mTouchOffsetX, ty - (int) mTouchOffsetY);
				return;
			}
		}
	}

	private void endDrag() {
		mDragging = false;
		mDragView = null;
	}
}
