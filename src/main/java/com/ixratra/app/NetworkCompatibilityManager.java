/*
 * Keeps the process-wide ProxySelector in step with whether the default network carries VPN
 * transport. start registers a default-network callback and runs updateProxySelection on a
 * background thread. Callbacks are debounced through the main Handler and reselect only when the
 * VPN state flips. updateProxySelection uses the system proxy or, failing that, probes the
 * configured local fallback ports, then installs or clears the selector and sets readiness, which
 * posts the tasks queued by whenProxyReady to the main thread. getExplicitProxy makes the same
 * choice for a single request without touching the installed selector.
 */
package com.ixratra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watches the default network's VPN state and installs a process-wide proxy selector
 * that routes non-local requests through a system or verified local fallback proxy
 * while a VPN is active.
 */
public final class NetworkCompatibilityManager {
    private static final String TAG = "NetworkCompat";
    /**
     * Used twice: as the delay that collapses bursts of callbacks, and as the window in which a
     * positively verified fallback port is reused without probing again.
     */
    private static final long NETWORK_CHANGE_DEBOUNCE_MS = 2000L;

    public interface Listener {
        void onNetworkChanged();
    }

    private final ConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Captured when the manager is constructed, so every clear restores whatever selector was the
     * default at that moment.
     */
    private final ProxySelector originalProxySelector = ProxySelector.getDefault();

    private ConnectivityManager.NetworkCallback callback;
    private Listener listener;
    private ProxySelector installedProxySelector;
    private String installedProxyHost;
    private int installedProxyPort;

    // Defaults; loadFallbackProxy() replaces them from the bundled asset config.
    private String fallbackProxyHost = "";
    private int fallbackProxyPort = 10808;
    private int[] fallbackProxyPorts = new int[] { 2080, 10809 };
    private final Object fallbackProxyLock = new Object();
    /**
     * Written only under fallbackProxyLock; 0 means no port is currently verified.
     */
    private volatile int verifiedFallbackPort;
    /**
     * Time of the last scan, whether it succeeded or failed; it matters only while
     * verifiedFallbackPort is positive.
     */
    private long verifiedFallbackAt;
    private final Object proxyReadyLock = new Object();
    /**
     * Tasks waiting for proxyReady; guarded by proxyReadyLock and drained by markProxyReady(true).
     */
    private final ArrayList<Runnable> proxyReadyCallbacks = new ArrayList<>();
    /**
     * Baseline that onCapabilitiesChanged and notifyChanged compare against; updateProxySelection
     * rewrites it each time it runs.
     */
    private volatile boolean lastVpnActive;
    /**
     * Stays false until the first VPN reading, so before then every capability change counts as a
     * flip.
     */
    private volatile boolean vpnStateInitialized;

    /** True only after this process has selected/verified the proxy it will use. */
    private volatile boolean proxyReady = false;
    /**
     * Held in a field so changed() can remove the pending post by identity.
     */
    private final Runnable debouncedChange = this::notifyChanged;

    public NetworkCompatibilityManager(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        loadFallbackProxy(context);
    }

