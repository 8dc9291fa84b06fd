/*
 * A Capacitor plugin that lets the web layer use the native offline store. Through it the web
 * layer can read local state, queue changes, resolve and export conflicts, open web pages or an
 * update download, and log out. load() sets up the store and update checker that the other methods
 * rely on. Calls that change queued data then call OfflineSyncWorker.schedule, so the upload
 * happens in the background. Failures are returned to the caller through reject.
 */
package at.norvilio.gemeindecockpit;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

@CapacitorPlugin(name = "OfflineApp")
public class OfflinePlugin extends Plugin {
    private OfflineStore store;
    private AppUpdates updates;

    /**
     * Runs when the plugin loads. It checks for an update and schedules a sync at once, so pending
     * changes are sent without waiting for the web layer to ask.
     */
    @Override
    public void load() {
        this.store = OfflineStore.get(this.getContext());
        this.updates = new AppUpdates(this.getContext());
        this.updates.check();
        OfflineSyncWorker.schedule(this.getContext());
    }

    @Override
    protected void handleOnResume() {
        // Guards against a resume arriving before load() has created the update checker.
        if (this.updates != null) {
            this.updates.check();
        }
        OfflineSyncWorker.schedule(this.getContext());
    }

    @Override
    protected void handleOnDestroy() {
        if (this.updates != null) {
            this.updates.close();
        }
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // Resolves without waiting for the check to finish. The result is read later through
        // state().
        this.updates.check();
        call.resolve();
    }

