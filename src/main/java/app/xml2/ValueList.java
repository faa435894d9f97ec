/*
 * Accumulates semicolon-separated text and returns its tokens either in their original order or
 * sorted by integer value, caching the sorted array.
 */
package app.xml2;

import app.util.ConvertUtils;

import java.util.Arrays;
import java.util.Comparator;

public final class ValueList implements Cloneable {

    public int index;
    private String[] cache;
    private String raw;

    public ValueList(final String value) {
        raw = "";
        index = value != null ? ConvertUtils.parseIntSafe(value) : 0;
    }

    public final void append(final String line) {
        if (line != null) {
            // Lines are joined with no separator, so a token split across two appended lines
            // becomes one token.
            raw += line;
        }
    }

    protected ValueList clone() throws CloneNotSupportedException {
        // Object.clone copies the fields one by one, so the clone starts with the same raw text
        // and the same cached array instance.
        return (ValueList) super.clone();
    }

    public final String[] split() {
        return raw.split(";");
    }

    public final String[] sortedTokens() {
        // Once sortTokens has run, the same cached array is returned on every call without raw
        // being read again.
        return cache != null ? cache : sortTokens();
    }

    public final String[] sortTokens() {
        final String[] tokens = split();
        final Comparator comparator = new Comparator() {

            public int compareTokens(final String left, final String right) {
                return ConvertUtils.compareInts(ConvertUtils.parseIntSafe(left),
                    ConvertUtils.parseIntSafe(right), false);
            }

            public int compare(final Object left, final Object right) {
                return compareTokens((String) left, (String) right);
            }
        };
        // Tokens are compared by the integers ConvertUtils derives from them, not as text, and the
        // sorted array replaces the cache.
        Arrays.sort(tokens, comparator);
        cache = tokens;
        return tokens;
    }
}
