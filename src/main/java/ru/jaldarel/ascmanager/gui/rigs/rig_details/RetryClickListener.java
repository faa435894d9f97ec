/*
 * Action listener for the retry snackbar: a tap calls the activity's refreshArchiveData, which may
 * re-request data and restart the retry timer.
 */
package ru.jaldarel.ascmanager.gui.rigs.rig_details;

import android.view.View;

class RetryClickListener
        implements View.OnClickListener {
    final RetryTimerTask timerTask;

    RetryClickListener(RetryTimerTask task) {
        this.timerTask = task;
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View view) {
        this.timerTask.activity.refreshArchiveData();
    }
}
