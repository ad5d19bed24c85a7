/*
 * Stand-in for the platform: finds who refers to a base-data row. Here: every attachment field of
 * a registered form whose relation table holds the row's pk in FBASEDATAID.
 */
package kd.bos.servicehelper.basedata;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.orm.DataStore;

public class BaseDataRefrenceHelper {
    public static List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pkValue) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (MainEntityType entity : DataStore.get().getTypes()) {
            for (IDataEntityProperty field : entity.getAllFields().values()) {
                if (!(field instanceof AttachmentProp)) {
                    continue;
                }
                String sql = "SELECT 1 FROM " + field.getAlias() + " WHERE FBASEDATAID = ?";
                SqlParameter[] params = {new SqlParameter(":FBASEDATAID", Types.BIGINT, pkValue)};
                if (DB.query(new DBRoute(entity.getDBRouteKey()), sql, params, rs -> rs.next())) {
                    refs.add(new BaseDataRefenceKey(entity.getName(), pkValue, "FBASEDATAID", type.getAlias(), field.getAlias()));
                }
            }
        }
        return refs;
    }
}
