// Stand-in for the Paper server API (org.bukkit), not the real server.
package org.bukkit;

/** Only the translation that LanguageManager calls. */
@Deprecated
public enum ChatColor {
    /**
     * No colour constants here, unlike Bukkit's ChatColor.
     */
    ;

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        if (textToTranslate == null) {
            throw new IllegalArgumentException("Cannot translate null text");
        }
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
