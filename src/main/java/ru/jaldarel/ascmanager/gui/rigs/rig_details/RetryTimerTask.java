package ru.jaldarel.ascmanager.gui.rigs.rig_details;

import app.ui.MessageUtils;

import java.util.TimerTask;

import ru.jaldarel.ascmanager.R;

/**
 * Runs on the Timer thread, so the snackbar is posted to the UI thread.
 */
class RetryTimerTask
        extends TimerTask {
    final CRigDetailsActivity activity;

    RetryTimerTask(CRigDetailsActivity activity) {
        this.activity = activity;
    }

    private void showRetryDialog() {
        // The snackbar appears only while activity.manager.isActive is set. The last argument is the
        // same string that loadArchiveData later passes to MessageUtils.dismissByTag.
        if (this.activity.manager.isActive) {
            String text = this.activity.getString(R.string.rig_details_failed_to_load_archive_data);
            MessageUtils.showSnackbar(
                    this.activity.mainContainer,
                    text,
                    this.activity.getString(R.string.action_text_try_again),
                    new RetryClickListener(this),
                    text);
        }
    }

    @Override  // java.util.TimerTask
    public void run() {
        this.activity.runOnUiThread(() -> showRetryDialog());
    }
}
