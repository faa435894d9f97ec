package model;

import java.io.Serializable;
import java.util.List;

/**
 * Класс диапазона с лейблами.
 */
public final class LabeledRange implements Serializable, Cloneable {

    public String title;

    public int top, bottom;
    public int left, right;

    public int limit;

    public List segments;
    public List labels;

    /**
     * Конструктор.
     *
     * @param left   левая координата
     * @param top    верхняя координата
     * @param right  правая координата
     * @param bottom нижняя координата
     */
    public LabeledRange(final int left,
                        final int top,
                        final int right,
                        final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public LabeledRange clone() throws CloneNotSupportedException {
        // Shallow copy: the segments and labels lists stay shared with the original.
        return (LabeledRange) super.clone();
    }

    public final boolean hasLabels() {
        // A limit of Integer.MAX_VALUE counts as having no labels, even when the list is not
        // empty.
        return labels != null && labels.size() > 0 && limit != Integer.MAX_VALUE;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final LabeledRange range = (LabeledRange) obj;

        // Equality compares the four coordinates and ignores title, limit and the lists; hashCode
        // uses the same four fields, keeping the two consistent.
        return left == range.left && top == range.top && right == range.right && bottom == range.bottom;
    }

    @Override
    public int hashCode() {
        int result = 31 + left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;

        return result;
    }
}
