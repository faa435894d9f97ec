/*
 * A single-choice dialog over a list of DayEntry items labelled by position, which reports a
 * changed choice to listener. setItems and setSelectedIndex must be called before the dialog is
 * shown, because the title reads the first item's date label.
 */
package app.ui3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.List;

import app.calendar.DayEntry;
import app.util.ConvertUtils;

public final class ItemPickerDialog extends DialogFragment
{

    public ItemPickerDialog()
    {
        items = null;
        itemNames = new String[0];
        selectedIndex = 0;
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ru.jaldarel.ascmanager.R.style.DialogTheme);
        // The title is the string resource, a line break, then the first day's date label.
        builder.setTitle((new StringBuilder()).append(getString(ru.jaldarel.ascmanager.R.string.rig_details_days_list_dialog_title)).append("\n").append(((DayEntry)items.get(0)).getDateLabel()).toString()).setSingleChoiceItems(itemNames, selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Picking the row already selected, or a row beyond the items, only dismisses the
                // dialog.
                if (listener != null && selectedIndex != which && items.size() > which)
                    listener.onItemSelected((DayEntry)items.get(which), which);
                dialog.dismiss();
            }
        }
);
        return builder.create();
    }

    public final void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    public final void setItems(List list, String suffix)
    {
        // A null list keeps the previous items and labels.
        if (list == null)
            return;
        items = list;
        itemNames = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            itemNames[i] = ConvertUtils.concat(ConvertUtils.intToString(i + 1), suffix);

    }

    private List items;
    private String itemNames[];
    private int selectedIndex;
    /**
     * Set directly by the caller and may stay null, in which case clicks only dismiss.
     */
    public ItemSelectListener listener;

    public interface ItemSelectListener {
    	void onItemSelected(DayEntry day, int position);
    }
}
