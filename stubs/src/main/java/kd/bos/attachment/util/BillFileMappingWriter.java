/* Stand-in for the platform: removes a file's rows of t_bas_filepathmapping on the base route. */
package kd.bos.attachment.util;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BillFileMappingWriter {
    public static void removeMappingRecord(String path, String type) {
        SqlParameter[] params = {new SqlParameter("fpath", Types.VARCHAR, path),
                new SqlParameter("ffileid", Types.VARCHAR, path), new SqlParameter("ftype", Types.VARCHAR, type)};
        DB.execute(DBRoute.base, "DELETE FROM t_bas_filepathmapping WHERE (fpath = ? OR ffileid = ?) AND ftype = ?", params);
    }
}
