/*
 * Stand-in for the part of Android's WebView that Robolectric lacks: ServiceWorkerController,
 * whose getInstance() Robolectric answers with UnsupportedOperationException. It takes the client
 * that Capacitor's bridge hands it; no service worker ever runs on this host, so none is called.
 */
package stub.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
