/*
 * Date picker dialog that titles itself with the chosen date in Format's long style.
 */
package com.zalsara.moneyTrial;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

// DatePicker showing the selected date in long format as title
public class DlgDatePicker extends DatePickerDialog {

  public DlgDatePicker(
      Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
    super(context, listener, year, monthOfYear, dayOfMonth);
    // Titles the starting date, because the override otherwise runs only on changes.
    onDateChanged(null, year, monthOfYear, dayOfMonth);
  }

  @Override
  public void onDateChanged(DatePicker view, int year, int month, int day) {
    // The month arrives zero-based, hence + 1.
    setTitle(Format.formatDateLong(year, month + 1, day));
  }
}
