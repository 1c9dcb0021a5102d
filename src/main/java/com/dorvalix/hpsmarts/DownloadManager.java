/*
 * Downloads one resource file through DownloadFileTask and shows its progress in a
 * ProgressDialogFragment. downloadItem shows the dialog, derives the extension from the file name
 * and starts the task. The task's listener updates the dialog on the UI thread. When the task
 * ends, the listener dismisses the dialog and shows either a toast with the saved path or an error
 * dialog. The finished flag stops progress updates that arrive after the dialog has gone.
 */
package com.dorvalix.hpsmarts;

import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.fragments.AlertDialogFragment;
import com.dorvalix.hpsmarts.fragments.ProgressDialogFragment;
import com.dorvalix.hpsmarts.threads.DownloadFileTask;

import java.io.File;

/**
 * Downloads a resource file to external storage, showing its progress in a dialog.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private HPActivity activity;
    private ProgressDialogFragment progressDialog;
    /**
     * Set by both end callbacks, so progress runnables still queued when the download ends leave
     * the dismissed dialog alone.
     */
    private boolean finished = false;

    public DownloadManager(HPActivity activity) {
        this.activity = activity;
    }

    public void downloadItem(int downloadId, String fileName) {
        progressDialog = new ProgressDialogFragment();
        progressDialog.setTitle(activity.getResources().getString(R.string.downloading_content));
        progressDialog.setMessage(fileName);
        progressDialog.show(activity.getSupportFragmentManager(), TAG);

        // The extension is the text after the last dot: report.pdf gives pdf, and notes gives an
        // empty string.
        String extension = fileName.lastIndexOf('.') > -1 ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        DownloadFileTask downloadFileTask = new DownloadFileTask(Config.getDownloadFileURL(downloadId), fileName, extension);
        // The task reports its progress from its worker thread: hand it to the UI thread
        downloadFileTask.setDownloadListener(new DownloadFileTask.DownloadTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String filename, String extension) {
                finished = true;
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state.
                progressDialog.dismissAllowingStateLoss();
                // The path shown is the external storage root joined with the file name the task
                // reports back.
                File file = new File(Environment.getExternalStorageDirectory(), filename);
                Toast.makeText(activity, activity.getResources().getString(R.string.download_saved,
                        file.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void dataDownloadFailed() {
                finished = true;
                progressDialog.dismissAllowingStateLoss();
                Bundle args = new Bundle();
                args.putString("title", activity.getResources().getString(R.string.error));
                args.putString("message", activity.getResources().getString(R.string.download_failed));
                AlertDialogFragment frag = new AlertDialogFragment();
                frag.setArguments(args);
                frag.show(activity.getSupportFragmentManager(), TAG);
            }

            @Override
            public void progressUpdate(final int downloadedSize, final int fileSize) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dialog is null until the fragment has built it. A file size of 0 or less
                        // is skipped, so the bar is never given a zero maximum.
                        if (!finished && progressDialog.dialog != null && fileSize > 0) {
                            progressDialog.setMax(fileSize);
                            progressDialog.setProgress(downloadedSize);
                        }
                    }
                });
            }
        });
        downloadFileTask.execute();
    }
}
