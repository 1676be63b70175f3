/*
 * Runs a sync job that fetches "/state" on a worker thread and passes it to Api.notifyAlerts, only
 * while the session captured at start is still current. current tracks the live run. A new start
 * or onStopJob marks it stopped, so only the latest unstopped run calls jobFinished. Auth and
 * stale-session errors end without retry; other errors ask for one.
 */
package cl.lordavia.inventario.demo;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SyncJob extends JobService {
    private static final class Run {
        final JobParameters parameters;
        final AtomicBoolean stopped = new AtomicBoolean();

        Run(JobParameters p) {
            parameters = p;
        }
    }

    private volatile Run current;

    @Override
    public synchronized boolean onStartJob(JobParameters p) {
        if (current != null)
            current.stopped.set(true);
        Run run = current = new Run(p);
        String session = Api.session(this);
        new Thread(() -> {
            boolean retry = false;
            try {
                if (!session.isEmpty() && Api.sameSession(this, session)) {
                    JSONObject state = Api.call(this, "/state", null);
                    // Rechecked after the network call because the session or job may have changed
                    // while it ran.
                    if (!run.stopped.get() && Api.sameSession(this, session))
                        Api.notifyAlerts(this, state);
                }
            } catch (Exception e) {
                retry = !(e instanceof Api.AuthException ||
                        e instanceof Api.StaleSessionException);
            }
            synchronized (SyncJob.this) {
                // A superseded or stopped run skips jobFinished.
                if (current == run && !run.stopped.get()) {
                    current = null;
                    jobFinished(p, retry);
                }
            }
        }, "inventory-sync").start();
        return true;
    }

    @Override
    public synchronized boolean onStopJob(JobParameters p) {
        if (current != null && current.parameters == p) {
            current.stopped.set(true);
            current = null;
        }
        return true;
    }
}
