/*
 * Builds a dialog that lists saved login history strings and offers clear and close buttons. The
 * caller sets history and historyListener before showing it. A tapped entry is passed to
 * onHistoryItemSelected with its index, and the clear button calls onClearHistory.
 */
package ru.jaldarel.ascmanager.vv.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.jaldarel.ascmanager.R;

public class LoginHistoryDialog extends DialogFragment
{
    public HistoryListener historyListener = null;
    /**
     * onCreateDialog reads both fields when the dialog is built; the empty default gives a list
     * with no items.
     */
    public String[] history = new String[0];

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(R.string.login_dialog_title)
                .setItems(history, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The length check keeps which a valid index into history; with no
                        // listener, a tap only closes the dialog.
                        if (historyListener != null && history.length > which)
                        {
                            historyListener.onHistoryItemSelected(history[which], which);
                        }
                    }
                })
                .setNegativeButton(R.string.login_dialog_clear_history, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Clearing is left to the listener, and the dialog closes after the click
                        // either way.
                        if (historyListener != null)
                        {
                            historyListener.onClearHistory();
                        }
                    }
                })
                .setPositiveButton(R.string.login_dialog_close, new DialogInterface.OnClickListener()
                {
                    // The empty handler is enough, because AlertDialog buttons close the dialog by
                    // themselves.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });
        return builder.create();
    }


    public interface HistoryListener
    {
        void onHistoryItemSelected(String data, int index);

        void onClearHistory();
    }
}
