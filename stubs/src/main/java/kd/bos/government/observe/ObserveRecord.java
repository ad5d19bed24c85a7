/* Stand-in for the platform: times a block and logs it when it took longer than its threshold. */
package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

public class ObserveRecord implements AutoCloseable {
    private final String name;
    private final Date start;
    private final Map<String, String> labels;
    private long costThreshold = Long.MAX_VALUE;

    ObserveRecord(String name, Date start, Map<String, String> labels) {
        this.name = name;
        this.start = start;
        this.labels = labels;
    }

    public void setCostThreshold(long millis) {
        costThreshold = millis;
    }

    @Override
    public void close() {
        long cost = System.currentTimeMillis() - start.getTime();
        if (cost > costThreshold) {
            Logger.getLogger(ObserveRecord.class.getName()).warning(name + " took " + cost + " ms " + labels);
        }
    }
}
