/*
 * Splash screen that shows the app version and the registration text, then after a one-second
 * delay sends the user onward. If Main.licenseAgreed is false the license screen opens, else a
 * non-empty Main.unlockKey brings up the unlock dialog, else ActMain starts. The license screen
 * answers through onActivityResult and the unlock dialog through onUnlockKey, and each one either
 * starts ActMain or finishes. When launched with ACTION_VIEW, no delayed message is sent, so none
 * of this routing runs.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

//===== Intro Activity
public class ActIntro extends Activity implements DlgUnlock.OnKeyListener {
	/**
	 * Passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_UNLOCK = 1;
	
	private Activity context;

	/**
	 * Receives the one delayed message posted from onCreate.
	 */
	private Handler splashHandler=new Handler() {
		public void handleMessage(Message msg) {
			Intent intent=new Intent();
			
			if (Main.licenseAgreed) {				
				if (Main.unlockKey.length()>0)
					showDialog(DIALOG_UNLOCK);
				else {
					intent.setClassName(context,"com.zalsara.moneyTrial.ActMain");
					startActivity(intent);
					context.finish();
				}
			}
			else {
				intent.setClassName(context,"com.zalsara.moneyTrial.ActLicense");
				// Request code 0 is not checked in onActivityResult, which decides only from
				// Main.licenseAgreed.
				startActivityForResult(intent,0);
			}
			super.handleMessage(msg);
		}
	};
	
	//===== Create dialogs
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_UNLOCK:
			// This activity is passed as the listener, so the dialog's outcome arrives in
			// onUnlockKey.
			Dialog dlg=new DlgUnlock(this, this);
	        dlg.setCancelable(true);
	        return dlg;	        
		}
        // Any other id gives no dialog.
        return null;
	}

	//===== Callback from Key Dialog
	@Override
	public void onUnlockKey(boolean unlock) {
		// A failed or refused unlock closes the splash without opening ActMain.
		if (unlock) {
			Intent intent=new Intent();
			intent.setClassName(context, "com.zalsara.moneyTrial.ActMain");
			startActivity(intent);
			context.finish();
		}
		else {
			context.finish();
		}
	}

	//===== Main Intro Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);
		//=== Required for Dialog
		context=this;
		//===== Check if there is an incoming intent
		Intent intentView=this.getIntent();
		boolean launchActivity=(intentView!=null&&Intent.ACTION_VIEW.equals(intentView.getAction()));
		//=== Set default parameters
        setTitle(Main.title+getResources().getString(R.string.intro));
        setContentView(R.layout.intro);
        PackageInfo pkg;
		PackageManager pm=getPackageManager();
		try {
			pkg=pm.getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
			TextView txt=(TextView)findViewById(R.id.textVersion);
			// If the package lookup throws, the error is only logged and the version text stays as
			// the layout set it.
			txt.setText(Main.res.getString(R.string.app_name)+" "+pkg.versionName+"-"+pkg.versionCode);
		} catch (Throwable e) {
			Log.e("gbaMoney",e.toString());
		}
		//=== Set registration status
		TextView txt=(TextView)findViewById(R.id.textRegistered);
		txt.setText(R.string.notRegistered);
        //=== Unless launched to view a file, continue after the splash delay
		if (!launchActivity) {
			Message msg=new Message();
	         // Waits 1000 ms before splashHandler routes the user.
	         splashHandler.sendMessageDelayed(msg,1000);
		}
	  }
		
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		//=== If we came from Accept License - Go to ActMain else go to calling activity
		if (Main.licenseAgreed) {
			Intent intent=new Intent();
			intent.setClassName(context,"com.zalsara.moneyTrial.ActMain");
			startActivity(intent);
			context.finish();
		}
		else {
			context.finish();
		}
	}

}
