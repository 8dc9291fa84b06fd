/*
 * The host's part of running the app under Robolectric, which stands in for Android here: what
 * the system does at process start (the WebView provider package, the manifest's startup
 * provider), what a real WebView and the user do (signing in on the login page, answering a
 * permission dialog), and what the app's web layer does (posting a plugin call to Capacitor's
 * bridge, as native-bridge.js does, and reading the answer that the bridge sends back).
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidHost {
    private static int calls;
    private static String seen;
    private static ShadowActivity.PermissionsRequest answered;

    private AndroidHost() {}

    /** What Android has before the app's first activity: a WebView provider, a working network and the startup provider. */
    public static void boot(boolean startupProvider) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (startupProvider) Robolectric.setupContentProvider(InitializationProvider.class, "at.norvilio.gemeindecockpit.androidx-startup");
    }

    /** Posts a plugin call to the bridge as the web layer does and waits for its answer. */
    public static JSONObject call(Activity activity, String plugin, String method, JSONObject options) throws Exception {
        String id = Integer.toString(++calls);
        listen(activity, plugin, method, options, id);
        return answer(activity, id);
    }

    /** Posts a call without waiting, such as addListener, whose answers come later under its id. */
    public static void listen(Activity activity, String plugin, String method, JSONObject options, String id) throws Exception {
        ((MessageHandler) shadowOf(web(activity)).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", options).toString());
    }

    /** The next answer under the given id: {callbackId, success, data} or {callbackId, success, error}. */
    public static JSONObject answer(Activity activity, String id) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String marker = "\"callbackId\":\"" + id + "\"", prefix = "window.Capacitor.fromNative(";
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            String script = shadowOf(web(activity)).getLastEvaluatedJavascript();
            // Every script is a new string: the same one seen again is no new answer.
            if (script != seen && script != null && script.startsWith(prefix) && script.contains(marker)) {
                seen = script;
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
            if (looper.isIdle()) Thread.sleep(2);
            else looper.runOneTask();
        }
        throw new AssertionError("No answer from the bridge for call " + id);
    }

    /**
     * What the login page in a real WebView does when the user signs in: the server's session
     * cookie lands in the CookieManager, and the page that the sign-in leads to finishes loading.
     */
    public static void signIn(Activity activity, String login, String password) throws Exception {
        String[] session = session(login, password);
        if (session[0] != null) CookieManager.getInstance().setCookie("https://app.example", session[0]);
        WebView web = webView(activity);
        web.loadUrl(session[1]);
        shadowOf(web).getWebViewClient().onPageFinished(web, session[1]);
    }

    /** Signs in at the server's login page: the session cookie (null when refused) and the page it leads to. */
    public static String[] session(String login, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example/app/login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                .getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return new String[] {connection.getHeaderField("Set-Cookie"), connection.getHeaderField("Location")};
    }

    /** The user's answer to the system's permission dialog that the app opened last. */
    public static void answerPermissions(Activity activity, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request;
        long deadline = System.nanoTime() + 20_000_000_000L;
        while ((request = shadowOf(activity).getLastRequestedPermission()) == null || request == answered) {
            if (System.nanoTime() > deadline) throw new AssertionError("No permission request");
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        answered = request;
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Android ends the request when the dialog closes; from API 33 notifications are on exactly when allowed.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        if (Arrays.asList(request.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS))
            shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The WebView that an activity shows. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = find(((ViewGroup) view).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    private static WebView web(Activity activity) {
        return ((BridgeActivity) activity).getBridge().getWebView();
    }
}
