/*
 * Bridge object whose annotated methods page script calls. Toasts, the delayed redraw and
 * child-lock changes are passed on to the activity and its UI thread. It also holds an in-memory
 * ad-shown flag for the page and reports the package version as a JSON string.
 */
package com.velvivio.braindevelopmentgames;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.widget.Toast;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class JavascriptInterface 
{
	private BrainDevelopmentGames app;
	private CordovaWebView view;
	
	/**
	 * Kept only on this instance, so it is false again whenever the activity creates a new
	 * interface.
	 */
	private boolean _hasShownAd = false;
	
	public JavascriptInterface(BrainDevelopmentGames app, CordovaWebView view)
	{
		this.app = app;
		this.view = view;
	}
	
	@android.webkit.JavascriptInterface
	public void toast(final String message, final int duration)
	{
		// Bridge calls run on a background thread, so the toast is built on the UI thread;
		// duration goes to Toast unchanged.
		app.runOnUiThread(new Runnable() 
	    {
	        @Override
	        public void run() {
	            Toast.makeText(app.getApplicationContext(), message, duration).show();
	        }
	    });
	}
	
	public void callJavascript(final String jsString) 
	{
		app.runOnUiThread(new Runnable() 
	    {
	        @Override
	        public void run() {
	            view.loadUrl("javascript:" + jsString);
	        }
	    });
	}
	
	@android.webkit.JavascriptInterface
	public void onTouchStart()
	{
	}
	
	@android.webkit.JavascriptInterface
	public void onClick()
	{
	}
	
	@android.webkit.JavascriptInterface
	public void onKeyPress()
	{
	}
	
	@android.webkit.JavascriptInterface
	public void exitApp()
	{
		// Kills the process, then finishes the activity and exits with code 0
		android.os.Process.killProcess(android.os.Process.myPid());
		app.finish();
		System.exit(0);
	}
	
	@android.webkit.JavascriptInterface
	public void setAdShown(boolean shown)
	{
		_hasShownAd = shown;
	}
	
	@android.webkit.JavascriptInterface
	public boolean hasShownAd()
	{
		return _hasShownAd;
	}
	
	/**
	 * Redraws the web view after a delay of 2000ms.
	 */
	@android.webkit.JavascriptInterface
	public void invalidateView()
	{
		app.runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				// The Handler is created inside the UI-thread runnable, so it is bound to the main
				// looper and the invalidate runs on the UI thread.
				new Handler().postDelayed(new Runnable() {
			        @Override
			        public void run() 
			        {
			        	view.invalidate();
			        }
			    }, 2000);
			}
		});
	}
	
	@android.webkit.JavascriptInterface
	public String getVersion()
	{
		// Returned unchanged if the package lookup or the JSON building throws.
		String version = "{}";

		try {
			PackageInfo pInfo = app.getApplicationContext().getPackageManager().getPackageInfo(app.getApplicationContext().getPackageName(), 0);
			
			JSONObject versionObject = new JSONObject();
			
			// The result has a string name and an integer code.
			versionObject.put("name", pInfo.versionName);
			versionObject.put("code", pInfo.versionCode);
			
			version = versionObject.toString();
			
		} catch (Exception e){}
		
		return version;
	}
	
	@android.webkit.JavascriptInterface
	public void setChildLock(boolean lock)
	{
		// The activity posts the bar update to the UI thread itself, so no thread switch is needed
		// here.
		this.app.setChildLock(lock);
	}
}
