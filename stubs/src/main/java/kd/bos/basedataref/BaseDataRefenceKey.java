/* Stand-in for the platform: one table of one entity that refers to a base-data row. */
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final Object basePKValue;
    private final String refCol;
    private final String baseTableName;
    private final String refTable;

    public BaseDataRefenceKey(String refEntityKey, Object basePKValue, String refCol, String baseTableName, String refTable) {
        this.refEntityKey = refEntityKey;
        this.basePKValue = basePKValue;
        this.refCol = refCol;
        this.baseTableName = baseTableName;
        this.refTable = refTable;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public Object getBasePKValue() {
        return basePKValue;
    }

    public String getRefCol() {
        return refCol;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getRefTable() {
        return refTable;
    }
}
