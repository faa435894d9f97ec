/*
 * Holds a group of media streams read from XML attributes. The constructor reads the group's Id,
 * streams are added one at a time with addItem, and sortItems reorders them by label in natural
 * order. The nested comparator splits each label into runs of digits and non-digits, so numbered
 * labels sort by numeric value rather than by character code. The item list is created once at
 * construction and getItems returns it directly, so callers share the same list that sorting
 * reorders.
 */
package app.media;

import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;
import streams.StreamEntry;
import streams.StreamItemList;

public final class MediaGroup implements StreamEntry {

    private int id;
    private StreamItemList items;

    public MediaGroup(Attributes attrs) {
        initialize();

        String attr = attrs.getValue("Id");
        // A missing Id attribute leaves the id at 0; a present one goes through
        // ConvertUtils.parseIntSafe.
        id = attr != null ? ConvertUtils.parseIntSafe(attr) : 0;
    }

    private void initialize() {
        id = 0;
        items = new ItemCollection();
    }

    @Override
    public final int getId() {
        return id;
    }

    public final void addItem(MediaStream stream) {
        // Null streams are skipped, which keeps nulls out of the list that the comparator later
        // reads and casts.
        if (stream != null) {
            items.add(stream);
        }
    }

    @Override
    public final StreamItemList getItems() {
        return items;
    }

    public final boolean isEmpty() {
        return items == null || items.size() == 0;
    }

    private static class NaturalOrderComparator implements Comparator {

        /**
         * если первый символ чанка - цифра, то buff будет содержать подряд идущие цифры,
         * иначе - подряд идущие нецифровые символы
         *
         * @param s         String, на основе которой идёт выделение чанков
         * @param index     позиция в строке, с которой начинается чанк
         * @param maxLength длина исходной строки
         * @return String, содержащий очередной чанк
         */
        private String nextChunk(String s, int index, int maxLength) {
            // Precondition: index < maxLength, because the first character is read
            // unconditionally; the returned chunk is therefore never empty.
            StringBuilder buff = new StringBuilder();
            buff.append(s.charAt(index));

            if (!isDigit(s.charAt(index))) { // первый символ в группе - не цифра
                index++;
                while (index < maxLength) {
                    char chr = s.charAt(index);

                    if (isDigit(chr)) {
                        break;
                    }
                    buff.append(chr);
                    index++;
                }
            } else { // первый символ в группе - цифра
                index++;
                while (index < maxLength) {
                    char chr = s.charAt(index);

                    if (!isDigit(chr)) {
                        break;
                    }
                    buff.append(chr);
                    index++;
                }
            }
            return buff.toString();
        }

        private boolean isDigit(char c) {
            return (c >= '0') && (c <= '9');
        }

        public int compareItems(MediaStream o1, MediaStream o2) {
            String s1 = o1.getLabel();
            String s2 = o2.getLabel();

            if (s1 == null || s2 == null) {
                return 0;
            } else {
                int l1 = s1.length();
                int l2 = s2.length();

                int m1 = 0;
                int m2 = 0;

                // Each pass takes the next chunk from both labels and advances both positions by
                // the chunk lengths. Example: "Cam 2" vs "Cam 10" yields "Cam " twice, then "2" vs
                // "10", whose lengths differ by -1, so "Cam 2" sorts first.
                while ((m1 < l1) && (m2 < l2)) {
                    String chunk1 = nextChunk(s1, m1, l1);
                    m1 += chunk1.length();

                    String chunk2 = nextChunk(s2, m2, l2);
                    m2 += chunk2.length();

                    int result;
                    if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) { // если обе чанки являются числами, сравниваем их как числа
                        // Digit runs are compared by length first, so leading zeros count and
                        // "007" sorts after "7". Runs of equal length are compared digit by digit,
                        // e.g. "12" vs "19" returns '2' - '9' = -7.
                        result = chunk1.length() - chunk2.length();

                        if (result == 0) { // если длина обеих групп одинакова
                            for (int i = 0; i < chunk1.length(); i++) {
                                result = (chunk1.charAt(i) - chunk2.charAt(i));

                                if (result != 0) {
                                    return result;
                                }
                            }
                        }
                    } else {
                        // Chunks that are not both numeric use String.compareTo, which is
                        // case-sensitive.
                        result = chunk1.compareTo(chunk2);
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                // All compared chunks matched, so the shorter label comes first; an empty label
                // sorts before any other.
                return l1 - l2;
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareItems((MediaStream) a, (MediaStream) b);
        }
    }

    public final void sortItems() {
        // Fewer than two items need no sorting. Collections.sort is stable, so items with equal
        // labels keep their insertion order.
        if (items != null && items.size() >= 2) {
            Collections.sort(items, new NaturalOrderComparator());
        }
    }
}
