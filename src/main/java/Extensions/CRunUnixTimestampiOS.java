/*
 * Converts between a date-time string, a Unix timestamp in seconds and calendar arithmetic for the
 * runtime's action and expression calls. createRunObject must run first, because it builds the
 * shared formatter and calendar, both in the device's default time zone. Each action either sets
 * or shifts the calendar and then recomputes timestamp from it, or sets timestamp and moves the
 * calendar to match. expression reads the two back, as the seconds value or as formatted calendar
 * text.
 */
package Extensions;

import Actions.CActExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Services.CBinaryFile;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CRunUnixTimestampiOS extends CRunExtension
{
    private static final int ACTION_SET_DATE_TIME_TO_CONVERT = 0;
    private static final int ACTION_SET_UNIX_TIMESTAMP_TO_CONVERT = 1;
    private static final int ACTION_ADD_YEARS = 2;
    private static final int ACTION_ADD_MONTHS = 3;
    private static final int ACTION_ADD_WEEKS = 4;
    private static final int ACTION_ADD_DAYS = 5;
    private static final int ACTION_ADD_HOURS = 6;
    private static final int ACTION_ADD_MINUTES = 7;
    private static final int ACTION_ADD_SECONDS = 8;
    private static final int ACTION_GET_FIRST_WEEKDAY = 9;
    private static final int EXPRESSION_GET_CONVERTED_UNIX_TIMESTAMP = 0;
    private static final int EXPRESSION_GET_CONVERTED_DATE = 1;
    /**
     * Seconds since the Unix epoch, matching calendar after each successful action; it starts at 0
     * while calendar starts at the current time.
     */
    long timestamp;
    SimpleDateFormat simpleDateFormat;
	Calendar calendar;

    /**
     * The same object is returned by every expression call, so each call overwrites the previous
     * result.
     */
    private CValue mExpRes;

    public CRunUnixTimestampiOS()
    {
        this.mExpRes = new CValue(0);
    }

	private static long firstDayOfWeek(Calendar calendar)
	{
		return calendar.getTimeInMillis();
	}
    // Returns the calendar time as a Unix timestamp in seconds
    private long getTimeInSeconds()
    {
        // Integer division drops the milliseconds: 1,234,999 ms gives 1234 s.
        return calendar.getTimeInMillis() / 1000;
    }

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        timestamp = 0;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        return true;
    }

    public void destroyRunObject(boolean bFast)
    {
        simpleDateFormat = null;
        calendar = null;
    }

    public void action(int num, CActExtension act)
    {
        switch (num)
        {
            case ACTION_SET_DATE_TIME_TO_CONVERT:
                try
                {
                    String datetime = act.getParamExpString(rh, 0);
                    // The text needs all six fields of the pattern and is read in the default time
                    // zone, so ten seconds past the epoch written for a UTC zone gives timestamp
                    // 10. The formatter is lenient by default, so a month of 13 rolls into the
                    // next year. Text that still fails to parse leaves calendar and timestamp
                    // unchanged.
                    Date date = simpleDateFormat.parse(datetime);
                    this.calendar.setTime(date);
                    timestamp = getTimeInSeconds();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                break;
            case ACTION_SET_UNIX_TIMESTAMP_TO_CONVERT:
                // On empty or non-numeric text, calendar and timestamp keep their previous values.
                try
                {
                    timestamp = Long.parseLong(act.getParamExpString(rh, 0));
                    // Seconds are scaled to milliseconds: "86400" puts the calendar one day after
                    // the epoch.
                    this.calendar.setTimeInMillis(timestamp * 1000);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                break;
            case ACTION_ADD_YEARS:
                // A negative amount subtracts. Calendar.add carries into larger fields and clamps
                // the day to the new month's length.
                this.calendar.add(Calendar.YEAR, act.getParamExpression(rh, 0));
                timestamp = getTimeInSeconds();
                break;
            case ACTION_ADD_MONTHS:
                // One month added to January 31 lands on the last day of February, not in March.
                this.calendar.add(Calendar.MONTH, act.getParamExpression(rh, 0));
                timestamp = getTimeInSeconds();
                break;
            case ACTION_ADD_WEEKS:
                // A week counts as seven days, so 2 weeks adds 14 days and carries into later
                // months as needed.
                this.calendar.add(Calendar.DAY_OF_MONTH, 7 * act.getParamExpression(rh, 0));
                timestamp = getTimeInSeconds();
                break;
            case ACTION_ADD_DAYS:
                this.calendar.add(Calendar.DAY_OF_MONTH, act.getParamExpression(rh, 0));
                timestamp = getTimeInSeconds();
                break;
            case ACTION_ADD_HOURS:
                this.calendar.add(Calendar.HOUR, act.getParamExpression(rh, 0));
                timestamp = getTimeInSeconds();
                break;
            case ACTION_ADD_MINUTES:
                this.calendar.add(Calendar.MINUTE, act.getParamExpression(rh, 0));
                timestamp = getTimeInSeconds();
                break;
            case ACTION_ADD_SECONDS:
                this.calendar.add(Calendar.SECOND, act.getParamExpression(rh, 0));
                timestamp = getTimeInSeconds();
                break;
            case ACTION_GET_FIRST_WEEKDAY:
                // Steps back one day at a time until Monday. On a Monday the loop does not run,
                // and from a Sunday it steps back six days.
                while (this.calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                {
                    this.calendar.add(Calendar.DATE, -1);
                }

                // Subtracting each field's own value zeroes hour, minute and second. Milliseconds
                // stay, but getTimeInSeconds drops them in its division.
                this.calendar.add(Calendar.HOUR_OF_DAY, -this.calendar.get(Calendar.HOUR_OF_DAY));
                this.calendar.add(Calendar.MINUTE, -this.calendar.get(Calendar.MINUTE));
                this.calendar.add(Calendar.SECOND, -this.calendar.get(Calendar.SECOND));
                timestamp = getTimeInSeconds();
                break;
        }
    }

    public CValue expression(int num)
    {
        switch (num)
        {
            case EXPRESSION_GET_CONVERTED_UNIX_TIMESTAMP:
                mExpRes.forceString(timestamp + "");
                break;
            case EXPRESSION_GET_CONVERTED_DATE:
                // Uses the same pattern the date-time action parses, so this text can be fed back
                // into that action.
                mExpRes.forceString(DateFormat.format("yyyy-MM-dd HH:mm:ss", this.calendar).toString());
                break;
        }
        // An unknown num returns the previous result unchanged.
        return mExpRes;
    }
}
