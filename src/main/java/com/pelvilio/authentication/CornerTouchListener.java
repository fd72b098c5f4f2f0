/*
 * Counts taps in the top band of a view. Seven taps within one 20-second series toggle the system
 * bar when they land in the right corner, and open the server selection screen when they land
 * elsewhere in the band. Both regions share one tap counter and one start time, and a tap outside
 * the band ends the series; only ACTION_DOWN events count.
 */
package com.pelvilio.authentication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelvilio.authentication.activities.SelectServerActivity;
import com.pelvilio.authentication.util.SystemBar;

public class CornerTouchListener implements View.OnTouchListener {

    /**
     * Time of the first tap in the current series, or 0 when no series is running; both regions
     * share it.
     */
    private long mTouchStart;
    private int mTouchCount;
    private final View mView;
    /**
     * Display size, read once in the constructor; its height is compared with the view's height to
     * choose between hiding and showing the bar.
     */
    private Point mScreenSize;
    private Context mContext;

    @SuppressLint("ShowToast")
    public CornerTouchListener(Context context, View v, WindowManager windowManager) {
        mContext = context;
        mView = v;
        mScreenSize = new Point();
        windowManager.getDefaultDisplay().getSize(mScreenSize);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent e) {

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            final int actionBarHeight = 117;
            final int topToolbarRegionWidth = 200;
            // With a view width of 1080, stripBox spans x 0..1080 and rightBox spans x 880..1080,
            // both at y 0..117. Rect.contains excludes the right and bottom edges, so a tap at
            // (900, 50) hits rightBox and a tap at (500, 50) hits only stripBox.
            Rect stripBox = new Rect(0, 0, mView.getWidth(), actionBarHeight);
            Rect rightBox = new Rect(mView.getWidth() - topToolbarRegionWidth, 0, mView.getWidth(), actionBarHeight);
            // The right box is tested first because stripBox spans the full width and would also
            // contain right-corner taps.
            if (rightBox.contains((int) e.getX(), (int) e.getY())) {
                // restart counting when the previous series of taps is older than 20 seconds
                if (System.currentTimeMillis() - mTouchStart > 20000) {
                    mTouchStart = 0;
                    mTouchCount = 0;
                }

                if (mTouchStart == 0)
                    mTouchStart = System.currentTimeMillis();

                mTouchCount++;

                if (mTouchCount >= 7) {
                    // Only the count resets here; mTouchStart keeps the old start, so later taps
                    // count against that same 20-second window.
                    mTouchCount = 0;
                    // we hide the bar
                    if (mScreenSize.y == v.getHeight()) {
                        if (SystemBar.hide(mContext)) {
                            Toast.makeText(mView.getContext(), "Hiding system bar", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // we show the bar
                    else {
                        if (SystemBar.show(mContext)) {
                            Toast.makeText(mView.getContext(), "Showing system bar", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            else if (stripBox.contains((int) e.getX(), (int) e.getY())) {
                if (System.currentTimeMillis() - mTouchStart > 20000) {
                    mTouchStart = 0;
                    mTouchCount = 0;
                }
                if (mTouchStart == 0)
                    mTouchStart = System.currentTimeMillis();
                mTouchCount++;
                if (mTouchCount >= 7) {
                    mTouchCount = 0;
                    Intent intent = new Intent(mContext, SelectServerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
            else {
                mTouchStart = 0;
                mTouchCount = 0;
            }
        }
        // Returning true consumes every touch, so the view's own touch handling never runs.
        return true;
    }
}
