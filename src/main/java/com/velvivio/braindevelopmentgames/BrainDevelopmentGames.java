/*
 * Runs the Cordova web app full screen with the screen kept on and multi-touch blocked, and while
 * childLock is true it also hides the system bars and ignores back presses. onCreate sets up the
 * listeners and the JavascriptInterface before loading the launch URL. updateNavBarVisibility
 * builds the UI flags from childLock. It runs again on focus change, when the bars reappear, and
 * when page script changes the lock through setChildLock.
 */
package com.velvivio.braindevelopmentgames;

import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

public class BrainDevelopmentGames extends CordovaActivity
{
    private JavascriptInterface jsInterface;

    /**
     * Starts true, so the bars are hidden from launch; setChildLock changes it when called from
     * the bridge thread.
     */
    private boolean childLock = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();

        // Hide nav bars
        updateNavBarVisibility();

        // Prevent screen dimming
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Re-apply the UI flags when the bars reappear
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    updateNavBarVisibility();
                }
            }
        });

        // Disable multi-touch
        appView.setMotionEventSplittingEnabled(false);
        appView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Events with two or more pointers are consumed here and never reach the web view.
                // Single-pointer events return false and reach it normally.
                if (event.getPointerCount() > 1) {
                    //Multi touch detected
                    return true;
                }
                appView.performClick();
                return false;
            }
        });

        //Add the interface
        jsInterface = new JavascriptInterface(this, appView);
        // Page script reaches the bridge as the global object Interface.
        appView.addJavascriptInterface(jsInterface, "Interface");

        // Software rendering
        appView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Launch URL from config.xml
        loadUrl(launchUrl);
    }

    public void updateNavBarVisibility()
    {
        int uiOptions = 0;

        if(childLock)
        {
            uiOptions = 8;

            // Each flag is added only from the API level that defines it. With childLock false,
            // uiOptions stays 0 and the bars are shown.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus can drop the hidden-bar state, so it is applied again.
        updateNavBarVisibility();
    }

    @Override
    public void onBackPressed()
    {
        if(!childLock)
            super.onBackPressed();
    }

    public void setChildLock(boolean lock)
    {
        this.childLock = lock;

        // Bridge calls arrive off the UI thread, so the view update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNavBarVisibility();
            }
        });
    }
}
