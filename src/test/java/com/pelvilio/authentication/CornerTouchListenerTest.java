/*
 * Sends raw touch-down events to the login page's WebView and checks two hidden gestures. Seven
 * taps along the top strip open SelectServerActivity. Seven taps in the top-right corner start a
 * root-command service that hides or shows the system bar. Setup points the config at port 9 on
 * loopback, builds the activity and sizes the view to the screen. Robolectric shadows then report
 * the activity or service started and the latest toast.
 */
package com.pelvilio.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.pelvilio.authentication.activities.LoginActivity;
import com.pelvilio.authentication.activities.SelectServerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CornerTouchListenerTest {

    private LoginActivity mActivity;
    private WebView mWebView;
    private Point mScreen = new Point();

    @Before
    public void openLoginPage() throws Exception {
        // Written before the activity is built, so its setup sees this server.
        ConfigFile.write("server=http://127.0.0.1:9\n");
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        mWebView = LoginActivityTest.webView(mActivity);
        mActivity.getWindowManager().getDefaultDisplay().getSize(mScreen);
        // Robolectric's WebView is never laid out: give it the window's size.
        resize(mScreen.y);
    }

    private void resize(int height) {
        // mLeft and mTop stay zero, so the view spans the full screen width and the given height.
        ReflectionHelpers.setField(mWebView, "mRight", mScreen.x);
        ReflectionHelpers.setField(mWebView, "mBottom", height);
    }

    /**
     * Only ACTION_DOWN is sent, with no ACTION_UP, so each call counts as one tap; each event
     * takes the current uptime.
     */
    private void tap(int times, float x, float y) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        }
    }

    @Test
    public void sevenTapsOnTopStripOpenServerSelection() {
        // Twelve taps on the strip with one tap at y=300 in between do not open anything, so that
        // tap must end the run; the thirteenth strip tap makes seven in a row.
        tap(6, 10, 10);
        tap(1, 10, 300);
        tap(6, 10, 10);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        tap(1, 10, 10);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SelectServerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sevenTapsInCornerToggleSystemBar() {
        Application app = RuntimeEnvironment.getApplication();
        // x is 10 px from the right edge and y is 10, the top-right corner.
        tap(7, mScreen.x - 10, 10);
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals("com.pelvilio.updater.RootExecutor", hide.getComponent().getClassName());
        assertEquals("service call activity 42 s16 com.android.systemui", hide.getStringExtra("command"));
        assertEquals("Hiding system bar", ShadowToast.getTextOfLatestToast());

        // With the view 50 px shorter than the display, the same corner gesture is expected to
        // send the show command instead of the hide command.
        resize(mScreen.y - 50);
        tap(7, mScreen.x - 10, 10);
        assertEquals("am startservice -n com.android.systemui/.SystemUIService",
                shadowOf(app).getNextStartedService().getStringExtra("command"));
        assertEquals("Showing system bar", ShadowToast.getTextOfLatestToast());
    }
}
