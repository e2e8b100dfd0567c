/*
 * Splits separated text into tokens, parses integer lists, fills numbered placeholders and reads a
 * pack's text file as rows. split is the one tokenizer the others share. splitInts has it drop
 * empty tokens, and format keeps fields untrimmed so a field of spaces stays a field. readLines
 * splits on "\n" without trimming, so each row keeps its leading and trailing spaces. All methods
 * are static and hold no state.
 */
package ralrarex.android.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ralrarex.android.io.PackFile;

/**
 * String helpers for the data tables and the messages: splitting on a separator string and
 * filling {@code <0>}, {@code <1>}, ... placeholders.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits s at every occurrence of separator. Tokens are trimmed first when trim is set, and
     * then dropped when they are empty and skipEmpty is set; otherwise an empty token keeps its
     * place, so split("a\t\tb", "\t", true, false) is {"a", "", "b"} and a table column never
     * shifts. null splits like "".
     */
    public static String[] split(String s, String separator, boolean trim, boolean skipEmpty) {
        if (s == null) {
            s = "";
        }
        ArrayList<String> tokens = new ArrayList<String>();
        int start = 0;
        while (true) {
            // An empty separator never matches, so the whole rest of s becomes one token and the
            // loop ends. Otherwise indexOf("", start) would return start, start would never
            // advance, and the loop would not end.
            int end = separator.length() == 0 ? -1 : s.indexOf(separator, start);
            String token = end < 0 ? s.substring(start) : s.substring(start, end);
            if (trim) {
                token = token.trim();
            }
            // A token is judged empty only after trimming, so "a, ,b" split on "," with skipEmpty
            // gives {"a","b"} when trim is set but keeps " " when it is not.
            if (!skipEmpty || token.length() > 0) {
                tokens.add(token);
            }
            if (end < 0) {
                break;
            }
            // The whole separator is skipped, so a multi-character separator is not matched again
            // from its second character. A separator at the very end yields a final empty token,
            // e.g. "a\t" gives {"a", ""}.
            start = end + separator.length();
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * split(s, separator, true, false): trimmed tokens, empty ones kept.
     */
    public static String[] split(String s, String separator) {
        return split(s, separator, true, false);
    }

    /**
     * Parses a list such as "3&-1&5". Tokens are trimmed and empty ones skipped, so "" gives an
     * empty array; a token that is not a number throws NumberFormatException.
     */
    public static int[] splitInts(String s, String separator) {
        String[] tokens = split(s, separator, true, true);
        int[] values = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // parseInt accepts a leading sign, so "-1" gives -1. It throws NumberFormatException
            // for a value outside the int range.
            values[i] = Integer.parseInt(tokens[i]);
        }
        return values;
    }

    /**
     * Replaces {@code <n>} in pattern by the n-th tab-separated field of args, so
     * {@code format("<0> x<1>", "tea\t3")} is "tea x3". A placeholder without a matching field,
     * and any other text in angle brackets, is left as it is.
     */
    public static String format(String pattern, String args) {
        // Fields are not trimmed, so "tea\t 3" fills <1> with " 3". Null args gives no fields, so
        // every placeholder is kept.
        String[] values = args == null ? new String[0] : split(args, "\t", false, false);
        StringBuilder out = new StringBuilder(pattern.length() + 16);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '<') {
                int close = pattern.indexOf('>', i + 1);
                // At least one character must lie between the brackets, so "<>" is copied as it
                // is. When no '>' follows, close is -1 and the '<' is copied.
                if (close > i + 1) {
                    int index = parseIndex(pattern, i + 1, close);
                    // An index past the fields falls through, so "<2>" with two fields is kept
                    // verbatim. Scanning then resumes at the character after '<', not after '>'.
                    if (index >= 0 && index < values.length) {
                        out.append(values[index]);
                        i = close + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Replaces every occurrence of target in s. An empty target leaves s unchanged.
     */
    public static String replace(String s, String target, String replacement) {
        // String.replace with an empty target would insert the replacement before every character
        // and at the end, so that case returns s unchanged instead.
        if (target.length() == 0) {
            return s;
        }
        return s.replace(target, replacement);
    }

    /**
     * The lines of a text file of the pack, read as UTF-8: one table row a line. Blank lines (such
     * as the one after a last line break) are dropped, and a "\r" before the break is removed.
     */
    public static String[] readLines(PackFile pack, String name) throws IOException {
        String text = new String(pack.read(name), StandardCharsets.UTF_8);
        ArrayList<String> lines = new ArrayList<String>();
        // Splitting on "\n" and then stripping one trailing "\r" accepts both "\n" and "\r\n" line
        // ends. A lone "\r" is not treated as a break.
        for (String line : split(text, "\n", false, false)) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // A line of only spaces or tabs is dropped as well. A kept line is not trimmed, so a
            // row whose first column is empty still starts with its tab.
            if (line.trim().length() > 0) {
                lines.add(line);
            }
        }
        return lines.toArray(new String[lines.size()]);
    }

    // The digits between from and to as a number, or -1 when there are none or others.
    private static int parseIndex(String s, int from, int to) {
        // More than four characters are refused, which keeps the value at most 9999 so it cannot
        // overflow. "<12345>" is therefore kept as text.
        if (to - from > 4) {
            return -1;
        }
        int value = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            // For "12" the value is 1 after the first digit, then 1*10+2 = 12.
            value = value * 10 + (c - '0');
        }
        return value;
    }
}
