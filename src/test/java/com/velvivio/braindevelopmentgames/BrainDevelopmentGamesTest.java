/*
 * Robolectric tests that launch the activity before each test and drive it through the page bridge
 * named Interface, the web view's touch listener, the decor view's system-UI listener, key events
 * and the main looper. Each test starts from the state launch leaves: the index page loaded, the
 * screen kept on and the bars hidden. Bridge calls whose effect shows up only on the main thread
 * are followed by idling the main looper before asserting, so any work they post has run.
 */
package com.velvivio.braindevelopmentgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.security.Permission;
import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrainDevelopmentGamesTest
{
    /** The flags updateNavBarVisibility builds while childLock is true. */
    private static final int HIDDEN = 8 | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private BrainDevelopmentGames activity;
    private CordovaWebView webView;
    private View decor;
    /** The bridge as page script reaches it: the object the web view holds as Interface. */
    private JavascriptInterface bridge;

    @Before
    public void launch()
    {
        // setup() takes the activity through create, start and resume, so the views, listeners and
        // bridge are in place.
        activity = Robolectric.buildActivity(BrainDevelopmentGames.class).setup().get();
        // The cast makes setup fail if the view with id 100 is not the Cordova web view.
        webView = (CordovaWebView) activity.findViewById(100);
        decor = activity.getWindow().getDecorView();
        // The shadow returns the object registered with the web view under that name.
        bridge = (JavascriptInterface) shadowOf(webView).getJavascriptInterface("Interface");
    }

    @Test
    public void launchLoadsConfigPageFullScreenWithBridge() throws Exception
    {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("www/index.html"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        assertFalse(webView.isMotionEventSplittingEnabled());
        // Launch alone leaves the bars hidden, with no focus change or listener call needed.
        assertEquals(HIDDEN, decor.getSystemUiVisibility());
        assertNotNull(bridge);
    }

    @Test
    public void barsHiddenAgainWhenShownOrOnFocus()
    {
        View.OnSystemUiVisibilityChangeListener listener = shadowOf(decor).getOnSystemUiVisibilityChangeListener();

        decor.setSystemUiVisibility(0);
        // A change that still reports FULLSCREEN is left alone, so the zero set just before stays.
        listener.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0, decor.getSystemUiVisibility());

        // A change reporting zero flags means the bars came back, and the listener applies HIDDEN
        // again.
        listener.onSystemUiVisibilityChange(0);
        assertEquals(HIDDEN, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Regaining window focus also applies HIDDEN, independent of the listener.
        activity.onWindowFocusChanged(true);
        assertEquals(HIDDEN, decor.getSystemUiVisibility());
    }

    @Test
    public void multiTouchIsConsumedSingleTouchPassedOn()
    {
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
        // Two pointers make the listener return true, consuming the event, while one pointer
        // returns false so the web view handles it.
        assertTrue(listener.onTouch(webView, touch(2)));
        assertFalse(listener.onTouch(webView, touch(1)));
    }

    @Test
    public void backKeyIgnoredUnderChildLock()
    {
        // The lock is on after launch, so a full back press leaves the activity running.
        pressBack();
        assertFalse(activity.isFinishing());

        // With the lock off, the same press finishes the activity.
        bridge.setChildLock(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setChildLockShowsAndHidesBars()
    {
        bridge.setChildLock(false);
        // Idling lets the posted visibility change run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decor.getSystemUiVisibility());

        bridge.setChildLock(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HIDDEN, decor.getSystemUiVisibility());
    }

    @Test
    public void toastShowsMessageForDuration()
    {
        bridge.toast("Well done!", Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void adShownFlagStartsFalseAndFollowsSetAdShown()
    {
        assertFalse(bridge.hasShownAd());
        bridge.setAdShown(true);
        assertTrue(bridge.hasShownAd());
        bridge.setAdShown(false);
        assertFalse(bridge.hasShownAd());
    }

    @Test
    public void invalidateViewRedrawsAfter2000ms()
    {
        // Draining launch work and clearing the flag first means any invalidation seen below comes
        // from invalidateView.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).clearWasInvalidated();

        bridge.invalidateView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(shadowOf(webView).wasInvalidated());
        // The extra millisecond reaches 2000 ms in total, so the delayed redraw runs only now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(webView).wasInvalidated());
    }

    @Test
    public void getVersionReportsManifestVersion() throws Exception
    {
        // getVersion returns a JSON string whose name and code come from the package info.
        JSONObject version = new JSONObject(bridge.getVersion());
        assertEquals("1.0", version.getString("name"));
        assertEquals(1, version.getInt("code"));
    }

    @Test
    public void callJavascriptHandsScriptToWebView()
    {
        bridge.callJavascript("showLevel(3)");
        shadowOf(Looper.getMainLooper()).idle();
        // The script reaches the web view as a javascript: URL.
        assertEquals("javascript:showLevel(3)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void exitAppKillsProcessFinishesAndExitsWithZero()
    {
        SecurityManager previous = System.getSecurityManager();
        // Every permission is allowed, but System.exit becomes an exception carrying its status,
        // so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            bridge.exitApp();
            // Reached only if exitApp returned without calling System.exit.
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // These hold after the exception, so exitApp kills the process and finishes the activity
        // before it calls System.exit.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(activity.isFinishing());
    }

    private void pressBack()
    {
        // Down and up are both sent so the activity sees a complete back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Builds a move event with the given number of pointers, for example touch(2) gives pointers 0
     * and 1 at (10,10) and (20,20).
     */
    private static MotionEvent touch(int pointers)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * (i + 1);
            coords[i].y = 10 * (i + 1);
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, pointers, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
