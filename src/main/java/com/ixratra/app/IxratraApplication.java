/*
 * Builds the network compatibility manager at process start and hands it to the API domain
 * manager. The domain manager's scheduling waits until the first proxy selection has finished, and
 * both are stopped in reverse order.
 */
package com.ixratra.app;

import android.app.Application;

/** Starts the process-wide network helpers. */
public final class IxratraApplication extends Application {
    private NetworkCompatibilityManager networkCompatibilityManager;
    private ApiDomainManager apiDomainManager;

    @Override
    public void onCreate() {
        super.onCreate();
        networkCompatibilityManager = new NetworkCompatibilityManager(this);
        // With a null listener, a VPN flip only reselects the proxy and notifies nothing.
        networkCompatibilityManager.start(null);
        // The domain manager gets the already started compatibility manager, so its background
        // proxy selection may already be running.
        apiDomainManager = new ApiDomainManager(this, networkCompatibilityManager);
        apiDomainManager.start();
        // Schedule API domain probing once the proxy selection is ready.
        networkCompatibilityManager.whenProxyReady(apiDomainManager::schedule);
    }

    @Override
    public void onTerminate() {
        // Stops in the reverse order of creation; each field is checked because onCreate may not
        // have assigned it.
        if (apiDomainManager != null) apiDomainManager.stop();
        if (networkCompatibilityManager != null) networkCompatibilityManager.stop();
        super.onTerminate();
    }

    public ApiDomainManager getApiDomainManager() {
        return apiDomainManager;
    }

    public NetworkCompatibilityManager getNetworkCompatibilityManager() {
        return networkCompatibilityManager;
    }
}
