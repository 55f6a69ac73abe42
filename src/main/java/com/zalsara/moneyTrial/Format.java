/*
 * Static helpers that turn amounts, integers and yyyymmdd dates into text and back, and compute
 * current and relative dates. Amounts travel as longs scaled by 10^scale, with Main.decimalPoint
 * as separator; dates travel as ints year * 10000 + month * 100 + day. The static block runs init
 * once to pick the default locale's short and full date formats. All date methods share the static
 * calendar. getDateNow, getDateTimeNow, getTimestampNow and getPriorityDates also overwrite the
 * public year, month and day fields, and the two timestamp methods also hour and minute.
 */
package com.zalsara.moneyTrial;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Format {

  private static Locale locale;
  public static Calendar calendar;
  private static DateFormat dateFormatShort;
  private static DateFormat dateFormatLong;
  public static int year;
  public static int month;
  public static int day;
  public static int hour;
  public static int minute;

  public static void init() {
    locale = Locale.getDefault();
    calendar = Calendar.getInstance();
    dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    dateFormatLong = DateFormat.getDateInstance(DateFormat.FULL, locale);
    String dateNow = dateFormatLong.format(new Date());
    // When the full date text starts with a character below 'A', such as a digit, the long format
    // switches to Locale.UK.
    if (dateNow.charAt(0) < 'A') {
      dateFormatLong = DateFormat.getDateInstance(DateFormat.FULL, Locale.UK);
    }
  }

  static {
    init();
  }

  public static String formatInt(int i) {
    // Zero gives an empty string, not "0".
    if (i == 0) {
      return "";
    }
    return String.valueOf(i);
  }

  /**
   * Left-pads with zeros up to stellen characters: 7 with stellen 3 gives "007"; longer text is
   * kept whole.
   */
  public static String formatNumber(int i, int stellen) {
    String text = String.valueOf(i);
    int pos = text.length();
    StringBuffer result = new StringBuffer();
    while (pos < stellen) {
      pos++;
      result.append('0');
    }
    result.append(text);
    return result.toString();
  }

  public static String formatDecimal(long value, int scale) {
    // value  : Betrag ohne Komma
    // scale  : Anzahl noetiger Stellen hinter dem Komma

    String digits = String.valueOf(value);
    int digitcount = digits.length();
    int pos = digitcount;
    StringBuffer result = new StringBuffer();
    if (value < 0) {
      pos--;
      result.append('-');
    }
    // Worked: 1234 at scale 2 gives "12", separator, "34". 5 at scale 2 has too few digits, so it
    // gives "0", separator, one padding '0' from the loop, then "5", which is 0.05. -5 becomes
    // -0.05 the same way. At scale 0 no separator is written.
    if (pos <= scale) {
      result.append('0');
    } else {
      result.append(digits.substring(digitcount - pos, digitcount - scale));
    }
    if (scale > 0) {
      result.append(Main.decimalPoint);
    }
    while (pos < scale) {
      result.append('0');
      scale--;
    }
    result.append(digits.substring(digitcount - scale));
    return result.toString();
  }

  public static int parseInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (Throwable t) {
    }
    return 0;
  }

  public static long parseDecimal(String value, int scale) {
    // value  : Betrag als String mit optionalem Komma
    // scale  : Anzahl Stellen hinter Komma

    if (value.length() == 0) {
      return 0;
    }
    long result = 0;
    // Main.decimalPoint is searched first and '.' only when that is absent, so both separators are
    // accepted.
    int position = value.indexOf(Main.decimalPoint);
    int next = 0;
    int valueLength = value.length();
    int multiply = 1;

    if (valueLength > 0) {
      // A leading '-' sets the sign and, by falling through, skips that character like a leading
      // '+'.
      switch (value.charAt(0)) {
        case '-':
          multiply = -1;
          // no break
        case '+':
          next = 1;
          break;
      }
    }

    if (position < 0) position = value.indexOf('.');
    if (position >= 0) {
      // ',' oder '.' gefunden:
      if (position > next) result = Long.parseLong(value.substring(next, position)) * multiply;
      // Each pass multiplies by 10 and adds the next fraction digit, padding with zeros past the
      // end and dropping digits beyond scale: "12.3" at scale 2 gives 1230, "-1.5" gives -150,
      // "1.239" gives 123.
      do {
        scale--;
        if (scale < 0) break;
        result = result * 10;
        position++;

        if (position < value.length())
          result = result + (value.charAt(position) - 48) * multiply;
      } while (true);
    } else {
      // nur ganze Zahl
      result = Long.parseLong(value);
      do {
        scale--;
        if (scale < 0) break;
        result = result * 10;
      } while (true);
    }
    return result;
  }

  public static String formatDate(int date) {
    int year = date / 10000;
    int month = (date / 100) % 100;
    int day = date % 100;

    return formatDate(year, month, day);
  }

  public static String formatDateIso(int date) {
    // 20101211 -> 2010-12-11
    String s = String.valueOf(date);
    if (s.length() < 8) {
      return s;
    }
    return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
  }

  public static String formatDate(int year, int month, int day) {
    // Calendar months are zero-based, hence month - 1 here and + 1 when reading back.
    calendar.set(year, month - 1, day);
    return dateFormatShort.format(calendar.getTime());
  }

  public static String formatDateLong(int year, int month, int day) {
    // Both long variants replace the shared calendar with a fresh instance before setting it.
    calendar = Calendar.getInstance();
    calendar.set(year, month - 1, day);
    return dateFormatLong.format(calendar.getTime());
  }

  public static String formatDateLong(int date) {
    calendar = Calendar.getInstance();
    int year = date / 10000;
    int month = (date / 100) % 100;
    int day = date % 100;
    calendar.set(year, month - 1, day);
    return dateFormatLong.format(calendar.getTime());
  }

  public static long getDateTimeNow() {
    // Returns the current date and time as yyyymmddhhmm0000.
    calendar.setTime(new Date());
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    int time = hour * 1000000 + minute * 10000;
    long dateTime = (year * 10000 + month * 100 + day) * 100000000L + time;
    return dateTime;
  }

  public static long getTimestampNow() {
    // Returns the current date and time as yyyymmddhhmmss.
    calendar.setTime(new Date());
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);
    int time = (hour * 10000) + (minute * 100) + second;
    long dateTime = (year * 10000 + month * 100 + day) * 1000000L + time;
    return dateTime;
  }

  public static int getDateNow() {
    calendar.setTime(new Date());
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    return year * 10000 + month * 100 + day;
  }

  public static int getNextDate(int date, int postCycle, int postDays) {
    // Returns the next date relative to the given date in postDays
    // days/weeks/months/years after.

    int year = date / 10000;
    int month = (date / 100) % 100;
    int day = date % 100;
    calendar.set(year, month - 1, day);
    // postCycle 0 to 3 adds days, weeks, months or years; any other value leaves the date
    // unchanged. Adding months or years clamps the day to the length of the resulting month.
    switch (postCycle) {
      case 0:
        calendar.add(Calendar.DATE, postDays);
        break;
      case 1:
        calendar.add(Calendar.DATE, postDays * 7);
        break;
      case 2:
        calendar.add(Calendar.MONTH, postDays);
        break;
      case 3:
        calendar.add(Calendar.YEAR, postDays);
        break;
    }
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    return year * 10000 + month * 100 + day;
  }

  public static int[] getPriorityDates() {
    // Returns the limit dates (yyyymmdd) indexed by priority:
    // 5 today, 4 in 3 days, 3 in 7 days, 2 in 14 days.

    int[] dates = new int[6];
    calendar.setTime(new Date());

    // PRIORITY_URGENT=Today
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    dates[DatReminder.PRIORITY_URGENT] = year * 10000 + month * 100 + day;

    // PRIORITY_HIGH=In 3 days
    calendar.add(Calendar.DATE, 3);
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    dates[DatReminder.PRIORITY_HIGH] = year * 10000 + month * 100 + day;

    // PRIORITY_NORMAL=In 7 days
    calendar.add(Calendar.DATE, 4);
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    dates[DatReminder.PRIORITY_NORMAL] = year * 10000 + month * 100 + day;

    // PRIORITY_LOW=In 14 days
    calendar.add(Calendar.DATE, 7);
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
    dates[DatReminder.PRIORITY_LOW] = year * 10000 + month * 100 + day;

    return dates;
  }
}
