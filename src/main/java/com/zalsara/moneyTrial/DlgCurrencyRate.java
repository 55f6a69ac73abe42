/*
 * Dialog for entering or confirming the exchange rate of a DatCurrencyRate for a given date.
 * onStart fills the fields from that object each time the dialog is shown. The toggle button swaps
 * the currency labels and inverts the typed rate. OK validates the rate, turns it back to the
 * object's from-to direction and stores it through Main.db when it changed. When the rate is kept,
 * the object is added to Main.listCurrencyRates, the dialog closes and the listener is told.
 */
package com.zalsara.moneyTrial;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class DlgCurrencyRate extends Dialog implements View.OnClickListener {

  private Context context;
  private OnDialogListener listener;

  private EditText txtRate;
  private TextView txtFrom;
  private TextView txtTo;
  private TextView txtCurrent;
  private TextView txtPrevious;
  private Button cmdOk;
  private Button cmdToggle;

  /**
   * The object is edited in place: OK overwrites its rate, fromDate and rowid.
   */
  private DatCurrencyRate datCurrencyRate;
  private int currentDate;

  public DlgCurrencyRate(
      Context context,
      OnDialogListener listener,
      DatCurrencyRate datCurrencyRate,
      int currentDate) {
    super(context);
    this.context = context;
    this.listener = listener;
    this.datCurrencyRate = datCurrencyRate;
    this.currentDate = currentDate;
  }

  /** Called when the dialog is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(context.getResources().getString(R.string.currencyRate));
    setContentView(R.layout.dialog_currency);

    txtRate = (EditText) findViewById(R.id.textTo);
    txtFrom = (TextView) findViewById(R.id.labelFrom);
    txtTo = (TextView) findViewById(R.id.labelTo);
    txtCurrent = (TextView) findViewById(R.id.currentDate);
    txtPrevious = (TextView) findViewById(R.id.lastDate);
    cmdOk = (Button) findViewById(R.id.buttonOk);
    cmdOk.setOnClickListener(this);
    cmdToggle = (Button) findViewById(R.id.buttonToggle);
    cmdToggle.setOnClickListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // A zero rate, or a zero date below, shows as an empty field rather than as a number.
    txtRate.setText(
        datCurrencyRate.rate == 0
            ? ""
            : Format.formatDecimal(datCurrencyRate.rate, datCurrencyRate.scale));
    txtFrom.setText(datCurrencyRate.fromCurrency);
    txtTo.setText(datCurrencyRate.toCurrency);
    txtCurrent.setText(currentDate == 0 ? "" : Format.formatDate(currentDate));
    txtPrevious.setText(
        datCurrencyRate.fromDate == 0 ? "" : Format.formatDate(datCurrencyRate.fromDate));
    txtRate.requestFocus();
  }

  public void onClick(View v) {

    String sRate = txtRate.getText().toString().trim();
    String sFrom = txtFrom.getText().toString().trim();
    String sTo = txtTo.getText().toString().trim();
    // The rate is held as a scaled long; an empty field gives 0, which the OK path rejects.
    long rate = sRate.length() == 0 ? 0 : Format.parseDecimal(sRate, datCurrencyRate.scale);

    // Switch From and To
    if (v == cmdToggle) {
      txtFrom.setText(sTo);
      txtTo.setText(sFrom);
      if (rate != 0) {
        // Inverts a scaled rate: with a scaleFactor of 10000, a rate of 20000 becomes 100000000 /
        // 20000 = 5000, and integer division drops any remainder.
        rate = (datCurrencyRate.scaleFactor * datCurrencyRate.scaleFactor) / rate;
        txtRate.setText(Format.formatDecimal(rate, datCurrencyRate.scale));
      }
      return;
    }

    // Normal OK

    // Input validation
    if (rate == 0) {
      Toast.makeText(context, R.string.msgRate, Toast.LENGTH_LONG).show();
      txtRate.requestFocus();
      return;
    }

    // Reverse if necessary
    if (!datCurrencyRate.fromCurrency.equals(sFrom)) {
      rate = (datCurrencyRate.scaleFactor * datCurrencyRate.scaleFactor) / rate;
    }
    // An unchanged rate skips the database but still closes the dialog with the new fromDate.
    boolean closeDialog = (rate == datCurrencyRate.rate);
    datCurrencyRate.rate = rate;
    datCurrencyRate.fromDate = currentDate;
    // A stored rate of an earlier date brings its rowid: the insert takes a new one instead.
    datCurrencyRate.rowid = -1;

    // Store a changed rate in the database
    if (closeDialog == false) {
      int message = 0;
      int result = Main.db.insertCurrencyRate(datCurrencyRate);
      // An insert result of DB_ERROR_CONSTRAINT falls back to updating the row for the same
      // currency pair and date. The switch then reports the update's result.
      if (result == Database.DB_ERROR_CONSTRAINT) {
        result =
            Main.db.updateCurrencyRate(
                datCurrencyRate.fromCurrency,
                datCurrencyRate.toCurrency,
                datCurrencyRate.fromDate,
                datCurrencyRate.rate);
        message = R.string.msgRateUpdated;
      }

      // Result 0 means success and is the only case here that closes the dialog; on any error the
      // dialog stays open for another try.
      switch (result) {
        case 0:
          closeDialog = true;
          if (message == 0) {
            message = R.string.msgRateInserted;
          }
          Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
          break;
        case Database.DB_ERROR_CONSTRAINT:
          Main.showMessage(context, R.string.msgRateError, R.string.msgDbError);
          break;
        case Database.DB_ERROR_FULL:
          Main.showMessage(context, R.string.errorDb, R.string.msgDbFull);
          break;
        default:
          Main.showMessage(context, R.string.errorDb, R.string.msgDbError);
          break;
      }
    }

    // This class only ever calls the listener with true.
    if (closeDialog) {
      // The rate joins the shared list once, when it is kept.
      Main.listCurrencyRates.add(datCurrencyRate);
      dismiss();
      listener.onCurrencyRate(true);
    }
  }

  public interface OnDialogListener {

    public void onCurrencyRate(boolean ok);
  }
}
