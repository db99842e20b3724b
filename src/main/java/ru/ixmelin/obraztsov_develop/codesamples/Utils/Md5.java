/*
 * Returns the MD5 digest of a string's bytes as lowercase hex, 32 characters long, or an empty
 * string if the platform has no MD5.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    public static final String fromString(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform's default charset, so non-ASCII input hashes depend on
            // it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            String h;
            for (byte aMessageDigest : messageDigest) {
                // The mask turns signed bytes into 0–255; a byte such as 0x0a gives "a", which the
                // loop pads to "0a".
                h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }
}
