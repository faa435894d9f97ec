/*
 * Builds one registration channel's display settings from either of two attribute sources. Each
 * constructor copies number, title, unit, code and precision, then derives an int value range.
 * Both share defaultScale, which sizes the range from precision, and both widen a zero-width range
 * by that amount, so lowLimit and highLimit never end up equal.
 */
package app.channel;

import app.model2.DataField;
import xmlparse2.AlarmAttributes;

/**
 * Информация по каналу регистрации.
 */
public final class ChannelInfo {

    /**
     * Тип канала
     */
    public int type;

    /**
     * Номер канала (столбец в записях архива)
     */
    public int number;

    /**
     * Заголовок
     */
    public String title;

    /**
     * Единицы измерения
     */
    public String unit;

    /**
     * Код
     */
    public String code;

    /**
     * Точность
     */
    public int precision;

    /**
     * Граница внизу диапазона
     */
    public int lowLimit;

    /**
     * Граница вверху диапазона
     */
    public int highLimit;

    /**
     * The high limit comes from max if present, else the smaller of alarm and limit, else
     * whichever of the two exists, else defaultScale. For example, alarm 50 and limit 80 with no
     * max give 50.
     */
    public ChannelInfo(AlarmAttributes attributes) {
        this.type = attributes.getType();
        this.number = attributes.getNumber();
        this.title = attributes.getName();
        this.unit = attributes.getMeasure();
        this.code = attributes.getDescription();
        this.precision = attributes.getPoint();
        // A missing min makes the range start at 0.
        this.lowLimit = attributes.getMin() != null ? attributes.getMin().intValue() : 0;
        if (attributes.getMax() != null) {
        	this.highLimit = attributes.getMax().intValue();
        }  else {
        	if (attributes.getAlarm() != null && attributes.getLimit() != null) {
        		this.highLimit = Math.min(attributes.getAlarm().intValue(), attributes.getLimit().intValue());
        	}
        	else {
        		if (attributes.getAlarm() != null) {
            		this.highLimit = attributes.getAlarm().intValue();
            	} else {
            		this.highLimit = attributes.getLimit() != null ? attributes.getLimit().intValue() : this.defaultScale();
            	}
        	}        	
        }
        
        // A zero-width range is widened: min 5, max 5 and precision 1 give highLimit 5 + 1000 =
        // 1005.
        if (this.lowLimit == this.highLimit) {
        	this.highLimit += defaultScale(); 
        }
    }
    
    /**
     * Returns 100 times ten to the precision, so precision 2 gives 10000.
     */
    private int defaultScale() {
    	return this.powerOfTen(this.precision)* 100;
    }
    
    /**
     * A zero or negative scale returns 1, so defaultScale never falls below 100.
     */
    private int  powerOfTen(int scale) {
    	int p = 1;
    	if (scale > 0) {
    		for (int i = 0; i < scale; i++) {
    			p*=10;
    		}
    	}
    	
    	return p;
    }

    /**
     * type is always 0 here. There is no alarm or limit fallback; a missing high limit goes
     * straight to defaultScale().
     */
    public ChannelInfo(DataField dataField) {
        this.type = 0;
        this.number = dataField.getNumber();
        this.title = dataField.getName();
        this.unit = dataField.getMeasure();
        this.code = dataField.getDescription();
        this.precision = dataField.getPoint();
        this.lowLimit = dataField.getMin() != null ? dataField.getMin().intValue() : 0;
        if (dataField.getMax() != null) {
        	this.highLimit = dataField.getMax().intValue();
        }  else {
        	this.highLimit = this.defaultScale();
        }
        
        if (this.lowLimit == this.highLimit) {
        	this.highLimit += defaultScale(); 
        }
    }
}
