// Stand-in for the log transport runtime's job service: runs the upload attempt a scheduled job names.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.events.ServerHandle;
import app.support.DispatchTask;
import app.support.VpnTaskRunnable;

import channel.VpnController;

public class JobInfoSchedulerService extends JobService {
    /** The uploader the runtime hands in; jobs that run before it is set do nothing. */
    public static volatile VpnController uploader;

    @Override
    public boolean onStartJob(JobParameters params) {
        VpnController controller = uploader;
        if (controller == null) return false;
        ServerHandle handle = new ServerHandle(params.getExtras().getString("backendName"));
        int attempt = params.getExtras().getInt("attemptNumber");
        new Thread(new VpnTaskRunnable(controller, handle, attempt, new DispatchTask(5, this, params))).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
