/*
 * Hosts the bridge WebView behind a native launch overlay and reveals the page only once it
 * reports itself ready. onCreate connects the application's API-domain and network managers and
 * keeps the system splash on screen until the overlay is added. The overlay holds a splash image,
 * a TextureView that plays the bundled splash video, and a hidden loading panel. When no API
 * domain is known yet, load() parks the WebView on about:blank, and onDomainReady later injects
 * the domain and starts the launch URL. webReadyProbe polls the page for a ready marker and its
 * launch id, waits for a drawn frame, and fades the overlay once launchReadiness allows it.
 * Main-thread boolean flags carry this state, and the launch attempt number makes callbacks left
 * over from a retry do nothing.
 */
package com.ixratra.app;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.capacitorjs.plugins.camera.CameraPlugin;
import com.getcapacitor.BridgeActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Listens to the overlay TextureView's surface so that the launch video starts when the surface
 * appears and is released when it goes away.
 */
public class MainActivity
        extends BridgeActivity
        implements TextureView.SurfaceTextureListener
{
    private static final String TAG = "MainActivity";
    /**
     * Delay between webReadyProbe runs while the overlay is up; each run rechecks page readiness
     * and refreshes the loading panel.
     */
    private static final long WEB_READY_POLL_MS = 120L;
    /**
     * Passed to launchReadiness.timedOut; once it is exceeded, the loading panel shows the
     * long-load text and the retry button.
     */
    private static final long WEB_READY_TIMEOUT_MS = 20000L;

    private WebView appWebView;

    private ApiDomainManager apiDomainManager;

    private NetworkCompatibilityManager networkCompatibilityManager;

    private TextView launchLoadingText;
    private FrameLayout launchLoadingPanel;
    private LaunchLoadingView launchLoadingSpinner;
    /**
     * Main-looper handler that carries the probe and video-end callbacks; onDestroy drops every
     * message queued on it.
     */
    private final Handler launchHandler = new Handler(Looper.getMainLooper());
    private TextureView launchVideoView;
    private FrameLayout launchOverlay;
    private Surface launchSurface;
    private MediaPlayer launchMediaPlayer;
    /**
     * Set first in onDestroy; asynchronous callbacks check it so they do not touch views after
     * teardown.
     */
    private boolean activityDestroyed;
    /**
     * Set in onResume and onPause and read inside applyApiDomain's script callback to decide
     * whether a changed domain reloads the page.
     */
    private volatile boolean activityInForeground;
    /**
     * When non-null, updateLaunchLoading shows it in place of the timeout text and stops the
     * spinner; a new domain or a retry clears it.
     */
    private String launchFailureMessage;

    /**
     * Taken from the splash exit listener so its view stays up until a video frame is drawn or the
     * video ends.
     */
    private SplashScreenViewProvider systemSplashProvider;

    private final LaunchReadiness launchReadiness = new LaunchReadiness();
    /**
     * Read by the keep-on-screen condition; every exit path of showLaunchVideoOverlay, and the
     * no-WebView path in onCreate, sets it, otherwise the system splash would never leave.
     */
    private boolean systemSplashContentReady;
    private boolean launchVideoFading;
    /**
     * True while a readiness script is running, so the probe does not start a second evaluation on
     * top of it.
     */
    private boolean pageReadyCheckPending;
    /**
     * Once set, the readiness check stops for this attempt; only retryLaunch resets it.
     */
    private boolean visualStateRequested;
    private boolean launchVideoCompleted;
    /**
     * True while the WebView waits on about:blank for a domain; webNavigationStarted makes the
     * deferred load start once.
     */
    private boolean deferredWebNavigation;
    private boolean webNavigationStarted;
    /**
     * Records a domain that arrived before onCreate assigned appWebView, so onCreate can start the
     * deferred navigation afterwards.
     */
    private boolean domainReadyPending;

    /**
     * Domain last applied or waiting for the deferred load; retryLaunch nulls it so navigation
     * waits for a fresh result.
     */
    private volatile String currentApiDomain;

    @Override
    protected void load() {
        // The bridge's own load runs first; if no API domain is known yet, its navigation is
        // stopped so the page cannot start without an API base.
        super.load();

        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView != null && apiDomainManager != null && apiDomainManager.getCurrentDomain() == null) {
            deferredWebNavigation = true;
            webNavigationStarted = false;
            webView.stopLoading();
            webView.loadUrl("about:blank");
            Log.i(TAG, "API domain not ready; initial WebView navigation deferred");
        }

        // Runs after the bridge has loaded, so a WebView can be found either from the bridge or by
        // the bridge layout's webview id.
        installNativeDeviceId();
    }

    /**
     * Handles a new domain in one of three ways: before appWebView exists it is stored and flagged
     * pending; while navigation is deferred it is stored and the launch URL is loaded; otherwise
     * it is pushed into the running page through applyApiDomain.
     */
    private void onDomainReady(String domain) {
        // A null or blank domain is ignored and leaves the failure message and the deferral as
        // they are.
        if (domain == null || domain.trim().isEmpty()) {
            return;
        }
        // Clearing the failure first puts the panel back to spinner mode even when the WebView is
        // not ready yet.
        launchFailureMessage = null;
        updateLaunchLoading();
        if (appWebView == null) {
            currentApiDomain = domain;
            domainReadyPending = true;
            return;
        }
        if (deferredWebNavigation && !webNavigationStarted) {
            currentApiDomain = domain;
            startDeferredWebNavigationIfReady();
            return;
        }
        applyApiDomain(domain);
        startDeferredWebNavigationIfReady();
    }

    private void startDeferredWebNavigationIfReady() {
        // Starts at most once per deferral; it needs the deferral flag, no start so far, a WebView
        // and a non-blank stored domain.
        if (!deferredWebNavigation || webNavigationStarted || appWebView == null
                || currentApiDomain == null || currentApiDomain.trim().isEmpty()) {
            return;
        }
        // The flags flip before loading, so any call made again during the load returns at the
        // guard above.
        webNavigationStarted = true;
        deferredWebNavigation = false;
        String domain = currentApiDomain;
        // Installed before loadUrl so the document-start script sets the base before the page's
        // own scripts run.
        installApiDomainDocumentStartScript(domain);
        appWebView.loadUrl(launchDocumentUrl());
        // Sets the base again once the URL reaches localhost, which covers devices without
        // document-start support; currentApiDomain already equals domain here, so applyApiDomain
        // sees no change and does not reload.
        appWebView.post(() -> applyApiDomainWhenReady(domain, 0));
        Log.i(TAG, "API domain verified; starting deferred WebView navigation");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that uses them.
        registerPlugin(CameraPlugin.class);
        registerPlugin(LiveOrientationPlugin.class);
        // Both managers come from the application object; the listeners set on them here are
        // removed again in onDestroy.
        networkCompatibilityManager = ((IxratraApplication) getApplication()).getNetworkCompatibilityManager();
        apiDomainManager = ((IxratraApplication) getApplication()).getApiDomainManager();
        // A network change only schedules a new domain check; the page is reloaded only if that
        // check produces a different domain.
        networkCompatibilityManager.setListener(() -> {
            Log.i(TAG, "network changed; scheduling bounded API connectivity check");
            if (apiDomainManager != null) {
                apiDomainManager.schedule();
            }
        });
        if (apiDomainManager != null) {
            apiDomainManager.setListener(new ApiDomainManager.Listener() {
                @Override
                public void onApiDomainChanged(String domain) {
                    onDomainReady(domain);
                }

                @Override
                public void onApiDomainUnavailable() {
                    Log.w(TAG, "API domain probe returned no usable domain; WebView remains deferred");
                    // The failure text is shown only while the WebView is still waiting; a page
                    // that is already running keeps its current domain.
                    if (deferredWebNavigation) {
                        launchFailureMessage = "网络连接失败，请检查网络后重试。";
                        updateLaunchLoading();
                    }
                }
            });
        }
        // Fixed to portrait for the launch flow.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The system splash stays until the overlay is up; its view is kept until the first video
        // frame.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The system splash stays while this returns true, that is until the overlay has been
        // added.
        splashScreen.setKeepOnScreenCondition(() -> !systemSplashContentReady);
        // The provider is kept instead of removed, so the splash view covers the screen until
        // releaseSystemSplashFrame runs.
        splashScreen.setOnExitAnimationListener(provider -> systemSplashProvider = provider);
        // super.onCreate creates the bridge and WebView; appWebView can only be read after it.
        super.onCreate(savedInstanceState);
        configureSystemBars();
        showAndroidVersionNotice();
        // Without a WebView there is nothing to cover, so the splash is released and no overlay is
        // built.
        if (bridge == null || bridge.getWebView() == null) {
            systemSplashContentReady = true;
            return;
        }
        appWebView = bridge.getWebView();
        // A domain that is already known is applied now; otherwise a domain that arrived during
        // super.onCreate starts the deferred load from currentApiDomain.
        if (apiDomainManager != null && apiDomainManager.getCurrentDomain() != null) {
            onDomainReady(apiDomainManager.getCurrentDomain());
        } else if (domainReadyPending) {
            domainReadyPending = false;
            startDeferredWebNavigationIfReady();
        }
        // Software rendering is used only on API 29 and 30.
        if (isAndroid10Or11()) {
            appWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Log.i(
                TAG,
                "Legacy Android WebView: software rendering enabled"
            );
        }
        // The overlay sits above the WebView, which stays transparent with the splash background
        // until fadeLaunchVideo sets alpha back to 1.
        showLaunchVideoOverlay();
        appWebView.setBackgroundResource(R.drawable.splash);
        appWebView.setAlpha(0f);
        WebSettings webSettings = appWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        // Text zoom fixed at 100 keeps the system font scale from changing the page layout.
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Also sets the id on the document that is already loaded, which a document-start script
        // does not reach.
        applyNativeDeviceId(appWebView);
    }

    private void showAndroidVersionNotice() {
        // The notice appears only below API 29, and its button just dismisses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        String version = "Android " + Build.VERSION.RELEASE;
        String message = "当前系统版本为 " + version + "，系统版本太低，无法保证应用正常运行。";
        new AlertDialog.Builder(this)
                .setTitle("系统版本提示")
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Prefers a document-start script, so every app-origin document gets the id before its scripts
     * run; when the feature is missing or the call throws, it falls back to one evaluation on the
     * current document.
     */
    private void installNativeDeviceId() {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) {
            webView = findViewById(com.getcapacitor.android.R.id.webview);
        }
        if (webView == null) {
            return;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            applyNativeDeviceId(webView);
            return;
        }
        try {
            // Limited to the app origin so other pages and frames do not receive the device id.
            Set<String> appOrigin = new LinkedHashSet<>();
            appOrigin.add("https://localhost");
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                nativeDeviceIdScript(),
                appOrigin
            );
        } catch (Exception exception) {
            Log.w(TAG, "native device id injection failed", exception);
            applyNativeDeviceId(webView);
        }
    }

    /**
     * Reaches only the document loaded at call time, and failures are only logged.
     */
    private void applyNativeDeviceId(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            webView.evaluateJavascript(nativeDeviceIdScript(), null);
        } catch (Exception exception) {
            Log.w(TAG, "native device id evaluate failed", exception);
        }
    }

    /**
     * Uses ANDROID_ID, or an empty string if it is null or the lookup throws; JSONObject.quote
     * turns it into an escaped JS string literal, and the script's own try keeps page errors from
     * spreading.
     */
    private String nativeDeviceIdScript() {
        String deviceId = "";
        try {
            String value = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = value == null ? "" : value;
        } catch (Exception exception) {
            Log.w(TAG, "android id unavailable", exception);
        }
        return "try{window.__NATIVE_DEVICE_ID__="
            + JSONObject.quote(deviceId)
            + ";window.__NATIVE_DEVICE_PLATFORM__='android';}catch(e){}";
    }

    private void installApiDomainDocumentStartScript(String domain) {
        // With no document-start support, the domain reaches the page only through
        // applyApiDomain's evaluation.
        if (appWebView == null
                || domain == null
                || domain.trim().isEmpty()
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }
        try {
            Set<String> appOrigin = new LinkedHashSet<>();
            appOrigin.add("https://localhost");
            WebViewCompat.addDocumentStartJavaScript(
                appWebView,
                apiDomainScript(domain),
                appOrigin
            );
        } catch (Exception exception) {
            Log.w(TAG, "API domain document-start injection failed", exception);
        }
    }

    /**
     * Writes the domain both to a window global and to localStorage under rst:api-base; quoting
     * once and reusing the literal escapes quotes and backslashes the same way in both places.
     */
    private String apiDomainScript(String domain) {
        String literal = JSONObject.quote(domain);
        return "try{window.__API_BASE_URL__=" + literal + ";}catch(e){}"
            + "try{localStorage.setItem('rst:api-base'," + literal + ");}catch(e){}";
    }

    /**
     * Checks every 100 ms until the WebView URL is on localhost, then applies the domain; attempts
     * 0 to 50 give 51 checks over about five seconds, after which it stops without applying.
     */
    private void applyApiDomainWhenReady(String domain, int attempt) {
        WebView webView = appWebView;
        if (webView == null || activityDestroyed || domain == null) {
            return;
        }
        String url = webView.getUrl();
        if (url != null
                && (url.startsWith("https://localhost") || url.startsWith("http://localhost"))) {
            applyApiDomain(domain);
            return;
        }
        if (attempt < 50) {
            appWebView.postDelayed(
                () -> applyApiDomainWhenReady(domain, attempt + 1),
                100L
            );
        }
    }

    /**
     * The domain is recorded before the script runs; in the callback a change from the previous
     * value reloads the page only while in the foreground, so A to B reloads but A to A, or any
     * change in the background, does not.
     */
    private void applyApiDomain(String domain) {
        if (domain == null || domain.trim().isEmpty() || appWebView == null) {
            return;
        }
        String previous = currentApiDomain;
        currentApiDomain = domain;
        appWebView.evaluateJavascript(
            apiDomainScript(domain),
            value -> {
                if (previous == null || !previous.equals(domain)) {
                    if (activityInForeground) {
                        appWebView.reload();
                    }
                }
            }
        );
    }

    /**
     * Removes the held splash view once; later calls find the provider null and return.
     */
    private void releaseSystemSplashFrame() {
        SplashScreenViewProvider provider = systemSplashProvider;
        if (provider == null) {
            return;
        }
        provider.remove();
        systemSplashProvider = null;
    }

    /**
     * Stacks the splash image, a transparent TextureView and the hidden loading panel in a
     * full-screen overlay; the guard stops a second overlay, and every exit sets
     * systemSplashContentReady.
     */
    private void showLaunchVideoOverlay() {
        if (appWebView == null || launchVideoView != null) {
            systemSplashContentReady = true;
            return;
        }

        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) {
            systemSplashContentReady = true;
            return;
        }

        launchOverlay = new FrameLayout(this);
        // Being clickable makes the overlay take touches so they do not reach the WebView below
        // it.
        launchOverlay.setClickable(true);
        launchOverlay.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        ImageView splashImage = new ImageView(this);
        splashImage.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setImageResource(R.drawable.splash);
        launchOverlay.addView(splashImage);

        launchVideoView = new TextureView(this);
        launchVideoView.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        // Non-opaque so the splash image shows through until the first video frame is drawn.
        launchVideoView.setOpaque(false);
        launchVideoView.setSurfaceTextureListener(this);
        launchOverlay.addView(launchVideoView);
        addLaunchLoadingPanel();

        root.addView(launchOverlay);
        systemSplashContentReady = true;
        // Starts the probe loop at once; it then reposts itself.
        launchHandler.post(webReadyProbe);
    }

    /**
     * Runs every 120 ms until the fade starts or the activity is destroyed; removeCallbacks before
     * postDelayed keeps a single pending copy, because markLaunchVideoEnded and retryLaunch also
     * run it directly.
     */
    private final Runnable webReadyProbe = new Runnable() {
        @Override
        public void run() {
            if (activityDestroyed || launchVideoFading || appWebView == null) {
                return;
            }
            watchPageReady();
            updateLaunchLoading();
            if (launchReadiness.canReveal()) {
                fadeLaunchVideo();
                return;
            }
            launchHandler.removeCallbacks(this);
            launchHandler.postDelayed(this, WEB_READY_POLL_MS);
        }
    };

    /**
     * Skipped while the domain is deferred, a check is running, the visual state was requested, or
     * fading has begun.
     */
    private void watchPageReady() {
        if (
            appWebView == null
            || deferredWebNavigation
            || pageReadyCheckPending
            || visualStateRequested
            || launchVideoFading
        ) {
            return;
        }
        String currentUrl = appWebView.getUrl();
        // Only the localhost app origin, bare or with a path, counts; about:blank and any other
        // page fail this test.
        if (
            currentUrl == null ||
            (
                !currentUrl.equals("https://localhost") &&
                !currentUrl.startsWith("https://localhost/") &&
                !currentUrl.equals("http://localhost") &&
                !currentUrl.startsWith("http://localhost/")
            )
        ) {
            return;
        }

        // The attempt and document id are captured now; a retry changes the attempt, and the
        // callback then drops its result.
        int launchAttempt = launchReadiness.attempt();
        final String expectedDocumentId = launchReadiness.documentId();
        pageReadyCheckPending = true;
        appWebView.evaluateJavascript(
            "(function(){try{if(document.documentElement.getAttribute('data-app-ready')==='true'||document.getElementById('rst-native-force-update'))return document.documentElement.getAttribute('data-native-launch-id');return null}catch(e){return null}})()",
            value -> {
                if (launchAttempt != launchReadiness.attempt() || activityDestroyed) {
                    return;
                }
                pageReadyCheckPending = false;
                // evaluateJavascript returns JSON, so the expected id is quoted before comparing:
                // an id abc must come back as "abc"; a result of null fails here, and the next
                // probe run asks again.
                if (
                    launchVideoFading ||
                    visualStateRequested ||
                    appWebView == null ||
                    !JSONObject.quote(expectedDocumentId).equals(value)
                ) {
                    return;
                }
                launchReadiness.pageReady(launchAttempt, expectedDocumentId);
                requestVisualState(launchAttempt);
            }
        );
    }

    private void markLaunchVideoEnded() {
        // Posted to the main handler so the update runs on the UI thread; the launchVideoCompleted
        // guard makes completion, error and exception count only once.
        launchHandler.post(() -> {
            if (activityDestroyed || launchVideoFading || launchVideoCompleted) {
                return;
            }
            launchVideoCompleted = true;
            launchReadiness.videoEnded(SystemClock.elapsedRealtime());
            if (launchVideoView != null) {
                // Hiding the video shows the splash image under the loading panel, which
                // updateLaunchLoading can show now that the video has completed.
                launchVideoView.setVisibility(View.INVISIBLE);
            }
            releaseSystemSplashFrame();
            // Runs the probe at once so the loading panel appears without waiting for the next
            // poll.
            webReadyProbe.run();
        });
    }

    /**
     * Makes the WebView opaque under the overlay so it draws; on API 23 and later, readiness waits
     * for the visual state callback, and below that it is marked ready at once.
     */
    private void requestVisualState(int launchAttempt) {
        if (visualStateRequested) {
            return;
        }
        visualStateRequested = true;
        appWebView.setAlpha(1f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appWebView.postVisualStateCallback(
                0L,
                new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        if (activityDestroyed || launchAttempt != launchReadiness.attempt()) {
                            return;
                        }
                        launchReadiness.visualReady(launchAttempt);
                        if (launchReadiness.canReveal()) {
                            fadeLaunchVideo();
                        }
                    }
                }
            );
        } else {
            launchReadiness.visualReady(launchAttempt);
            if (launchReadiness.canReveal()) {
                fadeLaunchVideo();
            }
        }
    }

    /**
     * Rounds density-scaled pixels; at density 2.75, dp(50) is 137.5, which rounds to 138.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A full-screen panel, hidden until the video ends, with a centred spinner and label; the
     * status text and retry button sit 95 dp lower.
     */
    private void addLaunchLoadingPanel() {
        launchLoadingPanel = new FrameLayout(this);
        launchLoadingPanel.setBackgroundColor(Color.rgb(238, 246, 234));
        launchLoadingPanel.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        LinearLayout centerContent = new LinearLayout(this);
        centerContent.setOrientation(LinearLayout.VERTICAL);
        centerContent.setGravity(Gravity.CENTER);
        launchLoadingSpinner = new LaunchLoadingView(this);
        LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(
            dp(50),
            dp(50)
        );
        centerContent.addView(launchLoadingSpinner, spinnerLayout);

        TextView loadingIndicatorText = new TextView(this);
        loadingIndicatorText.setText("加载中");
        loadingIndicatorText.setTextColor(Color.rgb(63, 122, 44));
        loadingIndicatorText.setTextSize(12f);
        loadingIndicatorText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        loadingIndicatorText.setLetterSpacing(0.2f);
        loadingIndicatorText.setIncludeFontPadding(false);
        loadingIndicatorText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingIndicatorLayout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadingIndicatorLayout.topMargin = dp(10);
        centerContent.addView(loadingIndicatorText, loadingIndicatorLayout);

        FrameLayout.LayoutParams centerContentLayout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        launchLoadingPanel.addView(centerContent, centerContentLayout);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(24), 0, dp(24), 0);
        content.setTranslationY(dp(95));
        launchLoadingText = new TextView(this);
        launchLoadingText.setTextColor(Color.rgb(100, 121, 99));
        launchLoadingText.setTextSize(12f);
        launchLoadingText.setGravity(Gravity.CENTER);
        content.addView(launchLoadingText);
        launchRetryButton = new Button(this);
        launchRetryButton.setText("重新加载");
        launchRetryButton.setTextSize(13f);
        launchRetryButton.setTextColor(Color.WHITE);
        launchRetryButton.setAllCaps(false);
        launchRetryButton.setMinimumHeight(0);
        launchRetryButton.setMinHeight(0);
        launchRetryButton.setPadding(dp(24), 0, dp(24), 0);
        GradientDrawable retryBackground = new GradientDrawable();
        retryBackground.setColor(Color.rgb(33, 139, 85));
        retryBackground.setCornerRadius(dp(20));
        launchRetryButton.setBackground(retryBackground);
        launchRetryButton.setOnClickListener(view -> retryLaunch());
        LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(38)
        );
        retryLayout.topMargin = dp(12);
        content.addView(launchRetryButton, retryLayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        launchLoadingPanel.addView(content, params);
        launchLoadingPanel.setVisibility(View.GONE);
        launchOverlay.addView(launchLoadingPanel);
    }

    private Button launchRetryButton;

    private void updateLaunchLoading() {
        // Does nothing before the video ends, after the fade starts, or once the overlay has been
        // removed.
        if (!launchVideoCompleted || launchVideoFading || launchLoadingPanel == null) {
            return;
        }
        boolean timedOut = launchReadiness.timedOut(
            SystemClock.elapsedRealtime(),
            WEB_READY_TIMEOUT_MS
        );
        // The failure message comes first, then the timeout text, then empty, which hides the text
        // view.
        String text = launchFailureMessage != null
            ? launchFailureMessage
            : timedOut ? "加载时间较长，请检查网络后重试。" : "";
        // Text is set only when it changes, because this runs on every probe tick.
        if (!text.contentEquals(launchLoadingText.getText())) {
            launchLoadingText.setText(text);
        }
        launchLoadingText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        // The spinner stops only for a failure message, while the retry button appears for either
        // a failure or a timeout.
        launchLoadingSpinner.setAnimating(launchFailureMessage == null);
        launchRetryButton.setVisibility(timedOut || launchFailureMessage != null
                ? View.VISIBLE : View.GONE);
        launchLoadingPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a new attempt: the readiness flags reset, the WebView is hidden and blanked, and then
     * either a new domain is requested or the launch URL is loaded directly.
     */
    private void retryLaunch() {
        if (activityDestroyed || launchVideoFading || appWebView == null) {
            return;
        }
        launchReadiness.retry(SystemClock.elapsedRealtime());
        visualStateRequested = false;
        pageReadyCheckPending = false;
        launchFailureMessage = null;
        appWebView.setAlpha(0f);
        appWebView.stopLoading();
        appWebView.loadUrl("about:blank");
        if (apiDomainManager != null) {
            deferredWebNavigation = true;
            webNavigationStarted = false;
            // Nulling the domain makes startDeferredWebNavigationIfReady wait until retryNow
            // delivers a domain through onDomainReady.
            currentApiDomain = null;
            apiDomainManager.retryNow();
        } else {
            appWebView.loadUrl(launchDocumentUrl());
        }
        // Runs the probe at once so the panel shows its refreshed state right away.
        webReadyProbe.run();
    }

    /**
     * An empty id loads the bare origin; otherwise the id travels as nativeLaunch so the page can
     * echo it in data-native-launch-id, which watchPageReady compares against.
     */
    private String launchDocumentUrl() {
        String id = launchReadiness.documentId();
        return id.isEmpty()
                ? "https://localhost"
                : "https://localhost/app/index.html?nativeLaunch=" + id;
    }

    /**
     * Runs once: it stops the probe, fades the overlay from 1 to 0 over 220 ms, then removes it,
     * releases the player and nulls the views so later panel updates return early.
     */
    private void fadeLaunchVideo() {
        if (launchOverlay == null || launchVideoFading) {
            return;
        }
        launchVideoFading = true;
        launchHandler.removeCallbacks(webReadyProbe);
        FrameLayout overlay = launchOverlay;
        appWebView.setBackgroundColor(Color.parseColor("#EEF6EA"));
        appWebView.setAlpha(1f);
        overlay.setAlpha(1f);
        overlay.animate()
            .alpha(0f)
            .setDuration(220L)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(() -> {
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) {
                    parent.removeView(overlay);
                }
                releaseLaunchVideo();
                launchVideoView = null;
                launchOverlay = null;
                launchLoadingPanel = null;
            })
            .start();
    }

    /**
     * Plays the raw splash resource onto a Surface made from the TextureView; completion, a player
     * error and a setup exception all end in markLaunchVideoEnded, so launch never waits on a
     * broken video.
     */
    private void prepareLaunchVideo(SurfaceTexture surfaceTexture) {
        try {
            launchSurface = new Surface(surfaceTexture);
            launchMediaPlayer = new MediaPlayer();
            launchMediaPlayer.setDataSource(
                this,
                Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash)
            );
            launchMediaPlayer.setSurface(launchSurface);
            launchMediaPlayer.setVideoScalingMode(
                MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            );
            launchMediaPlayer.setLooping(false);
            launchMediaPlayer.setOnPreparedListener(player -> {
                // A player that is no longer the current one is released instead of started.
                if (launchMediaPlayer != player) {
                    player.release();
                    return;
                }
                player.start();
            });
            launchMediaPlayer.setOnCompletionListener(player -> markLaunchVideoEnded());
            launchMediaPlayer.setOnErrorListener((player, what, extra) -> {
                if (launchMediaPlayer == player) {
                    launchMediaPlayer = null;
                    player.release();
                }
                markLaunchVideoEnded();
                // Returning true marks the error handled, so the completion listener is not called
                // for it as well.
                return true;
            });
            launchMediaPlayer.prepareAsync();
        } catch (Exception exception) {
            markLaunchVideoEnded();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        prepareLaunchVideo(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseLaunchVideo();
        // Returning true lets the TextureView release the SurfaceTexture itself once the player
        // and Surface are freed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // A drawn video frame now covers the screen, so the system splash view is removed on the
        // main thread.
        if (systemSplashProvider != null) {
            launchHandler.post(this::releaseSystemSplashFrame);
        }
    }

    /**
     * Each part is nulled after release, so calling it again from the fade, surface teardown and
     * onDestroy does nothing.
     */
    private void releaseLaunchVideo() {
        if (launchMediaPlayer != null) {
            launchMediaPlayer.release();
            launchMediaPlayer = null;
        }
        if (launchSurface != null) {
            launchSurface.release();
            launchSurface = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume also schedules a domain check.
        activityInForeground = true;
        if (apiDomainManager != null) {
            apiDomainManager.schedule();
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so a domain change that finishes while pausing does not
        // reload the page.
        activityInForeground = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default back action only when there is no WebView; otherwise the
        // script's result decides it later.
        if (!dispatchNativeBackEvent()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true as soon as a WebView exists and decides later: the page can cancel a
     * native-back event, after that window.uni with more than one page goes back one page, then
     * browser history, and an unhandled or null result runs the default back action.
     */
    private boolean dispatchNativeBackEvent() {
        if (bridge == null || bridge.getWebView() == null) {
            return false;
        }

        WebView webView = bridge.getWebView();
        String script =
            "(function(){" +
            "try{" +
            "var event=new CustomEvent('native-back',{cancelable:true,detail:{source:'android'}});" +
            "if(!window.dispatchEvent(event)){return 'handled';}" +
            "if(window.uni&&typeof window.getCurrentPages==='function'){" +
            "var pages=window.getCurrentPages();" +
            "if(Array.isArray(pages)&&pages.length>1){" +
            "window.uni.navigateBack({delta:1});" +
            "return 'handled';" +
            "}" +
            "}" +
            "if(window.history&&window.history.length>1){" +
            "window.history.back();" +
            "return 'handled';" +
            "}" +
            "return 'unhandled';" +
            "}catch(e){return 'unhandled';}" +
            "})();";

        webView.post(() ->
            webView.evaluateJavascript(script, result -> {
                // Results arrive JSON-encoded, so the string comes back quoted; a null result also
                // counts as unhandled.
                if ("\"unhandled\"".equals(result) || result == null || "null".equals(result)) {
                    runOnUiThread(super::onBackPressed);
                }
            })
        );
        return true;
    }

    /**
     * The content stays inside the system bars, which get fixed colours; from API 28 the helper
     * keeps the layout out of the display cutout.
     */
    private void configureSystemBars() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.setStatusBarColor(Color.rgb(0, 107, 45));
        window.setNavigationBarColor(Color.BLACK);
        window.getDecorView().setSystemUiVisibility(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            DisplayCutoutModeHelper.setLayoutInDisplayCutoutMode(
                attributes,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            );
            window.setAttributes(attributes);
        }
    }

    @Override
    public void onDestroy() {
        // Marked destroyed first so callbacks already in flight stop before the resources they use
        // are released.
        activityDestroyed = true;
        launchHandler.removeCallbacksAndMessages(null);
        releaseSystemSplashFrame();
        releaseLaunchVideo();
        if (apiDomainManager != null) {
            apiDomainManager.setListener(null);
        }
        if (networkCompatibilityManager != null) {
            networkCompatibilityManager.setListener(null);
        }
        try {
            // A direct executor runs the completion log on whichever thread reports it.
            ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {
                Log.i(TAG, "WebView proxy override cleared");
            });
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to clear WebView proxy override", exception);
        }
        super.onDestroy();
    }

    private boolean isAndroid10Or11() {
        // True for API 29 and 30 only.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

}
