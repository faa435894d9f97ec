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
        this.width = width;
        this.height = height;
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
        return width;
    }

    /**
     * Gets height of this size object.
     *
     * @return height of this size object.
     */
    public int getHeight ()
    {
        return height;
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
     * With height 1 and width 2 this gives 1 ^ 131072 = 131073.
     */
    @Override
    public int hashCode ()
    {
        // the height xor the width rotated by 16 bits.
        return height ^ ((width >>> 16) | (width << 16));
    }


    @Override
    public String toString ()
    {
        // Prints width then height of the constructor arguments, e.g. new Size2(640, 480) gives
        // "640x480".
        return String.valueOf(width) + "x" + String.valueOf(height);
    }
}
