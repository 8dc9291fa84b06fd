/*
 * A background worker that sends queued offline operations to the server and pulls server
 * snapshots into the local store. schedule() queues a one-time run and a periodic refresh, both
 * needing a connected network. doWork() runs under a process-wide lock. It fetches a snapshot,
 * checks that it belongs to the logged-in scope, merges it, then sends queued operations one at a
 * time, and finally fetches and merges a fresh snapshot. The scope is checked again after each
 * network round trip, so results for one login are never applied after a switch to another.
 */
package at.norvilio.gemeindecockpit;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineSyncWorker extends Worker {
    /**
     * Static, so two runs in the same process, one-time and periodic, never sync at the same time.
     */
    private static final Object LOCK = new Object();

    public OfflineSyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * KEEP leaves an already queued run untouched, so frequent calls neither duplicate work nor
     * reset the 1 s delay. A retry is delayed by exponential backoff that starts at 15 s.
     */
    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
            .setConstraints(constraints)
            .setInitialDelay(1, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork("offline-sync", ExistingWorkPolicy.KEEP, work);
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "offline-refresh",
            ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(OfflineSyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
        );
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized (LOCK) {
            OfflineStore store = OfflineStore.get(this.getApplicationContext());
            TrackStore tracks = TrackStore.get(this.getApplicationContext());
            String scope = store.scope();

            // A null scope means no login, so the run ends as a success and is not retried.
            if (scope == null) {
                return Result.success();
            }

        try {
            store.status("syncing", null);
            // A null profile makes getString throw. The general catch then reports "offline" and
            // asks for a retry.
            JSONObject profile = store.profile();
            JSONObject snapshot = OfflineHttp.request(profile.getString("slug"), "snapshot", null, "");
            if (!scope.equals(store.scope())) {
                return Result.success();
            }

            // The server session belongs to another account. The run stops without touching local
            // data until the user logs in again.
            if (!scope.equals(snapshot.getString("scope"))) {
                store.status("auth", "Bitte mit dem ursprünglichen Konto erneut anmelden. Lokale Änderungen bleiben erhalten.");
                return Result.success();
            }

            store.merge(snapshot);

            // isStopped() is checked before each operation, so a cancelled run ends early and asks
            // for a retry below.
            while (!this.isStopped()) {
                JSONObject operation = store.next();

                if (operation == null) {
                    break;
                }
                if (!scope.equals(store.scope())) {
                    return Result.success();
                }

                // Points are read in pages from cursor 0. Each page's "next" becomes the following
                // cursor until "more" is false, and all the points are added to the operation's
                // payload before it is sent.
                if (operation.getString("kind").equals("track.upload")) {
                    // Collect all stored track points page by page before uploading.
                    JSONArray points = new JSONArray();
                    String key = scope + ":" + operation.getString("entity");
                    long after = 0;
                    JSObject page;
                    do {
                        page = tracks.snapshot(key, after);
                        JSONArray batch = page.getJSONArray("points");
                        for (int index = 0; index < batch.length(); index++) {
                            points.put(batch.getJSONObject(index));
                        }
                        after = page.getLong("next");
                    } while (page.optBoolean("more"));
                    operation.getJSONObject("payload").put("points", points);
                }

                try {
                    // Every operation in this run uses the CSRF token from the first snapshot.
                    JSONObject response = OfflineHttp.request(profile.getString("slug"), "operations", operation, snapshot.getString("csrf"));

                    if (!scope.equals(store.scope())) {
                        return Result.success();
                    }

                    store.acknowledge(operation, response);
                } catch (OfflineHttp.Failure failure) {
                    // Covers 401, including redirects, and 419. The operation is neither
                    // acknowledged nor marked as a conflict, so it stays queued until the user
                    // logs in again.
                    if (failure.status == 401 || failure.status == 419) {
                        store.status("auth", "Anmeldung abgelaufen. Bitte erneut anmelden; lokale Änderungen bleiben erhalten.");
                        return Result.success();
                    }
                    // Server errors and 429 are rethrown to the outer catch, which reports
                    // "offline" and retries with backoff.
                    if (failure.status >= 500 || failure.status == 429) {
                        throw failure;
                    }
                    // Any other failure status, such as 403, 404 or 422, marks this operation as a
                    // conflict with the server's message, and the loop goes on to the next
                    // operation.
                    store.conflict(operation.getString("id"), failure.getMessage());
                }
            }

            if (this.isStopped()) {
                return Result.retry();
            }

            // The second snapshot picks up the server's state after the queue was sent. It is
            // merged only if the login has not changed.
            JSONObject refreshed = OfflineHttp.request(profile.getString("slug"), "snapshot", null, "");

            if (scope.equals(store.scope())) {
                store.merge(refreshed);
            }

            return Result.success();
        } catch (OfflineHttp.Failure failure) {
            // Reached by auth failures on a snapshot request. Other statuses, including the 5xx
            // and 429 rethrown above, fall through to "offline" and retry.
            if (failure.status == 401 || failure.status == 403 || failure.status == 419) {
                store.status("auth", "Bitte erneut anmelden und die Gemeindeberechtigung prüfen. Lokale Änderungen bleiben erhalten.");
                return Result.success();
            }
            store.status("offline", "Server nicht erreichbar. Änderungen warten auf Übertragung.");
            return Result.retry();
        } catch (Exception exception) {
            // Network I/O and JSON errors both end here and ask for a retry, leaving the queue as
            // it is.
            store.status("offline", "Synchronisation unterbrochen. Die gespeicherten Änderungen bleiben erhalten.");
            return Result.retry();
        }
        }
    }
}
