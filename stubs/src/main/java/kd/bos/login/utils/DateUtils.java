/* Stand-in for the platform: parses "yyyy-MM-dd HH:mm:ss" text; other text gives null. */
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static Date parseDate(Object value) {
        try {
            return value == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }
}
