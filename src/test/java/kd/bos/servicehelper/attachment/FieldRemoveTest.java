/*
 * Tests removal of field attachments and the lookups of who refers to them, against a test
 * database. Each test registers a bill form and saves attachment records through saveAttachments.
 * It then writes relation rows straight into the form's tables with plain SQL and calls a removal
 * or lookup method of AttachmentFieldServiceHelper or AttachmentServiceHelper. The checks cover
 * how many relation rows still name the record, whether bd_attachment still loads it, whether its
 * file exists and how many path mappings remain. Most tests call TestPlatform.awaitPool between
 * the call and the checks, so that work handed to the pool has finished first.
 */
package kd.bos.servicehelper.attachment;

import static kd.bos.servicehelper.RemoveTest.file;
import static kd.bos.servicehelper.RemoveTest.mapping;
import static kd.bos.servicehelper.RemoveTest.mappings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TestPlatform;

/** Field attachment removals and reference lists. */
class FieldRemoveTest {
    /**
     * The route that the raw SQL helpers ins and rels use to reach the registered bill's tables.
     */
    static final DBRoute TK = new DBRoute(TestPlatform.ROUTE);
    /**
     * Suffixes of the header, entry and sub-entry relation tables;
     * refListGivesHeaderEntryAndSubEntryHolders shows they report attKey attfield, entryatt and
     * subatt. The loop tests pair TABLES[i] with SOURCES[i], so they need at least three
     * AttachmentRemoveSource constants.
     */
    static final String[] TABLES = {"_att", "_eatt", "_satt"};
    static final AttachmentRemoveSource[] SOURCES = AttachmentRemoveSource.values();

    /**
     * Saves one successful record named a.pdf for entity "f" on the given page and returns the id
     * of the first row that saveAttachments gives back. The map and list are copied into HashMap
     * and ArrayList because Map.of and List.of give immutable collections.
     */
    static long record(String uid, String url, String pageId) {
        Map<String, Object> att = new HashMap<>(Map.of("uid", uid, "name", "a.pdf", "url", url, "status", "success"));
        return AttachmentFieldServiceHelper.saveAttachments("f", pageId, new ArrayList<>(List.of(att))).get(0).getLong("id");
    }

    static long record(String url) {
        return record(UUID.randomUUID().toString(), url, "pg");
    }

    /** A row of a bill table; relation rows are (FPKID, holder key, FBASEDATAID). */
    static void ins(String table, long... values) {
        // Each value is bound as a BIGINT named C0, C1 and so on, and the statement gets one
        // placeholder per value; three values give "VALUES (?, ?, ?)". With no values at all,
        // repeat(-1) throws IllegalArgumentException.
        SqlParameter[] params = new SqlParameter[values.length];
        for (int i = 0; i < values.length; i++) {
            params[i] = new SqlParameter("C" + i, Types.BIGINT, values[i]);
        }
        DB.execute(TK, "INSERT INTO " + table + " VALUES (?" + ", ?".repeat(values.length - 1) + ")", params);
    }

    static void rel(String table, long holder, long att) {
        // The row key is holder*1000 plus the last three digits of the attachment id. For example,
        // holder 10 and attachment 123456 give 10456. Holders 11 and 12 on one attachment
        // therefore get distinct keys, but two attachments that share their last three digits
        // under one holder would collide.
        ins(table, holder * 1000 + att % 1000, holder, att);
    }

