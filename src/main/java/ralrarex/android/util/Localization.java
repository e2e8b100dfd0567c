/*
 * Returns game text unchanged, and tells whether the device is Japanese from the default locale's
 * language code, read on every call so a locale change is seen.
 */
package ralrarex.android.util;

import java.util.Locale;

/**
 * Display language. The game's texts are already written in the language they are shown in, so
 * a text is its own display string; the device locale only decides the Japanese-specific
 * formats (units, full-width limits, the menu address).
 */
public final class Localization {

    private Localization() {
    }

    /**
     * The display string for a text of the game: the text itself.
     */
    public static String getString(String key) {
        return key;
    }

    /**
     * True when the device's default locale is Japanese.
     */
    public static boolean isJapanese() {
        // Only the language code "ja" is compared and the country is ignored, so ja_JP and any
        // other Japanese variant count.
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    /**
     * True when the device's default locale is not Japanese.
     */
    public static boolean isForeign() {
        return !isJapanese();
    }
}
