/*
 * Stand-in for the platform: encrypts the session id in a URL (parameter "sessionid") with AES,
 * keyed by the setting kd.session.secret; the rest of the URL is unchanged.
 */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncreptSessionUtils {
    private static final Pattern SESSION = Pattern.compile("([?&]sessionid=)([^&]*)");

    public static String encryptSession(String url) {
        Matcher matcher = SESSION.matcher(url);
        if (!matcher.find()) {
            return url;
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(System.getProperty("kd.session.secret", "").getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            String encrypted = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(cipher.doFinal(matcher.group(2).getBytes(StandardCharsets.UTF_8)));
            return url.substring(0, matcher.start(2)) + encrypted + url.substring(matcher.end(2));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
