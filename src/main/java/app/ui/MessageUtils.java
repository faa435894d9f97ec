package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.jaldarel.ascmanager.R;

/**
 * Shown snackbars are kept in a static list so dismissByTag can reach them later; each leaves the
 * list when its dismissal callback runs.
 */
public abstract class MessageUtils
{
    //*******************************************************************************
    private static List<Snackbar> snackbars = new ArrayList<Snackbar>();
    //*******************************************************************************

    /**
     * Dismisses all shown snackbar objects with a specified tag.
     *
     * @param tag - some user-friendly text as a tag of snackbars that you want to remove.
     */
    public static void dismissByTag (String tag)
    {
        int numberOfItems = snackbars.size();
        if (numberOfItems > 0)
        {
            // Only bars still in the list can be matched, so ones already dismissed are ignored.
            for (Snackbar bar : snackbars)
                if (bar.getView().getTag().toString().equals(tag))
                {
                    bar.dismiss();
                }
        }
    }

    /**
     * Creates and show a common snackbar message PopUp at the bottom of parentView.
     *
     * @param parentView    - parent view.
     * @param message       - message to show.
     * @param actionCaption - caption of action button.
     * @param listener      - instance of listener for an action button.
     * @param tag           - an unique string tag that attaches to the bar for further discovering and dismissing.
     */
    public static void showSnackbar (View parentView, String message, String actionCaption, View.OnClickListener listener, String tag)
    {
        if (parentView == null) return;

        // An indefinite snackbar stays on screen until dismissed, so the tag is the way to close
        // it from code.
        Snackbar snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionCaption, listener);
        // This tag is the value dismissByTag compares against with equals.
        snackbar.getView().setTag(tag);
        snackbar.addCallback(new Snackbar.Callback()
        {
            @Override
            public void onDismissed (Snackbar snackbar, int event)
            {
                // Dropping dismissed bars stops the static list from holding views of screens
                // already gone.
                snackbars.remove(snackbar);
            }
        });
        snackbars.add(snackbar);
        snackbar.show();
    }

    /**
     * Shows a message as a long toast.
     *
     * @param activity - instance of the activity.
     * @param message  - message to show.
     */
    public static void showToast (Activity activity, String message)
    {
        if (activity == null)
        {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a common dialog with a message, two buttons <YES, NO> and specified listeners.
     * If no listener is given for the second button, it just dismisses the dialog.
     *
     * @param context          - instance of current context.
     * @param message          - message to show.
     * @param okButtonListener - listener of an acceptance event.
     * @param cancelListener   - listener of a cancel event.
     */
    public static void showDialog (Context context, String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelListener)
    {
        // A null context silently shows nothing, as a null activity does for toasts.
        if (context == null) return;

        if (cancelListener == null)
            cancelListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            };

        // The yes listener is passed as given and may be null.
        new AlertDialog.Builder(context, R.style.DialogTheme)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_yes, okButtonListener)
                .setPositiveButton(R.string.dialog_no, cancelListener)
                .show();
    }
}
