/*
 * Stand-in for the platform's database access: one in-memory H2 database per route key. The base
 * route holds t_bas_filepathmapping (ffileid, fpath, ftype), made on first use; the bill tables of
 * other routes are made when their form is registered (DataStore). Parameters are bound in order by their SQL type.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.DataStore;

public class DB {
    private static boolean baseReady;

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, SqlParameter[] params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the statement once for each parameter array, each element a SqlParameter. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(route); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The table name is ignored here: every id comes from the single DataStore counter, whereas
     * the platform generates ids for the named table.
     */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.get().nextId();
        }
        return ids;
    }

    private static Connection connect(DBRoute route) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
        synchronized (DB.class) {
            if (!baseReady && DBRoute.base.getRouteKey().equals(route.getRouteKey())) {
                try (PreparedStatement create = connection.prepareStatement("CREATE TABLE IF NOT EXISTS t_bas_filepathmapping"
                        + " (ffileid VARCHAR(255), fpath VARCHAR(1000), ftype VARCHAR(50))")) {
                    create.execute();
                }
                baseReady = true;
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql, SqlParameter[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            SqlParameter param = (SqlParameter) params[i];
            if (param.getValue() == null) {
                statement.setNull(i + 1, param.getDbType());
            } else {
                statement.setObject(i + 1, param.getValue(), param.getDbType());
            }
        }
    }
}
