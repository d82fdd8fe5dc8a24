/*
 * WorkManager worker that, when run, logs a line, schedules a long toast on the main thread one
 * second later and reports success at once, without waiting for the toast.
 */
package com.fenvidex.tablogo.workmgr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.Log2;

public class OvernightDownloader extends Worker {

    private Context context = null;

    public OvernightDownloader(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log2.log("TabloGo", "Ran Auto Processing");

        // A Worker's doWork runs off the main thread, so the toast is posted through a main-looper
        // Handler; the 1000 ms delay means it appears after success has already been returned.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Worker Ran", Toast.LENGTH_LONG).show();
            }
        }, 1000);
        return ListenableWorker.Result.success();
    }

}
