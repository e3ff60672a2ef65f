package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility functions for getting time-of-day strings, times and dates.
 */
public final class TimeUtils {
  public static String amText = AppContext.getString(440);
  public static String pmText = AppContext.getString(442);
  public static boolean twelveHour = AppContext.getString(441).equals("12");
  public static String monthDayFormat = AppContext.getString(46);
  public static String minutesFormat = AppContext.getString(82);
  public static String hoursMinutesFormat = AppContext.getString(81);
  public static String daysHoursMinutesFormat = AppContext.getString(80);

  /**
   * Returns a 2-digit string representation of the specified integer.
   * 
   * @param i an integer
   * @return a string representation of <code>i</code> that is always at least 2
   * characters, padded with a leading zero if necessary
   */
  private static String padTwo(int i) {
    // Negative values are not padded.
    return (i < 10) ? "0" + i : "" + i;
  }

  /** 
   * Returns a string representation of the specified duration.
   * 
   * @param durationInSeconds a duration in seconds, minimum value 60 
   * @return a formatted duration
   */
  public static String formatDuration(int durationInSeconds) {
    // Inputs below 60 are raised to 60, so a zero or negative duration still formats as one
    // minute.
    durationInSeconds = Math.max(60, durationInSeconds);  // At least a minute
    // For example, 90061 seconds gives 1 day, 1 hour and 1 minute; seconds are dropped, not
    // rounded.
    int days = durationInSeconds / 86400;
    int hours = (durationInSeconds % 86400) / 3600;
    // The double modulo equals a single one: 3725 seconds gives 3725 % 3600 = 125, then 125 / 60 =
    // 2 minutes.
    int minutes = ((durationInSeconds % 3600) % 3600) / 60;
    if (days > 0) {
      return StringUtil.format(daysHoursMinutesFormat, new String[] {
          Integer.toString(days), Integer.toString(hours),
          Integer.toString(minutes)});
    } else if (hours > 0) {
      return StringUtil.format(hoursMinutesFormat, Integer.toString(hours),
          Integer.toString(minutes));
    } else {
      return StringUtil.format(minutesFormat, Integer.toString(minutes));
    }
  }

  public static String formatTime(Calendar calendar) {
    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    // The meridiem string is itself the format pattern, filled with the hours and minutes text.
    String meridiem = hours >= 12 ? pmText : amText;
    if (twelveHour) {
      // In 12-hour mode hour 0 becomes 12, so midnight shows as 12 and 13:05 shows as 1.
      hours %= 12;
      if (hours == 0) {
        hours = 12;
      }
    }
    String hoursText = Integer.toString(hours);
    String minutesText = minutes >= 10 ? ("" + minutes) : ("0" + minutes);
    return StringUtil.format(meridiem, hoursText, minutesText);
  }

  /** The time of day held in a time message, "" without one. */
  public static String formatTime(ProtoMessage transit) {
    return formatLocalTime(transit);
  }

  /** The local time of day of a time in milliseconds; "" for none (zero or less). */
  public static String formatTimestamp(long millis) {
    if (millis <= 0) {
      return "";
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(millis));
    return formatTime(calendar);
  }

  /** A service notice (title, text, link) shows when it has a title. */
  public static boolean isNoticeActive(ProtoMessage notice) {
    return notice.hasField(1) && !StringUtil.isEmpty(notice.getString(1));
  }

  /** The notice's title, followed by its text when there is one. */
  public static String formatNotice(ProtoMessage notice) {
    String text = notice.hasField(2) ? notice.getString(2) : null;
    return StringUtil.isEmpty(text) ? notice.getString(1) : notice.getString(1) + ": " + text;
  }

  /**
   * Returns the time zone offset stored in the specified message, in
   * milliseconds. Field 2 holds the offset in minutes.
   */
  private static int getOffsetMillis(ProtoMessage transit) {
    // The result is in milliseconds; an offset of -300 minutes gives -18000000.
    return transit.getInt(2) * 60000;
  }

