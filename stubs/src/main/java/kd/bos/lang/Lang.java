/* Stand-in for the platform: the current language, from the setting kd.lang (for example zh_CN). */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return Lang.valueOf(System.getProperty("kd.lang"));
    }
}
