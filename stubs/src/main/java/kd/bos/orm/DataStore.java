/*
 * Stand-in for the platform's database of entity rows: one in-memory store for every entity, used
 * by the ORM and the service helpers. It defines the platform's own entities (bos_attachment,
 * bd_attachment, bos_attachment_oplog, bos_svc_attachment, bos_user, bos_objecttype); business
 * forms are added by MetadataDao.register. Rows go in and out as copies. A bill's entry, sub-entry
 * and attachment-field rows are also written to their tables in the bill's database, as the
 * platform's save does, since the helpers' SQL reads them there. The user of the settings
 * kd.user.id and kd.user.name stands in bos_user as the logged-in user.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    private static final String USER = "bos_user";

    private final Map<String, MainEntityType> types = new LinkedHashMap<>();
    private final Map<String, Map<String, DynamicObject>> rows = new LinkedHashMap<>();
    private final AtomicLong sequence = new AtomicLong(100000L);

    private DataStore() {
        MainEntityType panel = define(new MainEntityType("bos_attachment", "t_bas_attachment", "sys"),
                "FNUMBER,FInterID,FBillType,FaliasFileName,FAttachmentName,FExtName,FFileId,FATTACHMENTSIZE,"
                        + "fattachmentpanel,fdescription,FTEMPPAGEID,filesource,sort,localid,fbillstatus", Kind.TEXT);
        define(panel, "FModifyTime,fcreatetime", Kind.DATETIME);
        define(panel, "dragseq", Kind.INT);
        panel.addProperty(new DynamicProperty("FCREATEMEN", "FCREATEMEN", Kind.REF, USER, null));

        MainEntityType field = define(new BasedataEntityType("bd_attachment", "t_bd_attachment", "sys", "name"),
                "number,uid,url,type,filesource,sort,tempfile,pageid,status", Kind.TEXT);
        define(field, "name,description", Kind.LOCALE);
        define(field, "size", Kind.LONG);
        define(field, "dragseq", Kind.INT);
        define(field, "createtime,modifytime", Kind.DATETIME);
        field.addProperty(new DynamicProperty("creator", "fcreatorid", Kind.REF, USER, null));

        MainEntityType opLog = define(new MainEntityType("bos_attachment_oplog", "t_bas_attachment_oplog", "sys"),
                "OPTYPE,ATTKEY,CLIENTTYPE,BILLPKID,BILLNO,FILENAME", Kind.TEXT);
        define(opLog, "ATTPKID", Kind.LONG);
        opLog.addProperty(new DynamicProperty("BIZOBJ", "FBIZOBJID", Kind.REF, "bos_objecttype", null));

        define(new MainEntityType("bos_svc_attachment", "t_svc_attachment", "sys"), "number,path", Kind.TEXT);
        define(new BasedataEntityType(USER, "t_sec_user", "sys", "name"), "number", Kind.TEXT);
        define(types.get(USER), "name", Kind.LOCALE);

        MainEntityType objectType = new MainEntityType("bos_objecttype", "t_meta_objecttype", "sys");
        objectType.setPrimaryKey(new DynamicProperty("id", "FID", Kind.TEXT, null, null));
        objectType.addProperty(new DynamicProperty("number", "FNUMBER", Kind.TEXT, null, null));
        register(objectType);
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public synchronized void register(MainEntityType type) {
        types.put(key(type.getName()), type);
        rows.computeIfAbsent(key(type.getName()), k -> new LinkedHashMap<>());
        createTables(new DBRoute(type.getDBRouteKey()), type);
    }

    public synchronized MainEntityType getType(String entityName) {
        MainEntityType type = types.get(key(entityName));
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + entityName);
        }
        return type;
    }

    public synchronized List<MainEntityType> getTypes() {
        return new ArrayList<>(types.values());
    }

    public long nextId() {
        return sequence.incrementAndGet();
    }

    /** Copies of the rows that pass the filters, in store order or in the order "PROPERTY ASC|DESC". */
    public synchronized List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : table(entityName).values()) {
            if (QFilter.testAll(filters, row)) {
                found.add(row.copy());
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> row.getRaw(parts[0]), DataStore::compare);
            found.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return found;
    }

    public synchronized DynamicObject loadById(String entityName, Object pkValue) {
        DynamicObject row = pkValue == null ? null : table(entityName).get(pkValue.toString());
        return row == null ? null : row.copy();
    }

    /**
     * Stores a copy of the row; a primary key of 0 or null, here or in its collections, gets a new id
     * first. The rows of its collections replace those of its earlier save in their tables.
     */
    public synchronized void save(DynamicObject row) {
        fillIds(row);
        Map<String, DynamicObject> table = table(row.getDataEntityType().getName());
        DBRoute route = new DBRoute(getType(row.getDataEntityType().getName()).getDBRouteKey());
        DynamicObject earlier = table.get(row.getPkValue().toString());
        if (earlier != null) {
            writeTables(route, earlier, false);
        }
        writeTables(route, row, true);
        table.put(row.getPkValue().toString(), row.copy());
    }

    public synchronized int delete(String entityName, QFilter[] filters) {
        Map<String, DynamicObject> table = table(entityName);
        int before = table.size();
        table.values().removeIf(row -> QFilter.testAll(filters, row));
        return before - table.size();
    }

    public synchronized void deleteByIds(String entityName, Object[] pkValues) {
        for (Object pkValue : pkValues) {
            table(entityName).remove(String.valueOf(pkValue));
        }
    }

    private Map<String, DynamicObject> table(String entityName) {
        getType(entityName);
        Map<String, DynamicObject> table = rows.get(key(entityName));
        String userId = RequestContext.get().getUserId();
        if (USER.equals(key(entityName)) && userId != null && !table.containsKey(userId)) {
            DynamicObject user = new DynamicObject(types.get(USER), userId);
            user.set("number", RequestContext.get().getUserName());
            user.set("name", RequestContext.get().getUserName());
            table.put(userId, user);
        }
        return table;
    }

    private void fillIds(DynamicObject row) {
        DynamicObjectType type = row.getDataEntityType();
        Object pk = row.getPkValue();
        if (pk == null || (pk instanceof Long && (Long) pk == 0L)) {
            row.set(type.getPrimaryKey().getName(), nextId());
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.getKind() == Kind.COLLECTION) {
                row.getDynamicObjectCollection(property.getName()).forEach(this::fillIds);
            }
        }
    }

    /** Makes the table of each entry, sub-entry and attachment field of the type. */
    private static void createTables(DBRoute route, DynamicObjectType holder) {
        for (DynamicProperty collection : holder.getProperties()) {
            if (collection.getKind() == Kind.COLLECTION) {
                DB.execute(route, "CREATE TABLE IF NOT EXISTS " + collection.getAlias() + " ("
                        + String.join(" BIGINT, ", columns(holder, collection)) + " BIGINT)", null);
                createTables(route, collection.getItemType());
            }
        }
    }

    /** Inserts the rows of the holder's collections, or deletes those keyed by the holder, level by level. */
    private static void writeTables(DBRoute route, DynamicObject holder, boolean insert) {
        DynamicObjectType type = holder.getDataEntityType();
        for (DynamicProperty collection : type.getProperties()) {
            if (collection.getKind() != Kind.COLLECTION) {
                continue;
            }
            List<String> columns = columns(type, collection);
            if (!insert) {
                DB.execute(route, "DELETE FROM " + collection.getAlias() + " WHERE " + type.getPrimaryKey().getAlias()
                        + " = ?", parameters(holder.getPkValue()));
            }
            for (DynamicObject row : holder.getDynamicObjectCollection(collection.getName())) {
                if (insert) {
                    Object[] values = collection instanceof AttachmentProp
                            ? new Object[]{row.getPkValue(), holder.getPkValue(), row.getRaw("fbasedataid")}
                            : new Object[]{holder.getPkValue(), row.getPkValue()};
                    DB.execute(route, "INSERT INTO " + collection.getAlias() + " (" + String.join(", ", columns)
                            + ") VALUES (?" + ", ?".repeat(columns.size() - 1) + ")", parameters(values));
                }
                writeTables(route, row, insert);
            }
        }
    }

    /** An entry's table holds (holder key, row key); an attachment field's holds (FPKID, holder key, FBASEDATAID). */
    private static List<String> columns(DynamicObjectType holder, DynamicProperty collection) {
        String holderKey = holder.getPrimaryKey().getAlias();
        return collection instanceof AttachmentProp ? List.of("FPKID", holderKey, "FBASEDATAID")
                : List.of(holderKey, collection.getItemType().getPrimaryKey().getAlias());
    }

    private static SqlParameter[] parameters(Object... values) {
        SqlParameter[] parameters = new SqlParameter[values.length];
        for (int i = 0; i < values.length; i++) {
            parameters[i] = new SqlParameter("P" + i, Types.BIGINT, values[i]);
        }
        return parameters;
    }

    private MainEntityType define(MainEntityType type, String names, Kind kind) {
        if (type.getPrimaryKey() == null) {
            type.setPrimaryKey(new DynamicProperty("id", "FID", Kind.LONG, null, null));
            register(type);
        }
        for (String name : names.split(",")) {
            type.addProperty(new DynamicProperty(name, name, kind, null, null));
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static String key(String entityName) {
        return entityName.toLowerCase(Locale.ROOT);
    }
}
