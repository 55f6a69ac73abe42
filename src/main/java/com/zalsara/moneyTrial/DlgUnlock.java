/*
 * Dialog that asks for an unlock code and tells the listener whether it matched Main.unlockKey.
 * When the layout has an on-screen keypad, its digit, clear and back buttons feed the text field
 * through synthesized key events, and OK checks the entry. Each showing allows three wrong codes:
 * onStart resets the counter, and the third miss closes the dialog with false.
 */
package com.zalsara.moneyTrial;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DlgUnlock extends Dialog implements View.OnClickListener {

  private Context context;
  private OnKeyListener listener;

  private EditText txtKey;
  private Button[] cmdKeys = new Button[10];
  private Button cmdClear;
  private Button cmdBack;
  private Button cmdOk;

  private int errorCount;

  public DlgUnlock(Context context, OnKeyListener listener) {
    super(context);
    this.context = context;
    this.listener = listener;
  }

  /** Called when the dialog is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(context.getResources().getString(R.string.unlockCode));
    setContentView(R.layout.dialog_unlock);

    txtKey = (EditText) findViewById(R.id.textUnlock);
    cmdOk = (Button) findViewById(R.id.buttonOk);
    cmdOk.setOnClickListener(this);
    cmdClear = (Button) findViewById(R.id.keyC);
    // The keypad is optional: without keyC in the layout, cmdClear, cmdBack and the digit buttons
    // stay null and only OK is wired.
    if (cmdClear != null) {
      cmdClear.setOnClickListener(this);
      cmdBack = (Button) findViewById(R.id.keyB);
      cmdBack.setOnClickListener(this);
      cmdKeys[0] = (Button) findViewById(R.id.key0);
      cmdKeys[0].setOnClickListener(this);
      cmdKeys[1] = (Button) findViewById(R.id.key1);
      cmdKeys[1].setOnClickListener(this);
      cmdKeys[2] = (Button) findViewById(R.id.key2);
      cmdKeys[2].setOnClickListener(this);
      cmdKeys[3] = (Button) findViewById(R.id.key3);
      cmdKeys[3].setOnClickListener(this);
      cmdKeys[4] = (Button) findViewById(R.id.key4);
      cmdKeys[4].setOnClickListener(this);
      cmdKeys[5] = (Button) findViewById(R.id.key5);
      cmdKeys[5].setOnClickListener(this);
      cmdKeys[6] = (Button) findViewById(R.id.key6);
      cmdKeys[6].setOnClickListener(this);
      cmdKeys[7] = (Button) findViewById(R.id.key7);
      cmdKeys[7].setOnClickListener(this);
      cmdKeys[8] = (Button) findViewById(R.id.key8);
      cmdKeys[8].setOnClickListener(this);
      cmdKeys[9] = (Button) findViewById(R.id.key9);
      cmdKeys[9].setOnClickListener(this);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    txtKey.setText("");
    errorCount = 0;
    txtKey.requestFocus();
  }

  public void onClick(View v) {
    if (v == cmdClear) {
      txtKey.setText("");
      return;
    }
    if (v == cmdBack) {
      // A delete key event makes the text field remove the character before the cursor, as if
      // typed.
      txtKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
      return;
    }
    int k;
    for (k = 0; k < 10; k++) {
      if (v == cmdKeys[k]) {
        // KEYCODE_0 is 7 and the digit codes run in order, so k + 7 types digit k.
        txtKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k + 7));
        return;
      }
    }

    // Normal OK
    String sKey = txtKey.getText().toString().trim();
    // Empty input only refocuses and does not count as a miss.
    if (sKey.length() == 0) {
      txtKey.requestFocus();
      return;
    }

    // Check if unlock code is correct
    boolean activate = true;
    // The do-while(false) is a breakable block: a match breaks with activate true, the first two
    // misses clear the field and return, and the third falls through with activate false.
    do {
      if (Main.unlockKey.equals(sKey)) {
        break;
      }
      errorCount++;
      if (errorCount < 3) {
        setTitle(R.string.invalidUnlockCode);
        txtKey.setText("");
        return;
      }
      activate = false;
    } while (false);
    // Restores the title that a miss may have replaced.
    setTitle(R.string.unlockCode);
    dismiss();
    listener.onUnlockKey(activate);
  }

  public interface OnKeyListener {

    public void onUnlockKey(boolean activate);
  }
}
