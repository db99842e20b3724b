/*
 * Scrambles and unscrambles strings reversibly. crypt reverses the character order and maps each
 * code c to (c ^ key) + 37. unCrypt undoes both steps, but only for text that starts with a
 * Settings.spaceChar marker.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

public class Crypt {
    private static int key = 13173;

    public static String unCrypt(String text) {
        // The marker character is dropped before decoding. Unmarked text is returned unchanged,
        // and null becomes an empty string.
        if (text != null && text.length() > 0 && text.startsWith(Settings.spaceChar + ""))
            return xor(text.substring(1), true);
        else
            return text == null ? "" : text;
    }

    public static String crypt(String text) {
        return xor(text, false);
    }

    private static String xor(String text, boolean reverse) {
        String result = "";
        char[] chars = text.toCharArray();
        int ch;
        // The loop runs backwards, so the first output character comes from the last input
        // character, in both directions.
        for (int i = chars.length - 1; i >= 0; i--) {
            ch = chars[i];
            // Decoding subtracts 37 before the XOR because encoding added it after the XOR.
            if (reverse)
                ch = (ch - 37) ^ key; //reverse
            else
                ch = (ch ^ key) + 37;
            result += (char) ch;
        }
        return result;
    }
}
