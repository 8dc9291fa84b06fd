/*
 * Tracks whether a newer APK is published for the installed build's channel. The constructor reads
 * the installed version and restores the last release that passed validation from private
 * preferences. check() fetches the version endpoint on a single background thread, at most once a
 * minute, then validates, stores and publishes the result through volatile fields. state() and
 * downloadUrl() each read latest once, so every call works on one consistent release, and close()
 * stops the worker thread.
 */
package at.norvilio.gemeindecockpit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppUpdates {
    private final ExecutorService io =
        Executors.newSingleThreadExecutor();
    private final SharedPreferences preferences;
    private final String installedName;
    private final long installedCode;
    private final String channel;
    /**
     * Null until a stored or fetched release passes validate; it is replaced as a whole and never
     * changed in place.
     */
    private volatile JSONObject latest;
    private volatile boolean checking = false;
    /**
     * True only after the most recent fetch succeeded; a failed fetch resets it while latest keeps
     * the older release.
     */
    private volatile boolean available = false;
    /**
     * Read and written only inside the synchronized check().
     */
    private long lastAttempt = 0;

    public AppUpdates(Context context) {
        this.preferences = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // A package name ending in ".test" checks the test channel; every other package checks
        // release.
        this.channel = context.getPackageName().endsWith(".test") ? "test" : "release";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.installedName = info.versionName;
            this.installedCode = PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception error) {
            throw new IllegalStateException("Installierte App-Version nicht lesbar.", error);
        }
        // With nothing stored, the default "{}" has no version_code, so getLong throws and latest
        // stays null; a corrupt stored value is dropped the same way.
        try {
            this.latest = validate(new JSONObject(preferences.getString("latest", "{}")), channel);
        } catch (Exception ignored) {}
    }

    /**
     * Accepts only a release whose channel and name fit the expected channel and whose filename
     * and download URL are exactly the ones derived from that name. Example: channel "test" with
     * name "1.4.2-test" requires file "gemeindecockpit-test-1.4.2.apk" under the fixed downloads
     * path; a release name must be exactly three dot-separated numbers.
     */
    static JSONObject validate(JSONObject value, String expectedChannel) throws Exception {
        long code = value.getLong("version_code");
        String name = value.getString("version_name");
        if (code < 1 || !expectedChannel.equals(value.getString("channel")) ||
            !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+" + (expectedChannel.equals("test") ? "-test" : "")))
            throw new IllegalArgumentException("Ung\u00fcltige Versionsantwort.");
        String expectedFile = "gemeindecockpit" + (expectedChannel.equals("test") ? "-test" : "") +
            "-" + name.replaceFirst("-test$", "") + ".apk";
        if (!expectedFile.equals(value.getString("filename")) ||
            !("https://app.example/downloads/" + expectedFile)
                .equals(value.getString("download_url")))
            throw new IllegalArgumentException("Ungültiger Downloadlink.");
        return value;
    }

    static boolean newer(long installedCode, JSONObject release) {
        // optLong yields 0 for a missing code, which never exceeds an installed code of 0 or more.
        return release != null && release.optLong("version_code") > installedCode;
    }

    public synchronized void check() {
        long now = System.currentTimeMillis();
        // A call while a request runs, or within 60 s of the previous attempt, returns at once,
        // whether that attempt succeeded or failed.
        if (checking || now - lastAttempt < 60_000) return;
        lastAttempt = now;
        checking = true;
        io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://app.example/api/mobile/android/version?channel=" + channel);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                // Redirects are not followed, so a 3xx answer fails the HTTP 200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Versionsprüfung nicht verfügbar.");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2_048]; int read;
                    // Reading stops with an error once more than 16 384 bytes are buffered, so
                    // oversized answers never reach the JSON parser.
                    while ((read = input.read(buffer)) != -1) { bytes.write(buffer, 0, read); if (bytes.size() > 16_384) throw new IOException("Versionsantwort zu groß."); }
                }
                JSONObject next = validate(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())), channel);
                // The value is persisted before latest is assigned, and only after validation
                // succeeds.
                preferences.edit().putString("latest", next.toString()).apply();
                latest = next;
                available = true;
            } catch (Exception ignored) {
                available = false;
            } finally {
                if (connection != null) connection.disconnect();
                // Cleared in finally so a later check() can start even after a failure.
                checking = false;
            }
        });
    }

    /**
     * "checked" reports whether the last fetch succeeded, and "required" reports whether the known
     * release has a higher version code; "latest" and "url" appear only when a release is known.
     */
    public JSObject state() {
        JSONObject remote = latest;
        JSObject result = new JSObject();
        result.put("installed", installedName); result.put("checking", checking); result.put("checked", available);
        result.put("required", newer(installedCode, remote));
        if (remote != null) { result.put("latest", remote.optString("version_name")); result.put("url", remote.optString("download_url")); }
        return result;
    }
    public String downloadUrl() { JSONObject remote = latest; return newer(installedCode, remote) ? remote.optString("download_url") : null; }
    /**
     * shutdownNow interrupts a running fetch; after close, check() cannot schedule new work.
     */
    public void close() { io.shutdownNow(); }
}
