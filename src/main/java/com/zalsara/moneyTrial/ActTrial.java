package com.zalsara.moneyTrial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Tells the user that this trial holds 100 entries. ActTransactions opens it instead of a new
 * expense or income once that many items are stored. OK and Back both return RESULT_CANCELED.
 */
public class ActTrial extends Activity implements View.OnClickListener
{
	private Button cmdOk;

	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

		setContentView(R.layout.trial);

		//set title
		setTitle(Main.title + getResources().getString(R.string.notRegistered));

		//get button
		cmdOk = (Button)findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);
	}

	/**
	 * Button click
	 */
	@Override
	public void onClick(View view)
	{
		if(view == cmdOk)
		{
			//exit
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
