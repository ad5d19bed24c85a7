/*
 * Checks the setting getters, file-name symbol checks, preview rules and URL helpers of
 * AttachmentServiceHelper, all driven by system properties. Tests set properties only through set,
 * which records each key. clear removes every recorded key after each test, so no setting reaches
 * the next one. PUB, CUS and SEC prefix the public, custom and file-security parameter groups.
 */
package kd.bos.servicehelper;

import static kd.bos.servicehelper.AttachmentServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.attachment.DisposableUrlParam;

/** Panel settings, preview rules and URL helpers. */
class SettingsAndUrlTest {
    static final Path DIR = TestPlatform.FILE_DIR; // loads the test settings first
    static final String PUB = "kd.param.public.", CUS = "kd.param.custom.", SEC = "kd.param.bos_filesecurityparam.";
    /**
     * The default banned file-name symbols that checkSpeSymbol reports. A configured spesymbol is
     * appended after them.
     */
    static final String BANNED = "/\\*\"?:<>|";
    static final String PREVIEW = "fileserver.attachment.preview";
    final Set<String> keys = new HashSet<>();

    void set(String key, String value) {
        keys.add(key);
        System.setProperty(key, value);
    }

    @AfterEach
    void clear() {
        keys.forEach(System::clearProperty);
    }

    static Map<String, Object> att(Object type, Object size) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("size", size);
        return map;
    }

    @Test
    void settings() {
        set(PUB + "compresspicsize", "500");
        set(CUS + "ATTACHMENT_DOWNLOAD_ALL_FREE_SPACE", "1024");
        set(PUB + "spesymbol", "#");
        assertEquals(500L, getCompressPicSize());
        assertEquals(1024L, getDownloadNeedFreeSpace());
        assertEquals("#", getSpeSymbol());
        // A name holding any banned symbol returns the whole banned set, and a name with none
        // returns an empty string.
        assertEquals(BANNED + "#", checkSpeSymbol("a#b"));
        assertEquals("", checkSpeSymbol("README"));
        // The +, = and % become underscores, while & and the extension stay as they are.
        assertEquals("a_b_c_&d.txt", replaceSpeSymbol("a+b=c%&d.txt"));
    }

    @Test
    void settingsUnsetOrNotANumberGiveDefaults() {
        // With nothing set, the compress size is 0, the free space takes the default shown and the
        // symbol is empty.
        assertEquals(0L, getCompressPicSize());
        assertEquals(209715200L, getDownloadNeedFreeSpace());
        assertEquals("", getSpeSymbol());
        set(CUS + "ATTACHMENT_DOWNLOAD_ALL_FREE_SPACE", "abc");
        // A value that is not a number falls back to the same default instead of throwing.
        assertEquals(209715200L, getDownloadNeedFreeSpace());
    }

    @Test
    void bannedSymbolsAddToDefaultsAndSkipTheExtension() {
        assertEquals(BANNED, checkSpeSymbol("a*b.txt"));
        // Only the name before the extension is checked, so a * inside the extension gives an
        // empty result.
        assertEquals("", checkSpeSymbol("ab.t*t"));
        set(PUB + "spesymbol", " : # & ");
        // Spaces and the :, already a default, are dropped, so only # and & are appended, in the
        // order given.
        assertEquals(BANNED + "#&", checkSpeSymbol("a&b.txt"));
    }

    @Test
    void preview() {
        // Preview is off by default, both for a bare extension and for the map form.
        assertFalse(ablePreView("pdf"));
        assertFalse(ablePreView(att("pdf", 5)));
        set(PREVIEW, "true");
        assertTrue(ablePreView("pdf"));
        assertTrue(ablePreView(att("pdf", 5)));
        // doc stays unpreviewable even with preview on.
        assertFalse(ablePreView("doc"));
    }

    @Test
    void securityGroupDecidesOverSystemProperty() {
        set(PREVIEW, "true");
        set(SEC + "attpreviewable", "false");
        // The file-security attpreviewable value wins over fileserver.attachment.preview in both
        // directions.
        assertFalse(ablePreView("pdf"));
        set(PREVIEW, "false");
        set(SEC + "attpreviewable", "true");
        assertTrue(ablePreView("pdf"));
    }

    @Test
    void previewMapNeedsTypeAndSizeThenTakesCustomExtensions() {
        set(SEC + "attpreviewable", "true");
        // Even with preview allowed, the map form rejects a blank or non-string type and a size
        // that is zero or not a number. An unknown extension is refused until
        // SVC_ATT_PREVIEW_CUSTOM_EXT lists it.
        assertFalse(ablePreView(att(" ", 5)));
        assertFalse(ablePreView(att(1, 5)));
        assertFalse(ablePreView(att("pdf", 0)));
        assertFalse(ablePreView(att("pdf", "abc")));
        assertFalse(ablePreView(att("abc", 5)));
        set(CUS + "SVC_ATT_PREVIEW_CUSTOM_EXT", "abc");
        assertTrue(ablePreView(att("abc", 5)));
    }

    @Test
    void previewTypeListsDecideOtherExtensions() {
        set(SEC + "attpreviewable", "true");
        set(CUS + "SVC_KKFILEVIEW_CUSTOM_PREVIEW_FILE_TYPES", "dwg,cad");
        // Examples: under previewtype 21, ofd passes only with wpsv3 true; under 22, csv passes
        // but ofd does not; under 6, the kkfileview list makes cad pass; under 3, the upper-case
        // ODT passes.
        String[][] cases = { // preview type, wpsv3, extension, previewable
            {"21", "false", "et", "true"}, {"21", "false", "ofd", "false"}, {"21", "true", "ofd", "true"},
            {"22", "true", "csv", "true"}, {"22", "true", "ofd", "false"}, {"3", "false", "ODT", "true"},
            {"4", "false", "ofd", "true"}, {"6", "false", "zip", "true"}, {"6", "false", "cad", "true"},
            {"9", "false", "doc", "false"}};
        for (String[] c : cases) {
            set(SEC + "previewtype", c[0]);
            set(SEC + "wpsv3", c[1]);
            // The joined case is the failure message, so a failing assertion names its row.
            assertEquals(Boolean.parseBoolean(c[3]), ablePreView(att(c[2], 5)), String.join(",", c));
        }
    }

    @Test
    void urlHelpers() {
        // getAttUrlWithVersion appends ?v=1 and removeUrlVersion strips it again.
        assertEquals("a/b.png?v=1", getAttUrlWithVersion("a/b.png"));
        assertEquals("a/b.png", removeUrlVersion("a/b.png?v=1"));

        DisposableUrlParam param = new DisposableUrlParam();
        param.setPath("/t1/a b.pdf");
        // The path is URL-encoded into download.do under kd.url.base, with the space as +. Only
        // the prefix is compared because a disposable value follows it.
        String prefix = "http://localhost:8080/ierp/attachment/download.do?path=%2Ft1%2Fa+b.pdf&disposable=";
        assertTrue(genCustomAttachUrl(param).startsWith(prefix));
        // The older DisposableUrlParam class from kd.bos.attachment yields the same URL.
        kd.bos.attachment.DisposableUrlParam older = new kd.bos.attachment.DisposableUrlParam();
        older.setPath("/t1/a b.pdf");
        assertTrue(genCustomAttachUrl(older).startsWith(prefix));

        String uid = generateUid();
        // Uids are rc-upload- followed by digits, and two calls in a row differ.
        assertTrue(uid.matches("rc-upload-\\d+"), uid);
        assertNotEquals(uid, generateUid());
    }
}
