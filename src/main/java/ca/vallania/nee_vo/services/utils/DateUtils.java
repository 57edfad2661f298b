package ca.vallania.nee_vo.services.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * The 'Z' is a literal, so it sets no zone. Formatters built from this pattern use the
     * device's default time zone unless one is set.
     */
    public static String FixedStringFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Null in, null out. Formats in the device's default time zone.
     */
    public static String dateToString(Date date) {
        if (date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(FixedStringFormat);
            return formatter.format(date);
        }

        return null;
    }

    public static Date parseString(String oDate) {
        return parseString(oDate, true);
    }

    /**
     * Null, empty or the text "null" return null. Parse failures are printed and also return null.
     */
    public static Date parseString(String oDate, Boolean applyUtcTimeOffset) {
        if (oDate == null || oDate.isEmpty() || oDate.equals("null")) {
            return null;
        }

        // If use with Date, we must handle /Date(x)/ and /Date(x+offset)/
        // Where "x" is the number of milliseconds
        if (oDate.contains("Date")) {
            // Keeps the text between the first digit and the closing parenthesis. For example,
            // "/Date(1500000000000+0200)/" becomes "1500000000000+0200".
            oDate = oDate.replaceFirst("\\D+([^\\)]+).+", "$1");

            // With an offset present, offsetpart[0] holds the milliseconds and offsetpart[1] holds
            // the offset digits, e.g. "0200".
            String[] offsetpart = oDate.split("[\\-\\+]");
            long date = Long.parseLong(offsetpart[0]);

            // Here, we use the +offset if available and if we apply offset
            if (applyUtcTimeOffset && offsetpart.length > 1) {
                int offset = Integer.valueOf(offsetpart[1]);
                // hhmm: hours and minutes in milliseconds
                offset = offset / 100 * 3600000 + offset % 100 * 60000;
                // A handle to check if the offset is - or + according to odate(x-offset)
                offset *= oDate.indexOf("-") > 0 ? -1 : 1;
                date += offset;
            }

            // Formats the instant as UTC text, then parses that text in the default zone. The
            // returned Date therefore carries the UTC wall-clock time read as local time.
            SimpleDateFormat formatter = new SimpleDateFormat(FixedStringFormat);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat parser = new SimpleDateFormat(FixedStringFormat);

            try {
                return parser.parse(formatter.format(new Date(date)));
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // Otherwise, parse the fixed string format
            SimpleDateFormat sdf = new SimpleDateFormat(FixedStringFormat);
            try {
                return sdf.parse(oDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }

        }
    }

}