  /**
   * Attempts to parse a time, ignoring any date components. Returns
   * a date object based on the input <code>date</code> and the time parsed
   * from the input <code>string</code>.
   * 
   * @param string a string containing a time
   * @param date a date object to use for non-time fields
   * @return a time-of-day based on <code>string</code>
   */
  public static Date parseTime(String string, Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    string = string.trim();
    // Exactly four characters are required; a leading sign is rejected here because parseInt would
    // accept it.
    if (string.length() != 4 || string.charAt(0) == '-'
                             || string.charAt(0) == '+') {
      return null;
    }
    try {
      // Values such as "2575" parse without error; a lenient Calendar rolls them into the next day
      // rather than throwing.
      int hoursOfDay = Integer.parseInt(string.substring(0, 2));
      int minutes = Integer.parseInt(string.substring(2, 4));
      calendar.set(Calendar.HOUR_OF_DAY, hoursOfDay);
      calendar.set(Calendar.MINUTE, minutes);
      return calendar.getTime();
    } catch (NumberFormatException ex) {
      return null;
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /** Field 1 holds the time in seconds. */
  private static long getTimeMillis(ProtoMessage transit) {
    // Seconds are widened to long before scaling, so times past 2038 do not overflow.
    return transit.getLong(1) * 1000;
  }

  /** Formats the time stored in the specified message, or returns an empty
   * string if it has none. */ 
  public static String formatLocalTime(ProtoMessage transit) {
    if (transit != null && transit.hasField(1)) {
      return formatTime(toCalendar(transit));
    } else {
      return "";
    }
  }

  /** Formats the current time. */ 
  public static String formatNow() {
    return formatTime(Calendar.getInstance());
  }

  /**
   * Formats the month and day of month of the specified calendar.
   * 
   * @param calendar calendar in local time
   * @return a string containing the month number and day of month
   */
  public static String formatMonthDay(Calendar calendar) {
    int month = calendar.get(Calendar.MONTH) + 1;  // Month is zero-based
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    return StringUtil.format(monthDayFormat, Integer.toString(month),
        Integer.toString(day));
  }

  public static String formatMonthDayOf(ProtoMessage transit) {
    // Unlike formatLocalTime, a null message throws here instead of returning an empty string.
    if (transit.hasField(1)) {
      return formatMonthDay(toCalendar(transit));
    }
    return "";
  }

  private static Calendar toCalendar(ProtoMessage transit) {
    // The stored offset is added to UTC and read back in a GMT calendar, so the fields show the
    // message's local wall time regardless of the device zone.
    long millis = getTimeMillis(transit) + getOffsetMillis(transit);
    Calendar clientTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    clientTime.setTime(new Date(millis));
    return clientTime;
  }

  /**
   * Determines whether the date in the specified transit is not
   * today. This relies on the system clock.
   * 
   * @return <code>true</code> if <code>transit</code> is not today;
   * <code>false</code> if <code>transit</code> is today (local time)
   */
  public static boolean isNotToday(ProtoMessage transit) {
    long now = System.currentTimeMillis();
    int clientOffsetMillis = getTimeZoneOffset();
    int serverOffsetMillis = getOffsetMillis(transit);
    // Both offsets are in milliseconds. When the message's zone offset differs from the device's,
    // the date is always reported as not today.
    if (serverOffsetMillis == clientOffsetMillis) {
      Calendar todayPlusOffset = Calendar.getInstance(TimeZone.getTimeZone(
          "GMT"));
      // Now is shifted into local wall time in the GMT calendar, so the day, month and year
      // compare against the message's shifted time.
      todayPlusOffset.setTime(new Date(now + clientOffsetMillis));
      int todayDayOfMonth = todayPlusOffset.get(Calendar.DAY_OF_MONTH);
      int todayMonth = todayPlusOffset.get(Calendar.MONTH);
      int todayYear = todayPlusOffset.get(Calendar.YEAR);
      long featureDatePlusOffset = getTimeMillis(transit) + serverOffsetMillis;
      todayPlusOffset.setTime(new Date(featureDatePlusOffset));
      return todayPlusOffset.get(Calendar.DAY_OF_MONTH) != todayDayOfMonth 
             || todayPlusOffset.get(Calendar.MONTH) != todayMonth 
             || todayPlusOffset.get(Calendar.YEAR) != todayYear;
    }
    return true;
  }

  /**
   * Attempts to parse a date, ignoring any time components. Returns
   * a date object based on the input <code>relative</code> and the date parsed
   * from the input <code>string</code>.
   * 
   * @param string a string containing a date of the form "yyyyMMdd"
   * @param relative a date object to use for non-date fields
   * @return a date based on <code>string</code> but at the time in
   *  <code>relative</code>
   */
  public static Date parseDate(String string, Date relative) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(relative);
    string = string.trim();
    // Exactly eight characters are required, in the form "yyyyMMdd", and a leading sign is
    // rejected.
    if (string.length() != 8 || string.charAt(0) == '-'
                             || string.charAt(0) == '+') {
      return null;
    }
    try {
      int year = Integer.parseInt(string.substring(0, 4));
      int month = Integer.parseInt(string.substring(4, 6));
      int day = Integer.parseInt(string.substring(6, 8));
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month - 1);  // Calendar months start at 0
      calendar.set(Calendar.DATE, day);
      return calendar.getTime();
    } catch (NumberFormatException ex) {
      return null;
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Creates a time message holding the specified date, in seconds.
   * 
   * @param date a date object
   * @return a new message holding <code>date</code>
   */
  public static ProtoMessage fromDate(Date date) {
    ProtoMessage transit = new ProtoMessage(ProtoTypes.sizeDescriptor);
    // Milliseconds are truncated to whole seconds, matching getTimeMillis, which multiplies by
    // 1000 on the way back.
    transit.setLong(1, date.getTime() / 1000);
    return transit;
  }

  /**
   * Returns the local time zone offset, in milliseconds.
   */
  public static int getTimeZoneOffset() {
    Calendar calendar = Calendar.getInstance();
    TimeZone zone = TimeZone.getDefault();
    // The first argument is the era; 1 is the AD era of GregorianCalendar. The last argument is
    // the time of day in milliseconds, for example 13:30 gives 48600000.
    return zone.getOffset(1, calendar.get(Calendar.YEAR), 
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 
                    calendar.get(Calendar.DAY_OF_WEEK),
                    (calendar.get(Calendar.HOUR_OF_DAY) * 3600000) + 
                    (calendar.get(Calendar.MINUTE) * 60000) +
                    (calendar.get(Calendar.SECOND) * 1000) +
                    calendar.get(Calendar.MILLISECOND));
  }

  /**
   * Returns a 4-digit military-style time for the specified calendar. Only
   * uses the hour and minute. For instance, for 11:00 PM, would produce
   * the string "2300".
   * 
   * @param calendar a Java calendar
   * @return a 4-digit time of the form "hhmm" 
   */
  public static String formatHourMinute(Calendar calendar) {
    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    // Hours 0 to 23 and minutes are each padded to two digits, so 9:05 gives "0905".
    return "" + padTwo(hours) + padTwo(minutes);
  }

  /**
   * Returns an 8-digit date for the specified calendar. Produces a string that
   * looks like the 8-digit month version of ISO 8601 (but with no separators).
   * For instance, for May 3, 2004, would produce
   * the string "20040503"
   * 
   * @param calendar a Java calendar
   * @return a 8-digit date of the form "yyyyMMdd" 
   */
  public static String formatCompactDate(Calendar calendar) {
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    // The year is not padded, so years below 1000 give fewer than eight digits.
    return "" + year + padTwo(month) + padTwo(day);
  }
}
