package app.ui4;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import ru.jaldarel.ascmanager.R;

/*
 * A modified DatePickerDialog that hides the done button and the selected date in the header
 */
public final class CustomDatePickerDialog extends DatePickerDialog {

	/**
	 * When this is null, the library's own date check applies.
	 */
	private DateValidator validator;

	public interface DateValidator {
		boolean isSelectable(int year, int month, int day);
	}

	/**
	 * Use this factory so that init runs; a dialog built directly skips it.
	 */
	public static CustomDatePickerDialog newInstance(Calendar calendar) {
		CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog();
		datePickerDialog.init(calendar);
		return datePickerDialog;
	}

	public void init(Calendar calendar) {
		// No date-set callback is passed here.
		initialize(null, calendar);
		setScrollOrientation(ScrollOrientation.HORIZONTAL);
		autoDismiss(true);
		dismissOnPause(true);
		vibrate(false);
		setVersion(Version.VERSION_1);
		// The month list starts at the start year, so it must agree with getMinYear below.
		setYearRange(getMinYear(), getMaxYear());
		setThemeDark(true);
	}

	public void setDateValidator(DateValidator validator) {
		this.validator = validator;
	}

	public void showDialog(FragmentManager fragmentManager) {
		// The fixed tag means only one dialog of this type is tracked at a time under that name.
		show(fragmentManager, "DatePickerDialog");
	}

	@Override
	public int getMinYear() {
		return 2000;
	}

	@Override
	public boolean isOutOfRange(int year, int month, int day) {
		// A validator fully replaces the library's date check: a day it rejects is out of range.
		if (validator != null) {
			return !validator.isSelectable(year, month, day);
		}
		return super.isOutOfRange(year, month, day);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout selectedDateLayout = view.findViewById(R.id.mdtp_day_picker_selected_date_layout);
		TextView headerTextView = view.findViewById(R.id.mdtp_date_picker_header);

		// Each view is looked up by a library id, and a missing one is left alone instead of
		// failing.
		if (selectedDateLayout != null && selectedDateLayout.getParent() != null) {
			ViewParent parent = selectedDateLayout.getParent();

			if (parent != null && parent instanceof LinearLayout) {

				LinearLayout parentLayout = (LinearLayout) parent;
				if (parentLayout.getChildCount() == 2 && headerTextView != null) {
					// the parent holds only the header and the selected date: hide it as a whole
					parentLayout.setVisibility(View.GONE);
				} else {
					selectedDateLayout.setVisibility(View.GONE);
					if (headerTextView != null) {
						headerTextView.setVisibility(View.GONE);
					}
				}
			}
		}

		// hide the Done button area
		LinearLayout doneBackground = view.findViewById(R.id.mdtp_done_background);
		if (doneBackground != null) {
			doneBackground.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public int getMaxYear() {
		return 2100;
	}
}
