package com.zalsara.moneyTrial;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Display license agreement information
 */
public class ActLicense extends Activity implements View.OnClickListener
{
	private Button cmdOk;
	private Button cmdCancel;

	/**
	 * Called when the activity is first created. 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Main.setTheme(this);

        setContentView(R.layout.license);
		
		//set title
		Resources res = getResources();
		setTitle(Main.title + res.getString(R.string.licenseAgreement));

		//get buttons
        cmdOk = (Button)findViewById(R.id.buttonOk);
        cmdOk.setOnClickListener(this);
        
        cmdCancel = (Button)findViewById(R.id.buttonCancel);
        cmdCancel.setOnClickListener(this);
	}
	
	/**
	 * Button click
	 */
	@Override
	public void onClick(View view)
	{
		// The choice is saved to settings before finishing so it persists; the result code lets
		// the caller act on acceptance or refusal.
		if(view == cmdOk)
		{
			//validate license
			Main.licenseAgreed = true;
			
			//save settings
			Main.main.setSettings();
			
			//exit
			setResult(RESULT_OK);
			finish();
		}
		else
			if(view == cmdCancel)
			{
				//license not approved
				Main.licenseAgreed = false;
				
				//save settings
				Main.main.setSettings();

				//exit
				setResult(RESULT_CANCELED);
				finish();
			}
	}
}
