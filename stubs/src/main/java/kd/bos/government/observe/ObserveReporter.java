/* Stand-in for the platform: starts timing records. */
package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;

public class ObserveReporter {
    public static ObserveRecord startRecord(String domain, String module, String metric, Date start, Map<String, String> labels) {
        return new ObserveRecord(domain + "." + module + "." + metric, start, labels);
    }
}
