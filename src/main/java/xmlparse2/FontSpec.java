package xmlparse2;

import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import app.helpers.ItemLookup;
import app.model2.ContentNode;
import app.model2.ImageNode;
import app.model2.ParagraphNode;
import app.model2.SectionNode;
import lists.NodeList;
import app.state2.AppState;
import app.util.ConvertUtils;

/**
 * The font specification class.
 * <p>A font spec is given as three integers separated by the \ character. Each<br>
 *          integer is resolved to a string, either from the given string list or<br>
 *          from the program's nodes.<br>
 * <ul>
 * <li>The a element is the font family<br>
 * <li>The b element is the weight<br>
 * <li>The c element is the style<br>
 * </ul>
 */
public final class FontSpec {
    /** The font family. */
                                            private String                      family;
    /** The weight. */
                                            private String                      weight;
    /** The style. */
                                            private String                      style;
    /** True if succeeded with parse. */
                                            private boolean                     valid;

    /**
     * Indicates whether this font spec represents valid data.
     * @return <b>boolean</b> True if valid data, else false
     */
    public final boolean isValid() { return (this.valid); }

    /**
     * Instantiates a new font spec.
     * @param fmtStr   {@link String} The format string
     * @param strings   {@link StringStack} The current set of strings
     */
    public FontSpec(final String fmtStr, final StringStack strings) {
        // fmtStr must not be null, since split is called on it directly.
        super();

        // The three parts are separated by a backslash
        final String        parts[] = fmtStr.split(Pattern.quote("\\"));

        // Must have a, b, and c
        if (parts.length != 3) {
            // String.split drops trailing empty parts, so "1\2\" yields two parts and is rejected.
            // "1\\3" keeps an empty middle part and counts as three.
            this.valid = false;
            // An invalid spec leaves family, weight and style null.
            return;
        }

        // The first of the three is the font family element (a), the second is the weight (b), and the last is the style (c)
        final int           familyId = ConvertUtils.parseIntSafe(parts[0]);
        final int           weightId = ConvertUtils.parseIntSafe(parts[1]);
        final int           styleId = ConvertUtils.parseIntSafe(parts[2]);

        // Without strings, the values are resolved from the program's nodes, falling back to the numbers themselves
        if ((strings == null) || (strings.size() == 0)) {
            // Program info is read under the shared read lock, which is released in finally even
            // if a lookup throws.
            final AppState                  state = AppState.getInstance();
            final Lock                      lock = state.getLock().readLock();
            lock.lock();
            try {
                final NodeList              prog = state.getObjects();
                ContentNode                 paragraph;
                ContentNode                 section;
                ContentNode                 image;

                // Each lookup uses its own id: familyId, weightId and styleId
                paragraph = ItemLookup.findNodeByClass(familyId, prog, ParagraphNode.class);

                // Family is from the paragraph, assuming one exists, failing that, it is simply the numeric value
                this.family = (paragraph != null) ? ((paragraph.getText().length() > 0) ? paragraph.getText() : "") : ((familyId != 0) ? ConvertUtils.intToString(familyId) : "");

                // Weight is from the section, assuming one exists, failing that, it is simply the numeric value
                section = ItemLookup.findNodeByClass(weightId, prog, SectionNode.class);
                // A found node with empty text gives "" rather than the number.
                this.weight = (section != null) ? ((section.getText().length() > 0) ? section.getText() : "") : ((weightId != 0) ? ConvertUtils.intToString(weightId) : "");

                // Style is from the image, assuming one exists, failing that, it is simply the numeric value
                image = ItemLookup.findNodeByClass(styleId, prog, ImageNode.class);
                this.style = (image != null) ? ((image.getText().length() > 0) ? image.getText() : "") : ((styleId != 0) ? ConvertUtils.intToString(styleId) : "");
            }
            finally {
                lock.unlock();
            }
        }
        else {
            // Resolve familyId relative to the string list
            if ((familyId & 0x40000000) > 0) {
                // Bit 30 marks an index into strings, and the low 26 bits are the index, e.g.
                // 0x40000005 gives index 5. An index at or past the end gives "". An unflagged 0
                // gives "", and other numbers become text.
                final int  familyIndex = familyId & 0x3ffffff;
                this.family = (familyIndex >= strings.size()) ? "" : strings.get(familyIndex);
            }
            else if (familyId == 0)
                this.family = "";
            else
                this.family = ConvertUtils.intToString(familyId);

            // Resolve weightId relative to the string list
            if ((weightId & 0x40000000) > 0) {
                // Same flag and index rules as for familyId.
                final int  weightIndex = weightId & 0x3ffffff;
                this.weight = (weightIndex >= strings.size()) ? "" : strings.get(weightIndex);
            }
            else if (weightId == 0)
                this.weight = "";
            else
                this.weight = ConvertUtils.intToString(weightId);

            // Resolve styleId relative to the string list
            if ((styleId & 0x40000000) > 0) {
                final int  styleIndex = styleId & 0x3ffffff;
                this.style = (styleIndex >= strings.size()) ? "" : strings.get(styleIndex);
            }
            else if (styleId == 0)
                this.style = "";
            else
                this.style = ConvertUtils.intToString(styleId);
        }

        // Set valid
        this.valid = true;
    }
}