    /** Reads the fallback proxy host and ports from public/network-config.json in the assets. */
    private void loadFallbackProxy(Context context) {
        try {
            InputStream is = context.getAssets().open("public/network-config.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int read;
            while ((read = is.read(buffer)) != -1) output.write(buffer, 0, read);
            is.close();
            JSONObject config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            // optString keeps the current value when the key is absent, and the result is trimmed.
            fallbackProxyHost = config.optString("fallbackProxyHost", fallbackProxyHost).trim();
            fallbackProxyPort = config.optInt("fallbackProxyPort", fallbackProxyPort);
            JSONArray ports = config.optJSONArray("fallbackProxyPorts");
            // Entries that are not numbers (optInt yields 0) or lie outside 1..65535 are dropped.
            // If nothing valid remains, the built-in list stays. Example: [0, 7891, 70000] becomes
            // [7891].
            if (ports != null && ports.length() > 0) {
                ArrayList<Integer> validPorts = new ArrayList<>();
                for (int index = 0; index < ports.length(); index++) {
                    int port = ports.optInt(index, 0);
                    if (port > 0 && port <= 65535) validPorts.add(port);
                }
                if (!validPorts.isEmpty()) {
                    fallbackProxyPorts = new int[validPorts.size()];
                    for (int index = 0; index < validPorts.size(); index++) fallbackProxyPorts[index] = validPorts.get(index);
                }
            }
            Log.i(TAG, "Fallback proxy configured: " + fallbackProxyHost + ":"
                + Arrays.toString(fallbackProxyPorts));
        } catch (Exception e) {
            // Any failure, such as a missing asset or malformed JSON, leaves the field defaults in
            // place.
            Log.w(TAG, "Fallback proxy config unavailable", e);
        }
    }

    /** Runs immediately when no new proxy selection is pending; otherwise waits for that selection. */
    public void whenProxyReady(Runnable task) {
        if (task == null) return;
        // The check and the enqueue share the lock with markProxyReady, so a task cannot slip in
        // after the queue was drained but before proxyReady reads true.
        synchronized (proxyReadyLock) {
            if (!proxyReady) {
                proxyReadyCallbacks.add(task);
                return;
            }
        }
        // Even when already ready, the task is posted, so it runs later on the main thread and not
        // inline on the caller's thread.
        mainHandler.post(task);
    }

    /**
     * Passing false only makes later tasks wait. Queued tasks are copied and cleared under the
     * lock, then posted outside it in the order they were queued.
     */
    private void markProxyReady(boolean ready) {
        ArrayList<Runnable> tasks = null;
        synchronized (proxyReadyLock) {
            proxyReady = ready;
            if (ready && !proxyReadyCallbacks.isEmpty()) {
                tasks = new ArrayList<>(proxyReadyCallbacks);
                proxyReadyCallbacks.clear();
            }
        }
        if (tasks != null) {
            for (Runnable task : tasks) mainHandler.post(task);
        }
    }

    /**
     * A second call while registered only replaces the listener; registration and the initial
     * selection happen once until stop clears callback.
     */
    public void start(Listener networkListener) {
        this.listener = networkListener;
        if (connectivityManager == null || callback != null) return;

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                changed();
            }

            @Override
            public void onLost(Network network) {
                changed();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // Only react when the VPN transport state actually flips.
                boolean vpnActive = networkCapabilities != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                // onAvailable and onLost always schedule a check, but capability updates do so
                // only on a VPN flip or before the baseline exists.
                if (!vpnStateInitialized || vpnActive != lastVpnActive) changed();
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {}
        };

        try {
            // Below API 24 no callback is registered, so only the initial selection runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(callback);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to register network callback", e);
        }

        // Record the initial VPN state now; proxy selection and validation run on a background thread.
        Network activeNetwork = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? connectivityManager.getActiveNetwork() : null;
        // Setting the baseline before the thread starts gives onCapabilitiesChanged something to
        // compare against right away.
        lastVpnActive = isVpnActive(activeNetwork);
        vpnStateInitialized = true;
        new Thread(this::updateProxySelection, "NetworkCompatInit").start();
    }

    private void changed() {
        // Network transitions can produce a burst of callbacks; handle them once per burst.
        mainHandler.removeCallbacks(debouncedChange);
        // Example: three callbacks 500 ms apart lead to a single notifyChanged about 2000 ms after
        // the last one.
        mainHandler.postDelayed(debouncedChange, NETWORK_CHANGE_DEBOUNCE_MS);
    }

    private void notifyChanged() {
        // Runs off the main thread because updateProxySelection may block on socket probes.
        new Thread(() -> {
            Network activeNetwork = connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? connectivityManager.getActiveNetwork() : null;
            boolean vpnActive = isVpnActive(activeNetwork);
            // Stops unless the VPN state flipped. The listener is queued through whenProxyReady
            // only after the new selection, so it runs on the main thread once readiness is set.
            if (vpnStateInitialized && vpnActive == lastVpnActive) return;
            updateProxySelection();
            Listener currentListener = listener;
            if (currentListener != null) {
                whenProxyReady(currentListener::onNetworkChanged);
            }
        }, "NetworkCompatChange").start();
    }


