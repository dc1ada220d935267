package app.channel;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import app.events.ServerHandle;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

/**
 * Two roles. As a request it holds the upload's url, API key and body. As the scheduler (made with
 * a Context) it puts upload jobs for JobInfoSchedulerService.
 */
public final class TransportJob {
    /** The delay before the second attempt; it doubles with each attempt after that. */
    public static final long BASE_BACKOFF_MS = 30000L;

    public final Object url;
    public final Object apiKey;
    public final Object body;
    public final Context context;

    public TransportJob(Object url, Object apiKey, Object body) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
        this.context = null;
    }

    public TransportJob(Context context) {
        this.url = null;
        this.apiKey = null;
        this.body = null;
        this.context = context;
    }

    /**
     * Schedules upload attempt number attempt of the handle's events. A pending job for the same
     * backend and attempt is kept unless force is set.
     */
    public void schedule(ServerHandle handle, int attempt, boolean force) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        int jobId = handle.backend.hashCode();
        if (!force) {
            JobInfo pending = jobScheduler.getPendingJob(jobId);
            if (pending != null && pending.getExtras().getInt("attemptNumber") == attempt) {
                return;
            }
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString("backendName", handle.backend);
        extras.putInt("attemptNumber", attempt);
        long delay = attempt <= 1 ? 0 : BASE_BACKOFF_MS << Math.min(attempt - 2, 10);
        jobScheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, JobInfoSchedulerService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delay)
                .setExtras(extras)
                .build());
    }
}