    @PluginMethod
    public void openUpdate(PluginCall call) {
        try {
            String download = this.updates.downloadUrl();

            // A null URL means no newer download is known. This case, and any failure to start the
            // viewer, gives the same fixed rejection text.
            if (download == null) {
                throw new IllegalStateException("Kein neuer Download verfügbar.");
            }

            this.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download)));
            call.resolve();
        } catch (Exception exception) {
            call.reject("Der Download konnte nicht geöffnet werden.");
        }
    }

    @PluginMethod
    public void state(PluginCall call) {
        try {
            JSObject state = this.store.state();
            state.put("update", this.updates.state());
            // getActiveNetwork can be null, and then so are the capabilities. Network is reported
            // true only when the system has validated the connection, not merely when one exists.
            ConnectivityManager manager = (ConnectivityManager) this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            state.put("network", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            // Reads extras from the Intent that opened the activity. A missing "track" gives null,
            // and a missing "open_track_at" gives 0.
            state.put("notification_track", this.getActivity().getIntent().getStringExtra("track"));
            state.put("notification_at", this.getActivity().getIntent().getLongExtra("open_track_at", 0));
            call.resolve(state);
        } catch (Exception exception) {
            call.reject("Lokale Daten konnten nicht gelesen werden.");
        }
    }

    @PluginMethod
    public void sync(PluginCall call) {
        // Because the worker uses KEEP, repeated calls while a run is pending add no second run.
        OfflineSyncWorker.schedule(this.getContext());
        call.resolve();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // Resolves as soon as the login screen is started, not once login completes.
        this.getActivity().startActivity(new Intent(this.getContext(), MobileWebActivity.class)
                .putExtra("login", true));
        call.resolve();
    }

    @PluginMethod
    public void openWeb(PluginCall call) {
        try {
            JSONObject profile = this.store.profile();

            // The target path needs the slug from the stored profile, so nothing opens before
            // login.
            if (profile == null) {
                throw new IllegalStateException("Bitte zuerst anmelden.");
            }

            String view = call.getString("view", "assets");
            String path;

            // Unknown or missing views fall back to "/assets". For example, slug "abc" with
            // "completed-tickets" opens "/app/abc/?view=done".
            switch (view) {
                case "winter-history":
                    path = "/winterdienst#history";
                    break;
                case "completed-tickets":
                    path = "/?view=done";
                    break;
                default:
                    path = "/assets";
                    break;
            }

            this.getActivity().startActivity(new Intent(this.getContext(), MobileWebActivity.class).putExtra("path", "/app/"
                    + Uri.encode(profile.getString("slug")) + path));
            call.resolve();
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }

    @PluginMethod
    public void mutate(PluginCall call) {
        try {
            String kind = call.getString("kind", "");
            String entity = call.getString("entity", "");
            // Recording for this entity is paused before the finishing or upload operation is
            // queued.
            if (kind.equals("track.upload") || kind.equals("shift.finish")) {
                // The key has the form scope + ":" + entity, the same form OfflineSyncWorker uses
                // to read the track points for upload.
                String key = this.store.scope() + ":" + entity;
                TrackStore tracks = TrackStore.get(this.getContext());
                // Checked before pause() is called, so the location service is stopped only if
                // this entity was the one being recorded.
                boolean wasTracking = key.equals(tracks.active());
                tracks.pause(key, "stopped", null);
                if (wasTracking) {
                    this.getContext().stopService(new Intent(this.getContext(), LocationTrackingService.class));
                }
            }
            // The key returned by the store is passed back to the web layer as "key".
            String key = this.store.mutate(
                kind,
                entity,
                call.getObject("payload", new JSObject())
            );
            OfflineSyncWorker.schedule(this.getContext());
            JSObject response = new JSObject();
            response.put("key", key);
            call.resolve(response);
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }

    @PluginMethod
    public void resolve(PluginCall call) {
        try {
            // retry defaults to false when the web layer leaves it out.
            this.store.resolve(call.getString("entity", ""), call.getString("resource", ""), call.getBoolean("retry", false));
            OfflineSyncWorker.schedule(this.getContext());
            call.resolve();
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }

    @PluginMethod
    public void exportConflict(PluginCall call) {
        try {
            String entity = call.getString("entity", "");

            // If the conflicted entity is still being recorded, the location service is stopped
            // first, so recording ends before the backup is made.
            if (this.store.stopConflictTracking(entity)) {
                this.getContext().stopService(new Intent(this.getContext(), LocationTrackingService.class));
            }

            this.store.conflictBackup(entity);
            // Records the current login scope in the call, so the callback can refuse to write the
            // file if a different account is active by then.
            call.getData().put("export_scope", this.store.scope());
            // Asks the user to pick where the zip file goes. The result is delivered to the method
            // named by the last argument, so that string must match conflictExportResult.
            this.startActivityForResult(
                call,
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, "einsatz-sicherung-" + entity + ".zip"),
                "conflictExportResult"
            );
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }

    @ActivityCallback
    private void conflictExportResult(PluginCall call, ActivityResult result) {
        // The call can be gone when the result arrives, and then there is no one to answer.
        if (call == null) {
            return;
        }

        // Cancelling or getting no target URI resolves without error and without exporting.
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null
                || result.getData().getData() == null) {
            call.resolve();
            return;
        }

        // The file is written on the bridge's background executor instead of the callback's
        // thread.
        this.getBridge().execute(() -> {
            try {
                // The export must belong to the same login that started it.
                if (!call.getString("export_scope", "").equals(this.store.scope())) {
                    throw new IllegalStateException("Die Anmeldung hat sich geändert. Bitte erneut versuchen.");
                }
                // Mode "wt" truncates the chosen file, so its old content is replaced.
                OutputStream output = this.getContext().getContentResolver()
                    .openOutputStream(result.getData().getData(), "wt");
                if (output == null) {
                    throw new IOException("Datei nicht verfügbar");
                }
                this.store.exportConflict(call.getString("entity", ""), output);
                OfflineSyncWorker.schedule(this.getContext());
                call.resolve();
            } catch (Exception exception) {
                // Every failure keeps the same leading sentence, with the cause added after it.
                call.reject("Der Konflikt bleibt offen. Die Sicherung konnte nicht abgeschlossen werden. "
                    + exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void logout(PluginCall call) {
        try {
            this.store.logout();
            // Removes every WebView cookie, which also ends the session that OfflineHttp sends.
            // flush() then stores the removal.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            call.resolve();
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }
}