    /**
     * synchronized, so the init thread, change threads and stop never overlap. Reads the network
     * and system proxy, records the VPN baseline, applies the selector and sets readiness; only
     * logging follows.
     */
    public synchronized void updateProxySelection() {
        if (connectivityManager == null) return;
        Network active = null;
        ProxyInfo proxy = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                active = connectivityManager.getActiveNetwork();
                proxy = connectivityManager.getDefaultProxy();
            }
        } catch (SecurityException e) {
            // Treat missing network state access as "no system proxy" and continue.
            Log.w(TAG, "Network state unavailable; continuing with configured proxy", e);
        }
        // isVpnActive(null) is false, so below API 23, or when access is denied, VPN counts as
        // inactive.
        boolean vpnActive = isVpnActive(active);
        lastVpnActive = vpnActive;
        vpnStateInitialized = true;
        Log.i(TAG,
            "Network=" + active
            + ", proxy=" + proxy
                + vpnActive);
        applyProxySelector(proxy, vpnActive);
        markProxyReady(!vpnActive || installedProxySelector == null
                || installedProxyPort != 1);
        // Everything below only logs details of the active network.
        if (active == null) return;

        NetworkCapabilities capabilities = null;
        LinkProperties linkProperties = null;
        try {
            capabilities = connectivityManager.getNetworkCapabilities(active);
            linkProperties = connectivityManager.getLinkProperties(active);
        } catch (SecurityException e) {
            Log.w(TAG, "Network details unavailable", e);
        }
        if (capabilities != null) {
            Log.i(TAG,
                "" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    + ", INTERNET=" + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        }
        if (linkProperties != null) {
            Log.i(TAG,
                "DNS=" + linkProperties.getDnsServers()
                    + ", routes=" + linkProperties.getRoutes()
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? linkProperties.getMtu() : "unknown"));
        }
    }

    /** Installs a process-wide selector that proxies non-local requests while VPN transport is active. */
    private void applyProxySelector(ProxyInfo proxyInfo, boolean vpnActive) {
        String host = proxyInfo != null ? proxyInfo.getHost() : null;
        // A port of 0 or less counts as no system proxy, just like a null host.
        int port = proxyInfo != null ? proxyInfo.getPort() : 0;

        // Without a system proxy, fall back to a verified local port only while VPN is active.
        if (host == null || port <= 0) {
            if (!vpnActive) {
                clearInstalledProxySelector();
                Log.i(TAG, "VPN is inactive; using direct network routing");
                return;
            }
            // Probing happens only here: the VPN is active and no system proxy is set.
            int verifiedPort = findVerifiedFallbackPort();
            if (verifiedPort <= 0) {
                clearInstalledProxySelector();
                Log.i(TAG, "No verified local proxy; using VPN direct routing");
                // Readiness is set here so waiting tasks are released even though no selector is
                // installed.
                markProxyReady(true);
                return;
            }
            port = verifiedPort;
            host = fallbackProxyHost;
            Log.i(TAG, "Using verified fallback proxy: " + host + ":" + port);
        }
        if (host == null || port <= 0) {
            if (installedProxySelector != null) {
                ProxySelector.setDefault(originalProxySelector);
                installedProxySelector = null;
                Log.i(TAG, "App proxy selector cleared; using default network routing");
            }
            return;
        }

        // With the same host and port as the installed selector, it is kept rather than set as the
        // default again.
        if (installedProxySelector != null
                && host.equals(installedProxyHost)
                && port == installedProxyPort) {
            return;
        }

        installedProxyHost = host;
        installedProxyPort = port;

        final String selectedHost = host;
        final int selectedPort = port;
        // The selector rechecks VPN transport on every call, so one installed from a system proxy
        // still routes directly whenever the active network has no VPN.
        installedProxySelector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String targetHost = uri == null ? null : uri.getHost();
                // Null, empty, localhost and ::1 hosts always bypass the proxy.
                if (targetHost == null || "localhost".equalsIgnoreCase(targetHost)
                        || "".equals(targetHost) || "::1".equals(targetHost)) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                Network currentNetwork = connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? connectivityManager.getActiveNetwork() : null;
                boolean vpnActive = isVpnActive(currentNetwork);
                if (vpnActive) {
                    // A new Proxy is built on each call, and its type follows proxyTypeForPort.
                    return Collections.singletonList(new Proxy(proxyTypeForPort(selectedPort), new InetSocketAddress(selectedHost, selectedPort)));
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                Log.w(TAG, "App proxy connection failed: " + uri, ioe);
            }
        };
        ProxySelector.setDefault(installedProxySelector);
        Log.i(TAG, "App proxy selector installed: " + selectedHost + ":" + selectedPort);
    }

    /**
     * Returns the system proxy if one is set; otherwise the verified fallback proxy while
     * VPN transport exists, or NO_PROXY.
     */
    public Proxy getExplicitProxy() {
        String host = null;
        int port = 0;
        try {
            if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ProxyInfo info = connectivityManager.getDefaultProxy();
                if (info != null) {
                    host = info.getHost();
                    port = info.getPort();
                }
            }
        } catch (SecurityException e) {
            // Missing proxy visibility must not block the fallback proxy path.
            Log.w(TAG, "System proxy unavailable; using configured fallback", e);
        }
        // A blank or whitespace-only host, or a port of 0 or less, counts as no system proxy.
        if (host == null || host.trim().isEmpty() || port <= 0) {
            Network currentNetwork = connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? connectivityManager.getActiveNetwork() : null;
            if (!isVpnActive(currentNetwork)) {
                Log.i(TAG, "VPN is inactive; explicit request uses direct routing");
                return Proxy.NO_PROXY;
            }
            // Uses the same cached verification as applyProxySelector, so calls within the cache
            // window do not probe again.
            int verifiedPort = findVerifiedFallbackPort();
            if (verifiedPort <= 0) {
                Log.i(TAG, "No verified local proxy; explicit request uses VPN direct routing");
                return Proxy.NO_PROXY;
            }
            port = verifiedPort;
            host = fallbackProxyHost;
        }
        // Rejects a blank fallback host even when a port was verified, so the request goes direct.
        if (host == null || host.trim().isEmpty() || port <= 0) return Proxy.NO_PROXY;
        Log.d(TAG, "Explicit proxy for app request: " + host + ":" + port
                + " type=" + proxyTypeForPort(port));
        return new Proxy(proxyTypeForPort(port), new InetSocketAddress(host, port));
    }

    private boolean isVpnActive(Network network) {
        // Any missing piece (no network, no manager, no capabilities, or a SecurityException)
        // reads as no VPN.
        if (network == null || connectivityManager == null) return false;
        try {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private void clearInstalledProxySelector() {
        // Host and port are reset too, so the equality check in applyProxySelector cannot match a
        // removed selector.
        if (installedProxySelector != null) {
            ProxySelector.setDefault(originalProxySelector);
            installedProxySelector = null;
            installedProxyHost = null;
            installedProxyPort = 0;
        }
    }

    private static Proxy.Type proxyTypeForPort(int port) {
        // Only ports 10808 and 7891 map to SOCKS; every other port, including the default 2080 and
        // 10809, maps to HTTP. This also picks which probe validateProxyPort runs.
        return port == 10808 || port == 7891 ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
    }

    /** Finds the first configured fallback port that currently accepts proxy requests; caches the result briefly. */
    private int findVerifiedFallbackPort() {
        synchronized (fallbackProxyLock) {
            long now = System.currentTimeMillis();
            // Only a positive result is cached. Example: a port verified at t=0 is returned
            // without probing at t=1500 ms and probed again at t=2500 ms. After a failed scan, the
            // next call probes at once.
            if (verifiedFallbackPort > 0
                    && now - verifiedFallbackAt < NETWORK_CHANGE_DEBOUNCE_MS) {
                return verifiedFallbackPort;
            }
            verifiedFallbackPort = 0;
            // Ports are tried in configured order and the first that passes wins;
            // fallbackProxyPort is updated to match.
            for (int port : fallbackProxyPorts) {
                if (port <= 0 || port > 65535) continue;
                // Each probe can block for its 300 ms connect timeout plus 700 ms per read, and
                // these add up over a scan of several unreachable ports.
                if (!validateProxyPort(port)) continue;
                verifiedFallbackPort = port;
                verifiedFallbackAt = now;
                fallbackProxyPort = port;
                Log.i(TAG, "Verified fallback proxy: " + fallbackProxyHost + ":" + port);
                return port;
            }
            verifiedFallbackAt = now;
            Log.w(TAG, "No usable fallback proxy on ports " + Arrays.toString(fallbackProxyPorts));
            return 0;
        }
    }

    private boolean validateProxyPort(int port) {
        return proxyTypeForPort(port) == Proxy.Type.SOCKS
            ? validateSocks5Proxy(port)
            : validateHttpProxy(port);
    }

    /** A live HTTP proxy must return a successful response to CONNECT. */
    private boolean validateHttpProxy(int port) {
        // try-with-resources closes the socket on every path, including failures.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(fallbackProxyHost, port), 300);
            socket.setSoTimeout(700);
            OutputStream output = socket.getOutputStream();
            String request = "CONNECT example.com:443 HTTP/1.1\r\n"
                + "Host: example.com:443\r\n\r\n";
            output.write(request.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            // Example: "HTTP/1.1 200 Connection established" has '2' at index 9 and passes, while
            // "HTTP/1.1 407 ..." fails. The length check ensures all three status digits are
            // present.
            String statusLine = reader.readLine();
            return statusLine != null
                && statusLine.startsWith("HTTP/1.")
                && statusLine.length() >= 12
                && statusLine.charAt(9) == '2';
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Expects two SOCKS5 replies (version 5, status 0); a merely open TCP port is not enough. */
    private boolean validateSocks5Proxy(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(fallbackProxyHost, port), 300);
            socket.setSoTimeout(700);
            OutputStream output = socket.getOutputStream();
            // Greeting: version 5, one method, no authentication.
            output.write(new byte[] {5, 1, 0});
            output.flush();
            InputStream input = socket.getInputStream();
            // Each reply is judged by its first two bytes only, and the socket closes without
            // reading the rest.
            if (input.read() != 5 || input.read() != 0) return false;
            // CONNECT to example.com:443 by domain name, the target validateHttpProxy asks for.
            output.write(new byte[] {5, 1, 0, 3, 11, 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'c', 'o', 'm', 1, (byte) 0xBB});
            output.flush();
            return input.read() == 5 && input.read() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isAndroid10Or11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    /**
     * synchronized, so it waits for any running updateProxySelection. Readiness drops and queued
     * tasks are dropped, so later whenProxyReady calls wait for the next selection.
     * removeCallbacksAndMessages(null) also cancels a pending debounced change and any posted
     * ready tasks.
     */
    public synchronized void stop() {
        if (connectivityManager != null && callback != null) {
            try { connectivityManager.unregisterNetworkCallback(callback); }
            catch (RuntimeException e) { Log.w(TAG, "Unable to unregister network callback", e); }
            callback = null;
        }
        if (installedProxySelector != null) {
            ProxySelector.setDefault(originalProxySelector);
            installedProxySelector = null;
        }
        listener = null;
        // Clearing the verified port forces a fresh probe after a restart.
        verifiedFallbackPort = 0;
        markProxyReady(false);
        synchronized (proxyReadyLock) { proxyReadyCallbacks.clear(); }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces the listener without touching registration; notifyChanged reads the field only when
     * it handles a flip.
     */
    public void setListener(Listener listener) { this.listener = listener; }
}
