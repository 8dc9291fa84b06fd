/*
 * Shows server pages in a WebView that only navigates over https to the app's own host. In login
 * mode it opens the app start page. Whenever the current URL is an /app/<code> page that is not a
 * login step, it fetches that code's snapshot off the main thread, stores it offline, schedules
 * sync and closes. That check runs on each page finish and every 2 s. Outside login mode it opens
 * the path from the intent and closes once navigation returns to an app start or winterdienst
 * page.
 */
package at.norvilio.gemeindecockpit;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MobileWebActivity extends Activity {
    private WebView web; private boolean login;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 2 s on the main thread, where reading the WebView URL is allowed; it also
     * catches pages reached without a finished load.
     */
    private final Runnable checkLogin = new Runnable() {
        @Override public void run() {
            if (login && web != null && web.getUrl() != null) tryConnect(web.getUrl());
            handler.postDelayed(this, 2_000);
        }
    };
    private final AtomicBoolean checking = new AtomicBoolean(false);
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        login = getIntent().getBooleanExtra("login", false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this); back.setText("Zur lokalen App"); back.setOnClickListener(view -> finish());
        // Height 0 with weight 1 lets the WebView fill all space below the button.
        root.addView(back); web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Padding for system bars, cutouts and the keyboard keeps the button and page visible.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> { Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout()|WindowInsetsCompat.Type.ime()); view.setPadding(bars.left,bars.top,bars.right,bars.bottom); return insets; });
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning true cancels the navigation, so other schemes and hosts are silently
                // blocked.
                if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost())) return true;
                // Matches "/app/abc" or "/app/abc/", and any path ending in "/winterdienst";
                // outside login mode these close the activity instead of loading.
                if (!login && uri.getPath() != null && (uri.getPath().matches("/app/[^/]+/?") || uri.getPath().endsWith("/winterdienst"))) { finish(); return true; }
                return false;
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (login) tryConnect(url);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) Toast.makeText(MobileWebActivity.this,
                    "Keine Serververbindung. Die lokale App bleibt über die obere Schaltfläche erreichbar.", Toast.LENGTH_LONG).show();
            }
        });
        handler.postDelayed(checkLogin, 2_000);
        // Outside login mode the "path" extra is appended directly to the host, so it must begin
        // with "/".
        web.loadUrl("https://app.example" + (login ? "/app" : getIntent().getStringExtra("path")));
    }

    private void tryConnect(String url) {
        // Example: "/app/abc/x" yields code "abc"; "/app" alone has one segment and is ignored.
        Uri uri = Uri.parse(url); List<String> parts = uri.getPathSegments();
        if (!"app.example".equals(uri.getHost()) || parts.size() < 2 || !parts.get(0).equals("app")) return;
        String code = parts.get(1);
        if (code.equals("login") || code.equals("password-reset") || code.equals("multi-factor-authentication")) return;
        // Only one fetch runs at a time; triggers that arrive during a fetch are dropped, not
        // queued, and the next poll retries.
        if (!checking.compareAndSet(false, true)) return;
        io.execute(() -> {
            try {
                JSONObject snapshot = OfflineHttp.request(code, "snapshot", null, "");
                // Nothing is stored once the activity has been closed meanwhile.
                if (isFinishing() || isDestroyed()) return;
                OfflineStore.get(this).connect(snapshot);
                OfflineSyncWorker.schedule(this);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Daten für die Offline-Nutzung gespeichert.", Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception error) {
                // Only IllegalStateException messages are shown; other errors pass silently until
                // a later attempt.
                if (error instanceof IllegalStateException)
                    runOnUiThread(() -> Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show());
            } finally { checking.set(false); }
        });
    }

    @Override public void onDestroy() {
        // The poller is removed before the WebView is destroyed, so checkLogin never touches a
        // destroyed view; shutdownNow then interrupts a running fetch.
        handler.removeCallbacksAndMessages(null);
        if (web != null) web.destroy();
        io.shutdownNow();
        super.onDestroy();
    }
}
