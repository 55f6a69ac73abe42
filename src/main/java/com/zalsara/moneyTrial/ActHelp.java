/*
 * Shows help pages bundled in the app's assets in a WebView, choosing the page from the intent's
 * "topic" extra. Web links open in an external viewer. The options menu opens the license and
 * intro screens.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActHelp extends Activity {
	
	final static private int MENU_LICENSE = 1;
	final static private int MENU_VERSION = 2;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set theme
		Main.setTheme(this);
	}
	
	@Override
    public void onStart() {
		super.onStart();
		
    	// set theme
		Main.setTheme(this);

		Intent i = getIntent();
		
		Resources res = getResources();
		
    	String path  = res.getString(R.string.helpDir);
    	String topic = i.getStringExtra("topic");
    	
		setTitle(Main.title + res.getString(R.string.help));
    	
		// With no topic the help index is shown; otherwise the page is named after the topic,
		// below the directory from the helpDir string.
		if (topic == null)
			path = path + "/index.html";
		else
		   	path = path + "/" + topic + ".html";
		
		String url = "file:///android_asset/" + path;
			
		// create web view
		WebView view = new WebView(this);
		view.setWebViewClient(new ViewClient());
		view.loadUrl(url);
		
		// display layout
		setContentView(view);
	}
	
	private class ViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links starting with http: or https: go to an external ACTION_VIEW activity. All
			// other links load in the same WebView, so the method returns true in both cases.
			if (url.startsWith("http:") || url.startsWith("https:") ) {
				
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				return true;
			}
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);

		// add license ...
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Each menu item carries an intent naming its target class, so selecting it starts that
		// activity without an onOptionsItemSelected override.
		i.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActLicense");
		menu.add(0, MENU_LICENSE, 0, R.string.licenseAgreement)
		      .setIntent(i)
		      .setIcon(android.R.drawable.ic_menu_help);
		
		// add version ...
		 i = new Intent(Intent.ACTION_VIEW);
		i.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActIntro");
		menu.add(0, MENU_VERSION, 0, R.string.info)
		     .setIntent(i)
		     .setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
}