    /**
     * Counts every relation row in the table whose FBASEDATAID is the attachment, whatever the
     * holder; it gives 0 if the query returns no row.
     */
    static int rels(String table, long att) {
        return DB.query(TK, "SELECT COUNT(*) FROM " + table + " WHERE FBASEDATAID = ?",
                new SqlParameter[]{new SqlParameter("FBASEDATAID", Types.BIGINT, att)}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    static boolean exists(long att) {
        return BusinessDataServiceHelper.loadSingle(att, "bd_attachment") != null;
    }

    @Test
    void removeAttachmentsDropsTheBillRowThenTheFreeRecordAndFile() {
        String form = TestPlatform.registerBill(false);
        String table = "t_" + form + "_att";
        String path = file();
        String uid = UUID.randomUUID().toString();
        long att = record(uid, path, "pg");
        // A mapping row for the same path under another uid; the final check expects it gone, so
        // the removal clears every mapping of the path, not just the record's own.
        mapping(UUID.randomUUID().toString(), path);
        rel(table, 10, att);
        AttachmentFieldServiceHelper.removeAttachments(form, table, Map.of("uid", uid, "billPkId", 10L));
        TestPlatform.awaitPool();
        assertEquals(0, rels(table, att));
        assertFalse(exists(att));
        assertFalse(TestPlatform.fileExists(path));
        assertEquals(0, mappings(path));
    }

    @Test
    void removeAttachmentsKeepsARecordAnotherBillUses() {
        String form = TestPlatform.registerBill(false);
        String table = "t_" + form + "_att";
        String path = file();
        String uid = UUID.randomUUID().toString();
        long att = record(uid, path, "pg");
        rel(table, 10, att);
        // A second bill (holder 20) still uses the record, so removing holder 10's row must leave
        // the record and its file in place.
        rel(table, 20, att);
        AttachmentFieldServiceHelper.removeAttachments(form, table, Map.of("uid", uid, "billPkId", 10L));
        TestPlatform.awaitPool();
        assertEquals(1, rels(table, att));
        assertTrue(exists(att));
        assertTrue(TestPlatform.fileExists(path));
    }

    @Test
    void removeByIdsFromTheHeaderDeletesTheFreeRecordAndFile() {
        String form = TestPlatform.registerBill(false);
        String table = "t_" + form + "_att";
        String path = file();
        long att = record(path);
        rel(table, 10, att);
        // The attachment ids are given as an array together with the bill id 10; the last argument
        // is true in this header-table case.
        AttachmentFieldServiceHelper.removeAttachmentsByAttPkIdsAndFId(form, table, new Object[]{att}, 10L, true);
        TestPlatform.awaitPool();
        assertEquals(0, rels(table, att));
        assertFalse(exists(att));
        assertFalse(TestPlatform.fileExists(path));
    }

    @Test
    void removeByIdsTakesOnlyTheNamedHolderRowAndKeepsWhatIsStillUsed() {
        String form = TestPlatform.registerBill(false);
        // Runs once per relation table. Entry table _eatt (i == 1) goes through
        // removeAttachmentsByAttPkIds with holder 11, and the other two tables go through
        // batchRemoveAtt with holder 11, SOURCES[i] and false. In each case holder 12's row must
        // survive.
        for (int i = 0; i < 3; i++) {
            String table = "t_" + form + TABLES[i];
            String path = file();
            long att = record(path);
            rel(table, 11, att);
            rel(table, 12, att);
            if (i == 1) {
                AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(form, table, new Object[]{att}, 11L);
            } else {
                AttachmentFieldServiceHelper.batchRemoveAtt(form, table, new Object[]{att}, new Object[]{11L}, SOURCES[i], false);
            }
            TestPlatform.awaitPool();
            // The table name as the message tells which pass of the loop failed.
            assertEquals(1, rels(table, att), table);
            assertTrue(exists(att), table);
            assertTrue(TestPlatform.fileExists(path), table);
        }
    }

    @Test
    void formListRemovalTakesEveryRowOfTheListedHolders() {
        String form = TestPlatform.registerBill(false);
        for (int i = 0; i < 3; i++) {
            String table = "t_" + form + TABLES[i];
            long att = record(file());
            long other = record(file());
            rel(table, 11, att);
            rel(table, 12, other);
            rel(table, 13, other);
            // With true, every row of holders 11 and 12 goes, including 12's row for other. Only
            // holder 13's row of other is left, and att, whose sole row was under 11, loses its
            // record.
            AttachmentFieldServiceHelper.batchRemoveAtt(form, table, new Object[]{att}, new Object[]{11L, 12L}, SOURCES[i], true);
            TestPlatform.awaitPool();
            assertEquals(0, rels(table, att), table);
            assertEquals(1, rels(table, other), table);
            assertFalse(exists(att), table);
        }
    }

    @Test
    void removeByIdsWithoutAnEntryTakesEveryRowOfTheRecord() {
        String form = TestPlatform.registerBill(false);
        String table = "t_" + form + "_eatt";
        long att = record(file());
        long other = record(file());
        rel(table, 11, att);
        rel(table, 12, att);
        rel(table, 12, other);
        // With no holder given, every relation row of att goes, across both holders. The row of
        // the other record under holder 12 stays.
        AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(form, table, new Object[]{att});
        TestPlatform.awaitPool();
        assertEquals(0, rels(table, att));
        assertEquals(1, rels(table, other));
        assertFalse(exists(att));
    }

    @Test
    void refByPathCountsALoneRecordOnlyWhileABillUsesIt() {
        String form = TestPlatform.registerBill(false);
        String path = file();
        long att = record(path);
        // A single record with no bill row counts as unreferenced; the same record counts once a
        // bill row names it. Two records that share path2 count as referenced even with no bill
        // row.
        assertFalse(AttachmentServiceHelper.checkRefByPath(path));
        rel("t_" + form + "_att", 10, att);
        assertTrue(AttachmentServiceHelper.checkRefByPath(path));
        String path2 = file();
        record(path2);
        record(path2);
        assertTrue(AttachmentServiceHelper.checkRefByPath(path2));
    }

    @Test
    void removeTempAttachmentsTakesOnlyThePagesTempRecords() {
        String page = UUID.randomUUID().toString();
        // Temp records get a URL from TestPlatform.tempFile; kept has an ordinary file on the same
        // page, and otherPage is a temp record on a different page id. No awaitPool is called, so
        // the records must be gone when removeTempAttachments returns.
        long temp = record(UUID.randomUUID().toString(), TestPlatform.tempFile("t.txt", "t"), page);
        long kept = record(UUID.randomUUID().toString(), file(), page);
        long otherPage = record(UUID.randomUUID().toString(), TestPlatform.tempFile("t.txt", "t"), page + "x");
        AttachmentFieldServiceHelper.removeTempAttachments(page);
        assertFalse(exists(temp));
        assertTrue(exists(kept));
        assertTrue(exists(otherPage));
    }

    @Test
    void refListGivesHeaderEntryAndSubEntryHolders() {
        String form = TestPlatform.registerBill(false);
        long att = record(file());
        rel("t_" + form + "_att", 10, att);
        rel("t_" + form + "_eatt", 11, att);
        rel("t_" + form + "_satt", 21, att);
        // By the expected map, an _e row is (bill id, entry id) and an _s row is (entry id,
        // sub-entry id). Entry 11 belongs to bill 30; sub-entry 21 belongs to entry 12, which
        // belongs to bill 40.
        ins("t_" + form + "_e", 30, 11);
        ins("t_" + form + "_e", 40, 12);
        ins("t_" + form + "_s", 12, 21);
        Map<String, List<Object>> byKey = new HashMap<>();
        // Refs are keyed by attKey, so a second ref with the same key would overwrite the first;
        // every ref must name the registered form.
        for (Map<?, ?> ref : AttachmentFieldServiceHelper.getAttachmentRefList(att)) {
            assertEquals(form, ref.get("refEntityKey"));
            byKey.put((String) ref.get("attKey"), List.of(ref.get("billPkId"), ref.get("entryPkId"), ref.get("subEntryPkId")));
        }
        // Levels a holder does not have come back as 0L: the header ref has no entry or sub-entry,
        // and the entry ref has no sub-entry.
        assertEquals(Map.of("attfield", List.of(10L, 0L, 0L), "entryatt", List.of(30L, 11L, 0L),
                "subatt", List.of(40L, 12L, 21L)), byKey);
    }
}
