package app.calls;

import in.brivatix.crm.UpdateActivity;

// Shows the download progress on the updater's progress bar.
public final class ProgressUpdater implements Runnable {
    public final UpdateActivity activity;
    public final int progress;

    public ProgressUpdater(UpdateActivity activity, int progress) {
        this.progress = progress;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Must run on the UI thread; UpdateTask posts it through runOnUiThread with 0 to 100.
        activity.progressBar.setProgress(progress);
    }
}
