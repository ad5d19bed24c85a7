/* Stand-in for the platform: multi-language text, a map of language -> text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getItem(String lang);

    void setItem(String lang, String value);

    void setLocaleValue(String value);
}
