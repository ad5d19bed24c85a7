/* Stand-in for the platform: the date-time format "yyyy-MM-dd HH:mm:ss" in a time zone. */
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class KDDateFormatUtils {
    public static DateFormat getDateTimeFormat(TimeZone zone) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(zone);
        return format;
    }
}
