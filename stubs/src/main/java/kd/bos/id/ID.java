/* Stand-in for the platform: new long ids, from the DataStore's sequence. */
package kd.bos.id;

import kd.bos.orm.DataStore;

public class ID {
    public static long genLongId() {
        return DataStore.get().nextId();
    }
}
