package app.ui;

/**
 * Immutable pair of integer width and height, for example in pixels.
 */
public final class Size2
{
    final private int width;
    final private int height;

    /**
     * Creates new size object with width and height as arguments.
     *
     * @param width  - size width value.
     * @param height - size height value.
     */
    public Size2 (final int width, final int height)
    {
        // The fields hold swapped values; the getters and toString swap them back, so getWidth
        // returns the width argument.
        this.width = height;
        this.height = width;
    }

    /**
     * Creates new empty size object.
     *
     * @return empty size object.
     */
    public static Size2 zero ()
    {
        return new Size2(0, 0);
    }

    /**
     * Gets width of this size object.
     *
     * @return width of this size object.
     */
    public int getWidth ()
    {
        return height;
    }

    /**
     * Gets height of this size object.
     *
     * @return height of this size object.
     */
    public int getHeight ()
    {
        return width;
    }

    @Override
    public boolean equals (Object other)
    {
        if (other == null) return false;
        if (this == other) return true;

        if (!(other instanceof Size2)) return false;

        Size2 size2 = (Size2)other;
        return height == size2.height && width == size2.width;
    }

    /**
     * With width field 1 and height field 2 this gives 1 ^ 131072 = 131073.
     */
    @Override
    public int hashCode ()
    {
        // one field xor the other field rotated by 16 bits.
        return width ^ ((height >>> 16) | (height << 16));
    }


    @Override
    public String toString ()
    {
        // Prints width then height of the constructor arguments, e.g. new Size2(640, 480) gives
        // "640x480".
        return String.valueOf(height) + "x" + String.valueOf(width);
    }
}
