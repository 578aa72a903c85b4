/*
 * Shows an about page in a WebView with JavaScript enabled: it loads the bundled asset page at
 * once and starts an HTTP request for the online page, switching the view to the online page only
 * if that request succeeds.
 */
package com.soltarel.bubble;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

public class AboutActivity extends CBaseActivity {
	WebView mWebView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on while this page is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
        					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.about);
		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// Show the online page only once it is reachable; the bundled page is shown meanwhile
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.requestUrl("https://mobile.example/about/index.html", "", 0, new IHttpService.IHttpRequestEvent(){
			@Override
			public void onHttpRequestSucc(String respContent) {
				mWebView.loadUrl("https://mobile.example/about/index.html");
			}
			
			// On failure nothing changes, so the bundled page stays on screen.
			@Override
			public void onHttpRequestFail(int errorCode) {
				
			}
		});
		mWebView.loadUrl("file:///android_asset/about.html");
	}
}
