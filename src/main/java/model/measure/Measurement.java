/*
 * Holds one archive channel's descriptive settings (number, name, description, unit, decimal
 * places, limits, colour, visibility and display order) read from the attributes of an XML
 * element. The attribute constructor fills every field, falls back to defaults for absent
 * attributes, and marks the result non-default. The no-argument constructor keeps all defaults and
 * leaves the channel marked default. The class exposes only getters.
 */
package model.measure;

import app.util.ConvertUtils;

import org.xml.sax.Attributes;

/**
 * Базовый класс, представляющий канал записи архива.
 * Нельзя использовать напрямую.
 */
public abstract class Measurement
{
    private int number = 0;
    private String name = "";
    private String description = "";
    private String unit = "";
    private int precision = 0;
    private Number max = null;
    private Number min = null;
    private String color = "";
    private boolean visible = true;
    private int order = 0;
    /**
     * True only for instances made by the no-argument constructor.
     */
    private boolean isDefault = true;

    public Measurement() {}

    public Measurement(Attributes attributes)
    {
        String number = attributes.getValue("Number");
        String name = attributes.getValue("Name");
        String description = attributes.getValue("Description");
        String unit = attributes.getValue("Measure");
        String point = attributes.getValue("Point");
        String max = attributes.getValue("Max");
        String min = attributes.getValue("Min");
        String color = attributes.getValue("Color");
        String visible = attributes.getValue("Visible");
        String order = attributes.getValue("Order");

        this.number = number != null ? ConvertUtils.parseIntSafe(number) : 0;
        this.name = name != null ? name : "";
        this.description = description != null ? description : "";
        this.unit = unit != null ? unit : "";
        this.precision = point != null ? ConvertUtils.parseIntSafe(point) : 0;
        // Limits stay null when the attribute is absent, so callers can tell a missing bound from
        // zero; when present they are parsed as integers.
        this.max = max != null ? ConvertUtils.parseIntSafe(max) : null;
        this.min = min != null ? ConvertUtils.parseIntSafe(min) : null;
        this.color = color != null ? color : "";
        // A missing Visible attribute means visible. Otherwise only a value that
        // Boolean.parseBoolean accepts as true, such as "TRUE", keeps the channel visible, so "1"
        // or "yes" hides it.
        this.visible = visible == null || Boolean.parseBoolean(visible);
        // Without an Order attribute the channel sorts by its number; for example, Number="4"
        // gives order 4.
        this.order = order != null ? ConvertUtils.parseIntSafe(order) : this.number;
        this.isDefault = false;
    }

    public final int getNumber()
    {
        return number;
    }

    /**
     * Returns the number of decimal places, read from the Point attribute.
     */
    public final int getPoint()
    {
        return precision;
    }

    public final boolean isDefault()
    {
        return isDefault;
    }

    /**
     * Вернуть описание канала.
     */
    public final String getDescription()
    {
        return description;
    }

    /**
     * Вернуть наименование канала.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Вернуть единицы, в которых измеряется значение параметра канала.
     */
    public final String getMeasure()
    {
        return unit;
    }

    public final Number getMax()
    {
        return max;
    }

    public final Number getMin()
    {
        return min;
    }

    /**
     * Видимость канала
     *
     * @return requested flag
     */
    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * Order of this channel
     *
     * @return requested order
     */
    public final int getOrder()
    {
        return order;
    }
}
