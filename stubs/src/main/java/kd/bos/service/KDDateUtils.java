/* Stand-in for the platform: the user's time zone, from the setting kd.user.timezone or the machine's. */
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getUserTimeZone() {
        String zone = System.getProperty("kd.user.timezone");
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }
}
