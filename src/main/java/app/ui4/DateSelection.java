/*
 * Serializable holder pairing a Calendar date with an int selection, both public and mutable.
 */
package app.ui4;

import java.io.Serializable;
import java.util.Calendar;

public class DateSelection implements Serializable {

	// cunstructor
	public DateSelection(Calendar date, int selection) {
		super();
		this.date = date;
		this.selection = selection;
	}
	
	public Calendar date;		// calendar
	public int selection;
}
