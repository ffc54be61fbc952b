/*
 * Chooses which HTTPS API base URL the app uses and tells a listener when that choice changes or
 * no base URL works. A selection reads candidate URLs from a remote list named in the bundled
 * network config, or from a bundled list if that fails. It probes every candidate at once with a
 * GET to /rst/app/home and keeps the fastest one that answers 2xx. A manual URL passed to
 * retryNow(String) is probed alone and saved to preferences. The running, scheduled and generation
 * fields are changed under lock, every listener callback is posted to the main thread, and the
 * latch lets callers block until the first selection or manual check ends.
 */
package com.ixratra.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiDomainManager {
  /**
   * Callbacks arrive on the main looper and are dropped if the listener was replaced or re-set
   * after the callback was posted.
   */
  public interface Listener {
    void onApiDomainChanged(String domain);
    void onApiDomainUnavailable();
  }

  private static final String TAG = "ApiDomainManager";

  private static final String PREFS_NAME = "api_domain_preferences";

  private static final String PREF_SAVED_DOMAIN = "saved_manual_domain";

  /**
   * schedule() waits this long before selecting, so a burst of schedule() calls results in a
   * single selection.
   */
  private static final long DEBOUNCE_MS = 2000;

  /**
   * Once a domain is known, schedule() ignores requests made within 30 s of the last selection or
   * manual check finishing.
   */
  private static final long MIN_INTERVAL_MS = 30000;

  private final Context context;

  private final NetworkCompatibilityManager networkManager;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs the outer selection or manual-check task and each per-domain probe, so at most 18 of
   * these run at once.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(18);

  private final Object lock = new Object();

  /**
   * Opened once, by whichever selection or manual check finishes first; later countDown calls
   * change nothing because the count is already zero.
   */
  private final CountDownLatch initialSelectionComplete = new CountDownLatch(1);

  private volatile Listener listener;

  private volatile String currentDomain;

  private volatile boolean running;

  private volatile boolean scheduled;

  private volatile long lastSelectionAt;

  /**
   * Bumped on every setListener call, even for the same listener, so callbacks posted earlier fail
   * their version check and are skipped.
   */
  private volatile long listenerVersion;

  /**
   * Guarded by lock; each selection or manual check takes the next number, and only the latest
   * number may set currentDomain or notify.
   */
  private long selectionGeneration;

  public ApiDomainManager(Context context, NetworkCompatibilityManager networkManager) {
    this.context = context.getApplicationContext();
    this.networkManager = networkManager;
  }

  public void start() {
    synchronized (lock) {
      // Acts only on the very first call: once a selection is running, a domain exists, or any
      // selection has finished, start() does nothing.
      if (running || currentDomain != null || lastSelectionAt != 0) return;
    }
    select();
  }

  /**
   * Returns true when the first selection finished within the timeout, even if it found no domain,
   * and false on timeout or interrupt.
   */
  public boolean awaitInitialSelection(long timeoutMs) {
    start();
    try {
      return initialSelectionComplete.await(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException exception) {
      // Restores the interrupt flag that await cleared, so the caller's thread still sees the
      // interrupt.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public void setListener(Listener nextListener) {
    // The captured version stops the replay if setListener runs again before the post executes;
    // for example, setListener(A) then setListener(B) gives versions 1 and 2, so A is never
    // called.
    long version = ++listenerVersion;
    listener = nextListener;
    String domain = currentDomain;
    if (domain != null && nextListener != null) {
      mainHandler.post(
        () -> {
          if (listener == nextListener && listenerVersion == version) {
            nextListener.onApiDomainChanged(domain);
          }
        }
      );
    }
  }

  public String getSavedManualDomain() {
    return context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getString(PREF_SAVED_DOMAIN, "");
  }

  public void schedule() {
    synchronized (lock) {
      // Skipped while a selection is pending or running, or within 30 s of the last one when a
      // domain is already known; with no domain only the debounce applies.
      if (scheduled || running) return;
      if (currentDomain != null && System.currentTimeMillis() - lastSelectionAt < MIN_INTERVAL_MS) {
        return;
      }
      scheduled = true;
    }
    mainHandler.postDelayed(
      () -> {
        synchronized (lock) {
          // Cleared before select() so schedule() calls made during or after this run can queue a
          // new one.
          scheduled = false;
        }
        select();
      },
      DEBOUNCE_MS
    );
  }

  public void retryNow() {
    context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .remove(PREF_SAVED_DOMAIN)
      .apply();
    synchronized (lock) {
      if (running) return;
      scheduled = false;
    }
    // Removes every pending runnable on mainHandler, including queued listener callbacks, not only
    // the debounce.
    mainHandler.removeCallbacksAndMessages(null);
    Log.i(TAG, "manual API domain retry requested");
    select();
  }

  public void retryNow(String rawDomain) {
    final String domain = normalizeDomain(rawDomain);
    // Invalid input is reported as unavailable and never written to preferences.
    if (domain == null) {
      notifyUnavailable();
      return;
    }
    context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(PREF_SAVED_DOMAIN, domain)
      .apply();
    final long selectionId;
    synchronized (lock) {
      // The domain is already saved at this point, so while a selection is running it stays saved
      // but is not probed now.
      if (running) return;
      running = true;
      scheduled = false;
      // A new generation makes callbacks that an earlier selection already posted fail their
      // generation check.
      selectionId = ++selectionGeneration;
    }
    mainHandler.removeCallbacksAndMessages(null);
    executor.execute(
      () -> {
        String result = probe(domain, networkManager.getExplicitProxy());
        boolean ok = result != null && result.endsWith("|ok");
        synchronized (lock) {
          if (selectionId != selectionGeneration) {
            running = false;
            return;
          }
          // On failure the previous domain is kept, but lastSelectionAt still moves, so the 30 s
          // interval in schedule() counts from this check.
          if (ok) currentDomain = domain;
          running = false;
          lastSelectionAt = System.currentTimeMillis();
        }
        // A manual check that runs first is the first selection, so it ends the initial wait too.
        initialSelectionComplete.countDown();
        if (!ok) {
          notifyUnavailable();
          return;
        }
        Listener activeListener = listener;
        final long activeListenerVersion = listenerVersion;
        if (activeListener != null) {
          mainHandler.post(
            () -> {
              // Checked again on the main thread, because another selection or listener change may
              // have happened between posting and running.
              if (
                listener == activeListener &&
                listenerVersion == activeListenerVersion &&
                selectionGeneration == selectionId
              ) {
                activeListener.onApiDomainChanged(domain);
              }
            }
          );
        }
      }
    );
  }

  private void notifyUnavailable() {
    Listener activeListener = listener;
    final long activeListenerVersion = listenerVersion;
    if (activeListener != null) {
      mainHandler.post(
        () -> {
          if (listener == activeListener && listenerVersion == activeListenerVersion) {
            activeListener.onApiDomainUnavailable();
          }
        }
      );
    }
  }

  private String normalizeDomain(String rawDomain) {
    if (rawDomain == null) return null;
    String domain = rawDomain.trim().replaceAll("/+$", "");
    try {
      URI uri = new URI(domain);
      if (
        !"https".equalsIgnoreCase(uri.getScheme()) ||
        uri.getHost() == null ||
        uri.getRawQuery() != null ||
        uri.getRawFragment() != null
      ) return null;
      return domain;
    } catch (Exception error) { return null; }
  }

  /**
   * Runs an automatic selection on the executor and does nothing if one is already running.
   * Futures are read in list order and only a strictly lower latency replaces the best, so ties
   * keep the earlier domain. For example, results "350|a|ok", "120|b|ok" and "90|c|http-503"
   * select b.
   */
  private void select() {
    final long selectionId;
    synchronized (lock) {
      if (running) return;
      running = true;
      selectionId = ++selectionGeneration;
    }
    executor.execute(
      () -> {
        String selected = null;
        try {
          Proxy proxy = networkManager.getExplicitProxy();
          String[] domains = readApiDomains(proxy);
          ArrayList<Future<String>> results = new ArrayList<>();
          for (String domain : domains) {
            results.add(executor.submit(() -> probe(domain, proxy)));
          }
          long bestLatency = Long.MAX_VALUE;
          for (Future<String> future : results) {
            try {
              // Waits with no timeout of its own; each probe's connect and read timeouts limit how
              // long it takes.
              String result = future.get();
              if (result == null) continue;
              String[] parts = result.split("\\|", 3);
              // A probe that failed or returned a non-2xx status is skipped even if it was
              // fastest.
              if (parts.length < 3 || !"ok".equals(parts[2])) continue;
              long latency = Long.parseLong(parts[0]);
              if (latency < bestLatency) {
                bestLatency = latency;
                selected = parts[1];
              }
            } catch (Exception error) { /* ignore individual domain failures */ }
          }
        } catch (Exception error) {
          Log.w(TAG, "API domain selection failed", error);
        } finally {
          synchronized (lock) {
            // Unlike a manual check, this writes null when nothing answered, so a null
            // currentDomain afterwards means no working domain was found.
            if (selectionId == selectionGeneration) currentDomain = selected;
            running = false;
            lastSelectionAt = System.currentTimeMillis();
          }
          // Released on failure too, so awaitInitialSelection does not wait for its full timeout.
          initialSelectionComplete.countDown();
        }
        String result = selected;
        synchronized (lock) {
          // A newer selection or manual check that started meanwhile suppresses this one's
          // notification.
          if (selectionId != selectionGeneration) return;
        }
        Listener activeListener = listener;
        final long activeListenerVersion = listenerVersion;
        if (activeListener != null) {
          if (result == null) {
            mainHandler.post(
              () -> {
                if (
                  listener == activeListener &&
                  listenerVersion == activeListenerVersion &&
                  selectionGeneration == selectionId
                ) {
                  activeListener.onApiDomainUnavailable();
                }
              }
            );
          } else mainHandler.post(
            () -> {
              if (
                listener == activeListener &&
                listenerVersion == activeListenerVersion &&
                selectionGeneration == selectionId
              ) {
                activeListener.onApiDomainChanged(result);
              }
            }
          );
        }
      }
    );
  }

  // Returns "latencyMs|domain|status", where status is "ok", "http-<code>" or "error".
  private String probe(String domain, Proxy proxy) {
    // Latency is wall time including connecting and failure, so error entries also carry a
    // latency, which select() ignores.
    long started = System.nanoTime();
    HttpURLConnection connection = null;
    String status = "error";
    try {
      URI uri = new URI(domain);
      // A URI without a host skips the request and is reported as "error".
      if (uri.getHost() != null) {
        URL url = new URL(domain + "/rst/app/home");
        connection = (HttpURLConnection) url.openConnection(proxy);
        connection.setConnectTimeout(1800);
        connection.setReadTimeout(1800);
        connection.setRequestMethod("GET");
        int code = connection.getResponseCode();
        // A 503 response, for example, gives "http-503", which is not treated as success.
        status = code >= 200 && code < 300 ? "ok" : "http-" + code;
      }
    } catch (Exception error) {
      status = "error";
    } finally {
      if (connection != null) connection.disconnect();
    }
    // Nanoseconds divided by 1,000,000 give whole milliseconds.
    long elapsed = (System.nanoTime() - started) / 1000000;
    return elapsed + "|" + domain + "|" + status;
  }

  /**
   * Tries the remote list first, when the config names one, it answers 2xx and it parses to at
   * least one domain; otherwise it uses the bundled list, and returns an empty array if that fails
   * too.
   */
  private String[] readApiDomains(Proxy proxy) {
    HttpURLConnection connection = null;
    try {
      JSONObject config = readConfig();
      String remote = config.optString("remoteApiDomainsUrl", "").trim();
      if (!remote.isEmpty()) {
        connection = (HttpURLConnection) new URL(remote).openConnection(proxy);
        connection.setConnectTimeout(1800);
        connection.setReadTimeout(2500);
        connection.setUseCaches(false);
        if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
          InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          int size;
          while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
          input.close();
          String[] parsed = parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
          // An empty remote list falls through to the bundled list instead of being returned.
          if (parsed.length > 0) return parsed;
        }
      }
    } catch (Exception error) {
      Log.w(TAG, "Remote API domain config unavailable", error);
    } finally {
      // Also closes the stream and socket when the read fails part way.
      if (connection != null) connection.disconnect();
    }
    try {
      InputStream input = context.getAssets().open("public/api-domains.json");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int size;
      while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
      input.close();
      return parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception error) {
      Log.w(TAG, "Local API domain config unavailable", error);
      return new String[0];
    }
  }

  /**
   * Throws on a missing asset or invalid JSON; readApiDomains catches this and falls back to the
   * bundled domain list.
   */
  private JSONObject readConfig() throws Exception {
    InputStream input = context.getAssets().open("public/network-config.json");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[2048];
    int size;
    while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
    input.close();
    return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
  }

  private String[] parse(String text) {
    try {
      String trimmed = text == null ? "" : text.trim();
      JSONArray array;
      if (trimmed.startsWith("[")) array = new JSONArray(trimmed);
      else {
        JSONObject object = new JSONObject(trimmed);
        Object value = object.opt("domains");
        // "data" is read only when "domains" is absent; a "domains" value that is not an array
        // gives an empty result.
        if (value == null) value = object.opt("data");
        if (!(value instanceof JSONArray)) return new String[0];
        array = (JSONArray) value;
      }
      ArrayList<String> domains = new ArrayList<>();
      for (int index = 0; index < array.length(); index += 1) {
        Object item = array.opt(index);
        String domain = item instanceof JSONObject ? ((JSONObject) item).optString("domain", "") : String.valueOf(item);
        domain = domain.trim().replaceAll("/+$", "");
        if (domain.startsWith("https://")) domains.add(domain);
      }
      return domains.toArray(new String[0]);
    } catch (Exception error) {
      Log.w(TAG, "Invalid API domain config", error);
      return new String[0];
    }
  }

  /**
   * Cancels all main-thread posts, interrupts executor threads and drops the listener so no
   * further callbacks run.
   */
  public void stop() {
    mainHandler.removeCallbacksAndMessages(null);
    executor.shutdownNow();
    listener = null;
  }

  /**
   * Null before the first selection finishes and after an automatic selection in which no domain
   * answered 2xx.
   */
  public String getCurrentDomain() {
    return currentDomain;
  }
}
