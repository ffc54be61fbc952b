/*
 * Drives the application's own ApiDomainManager through its public calls and records each listener
 * report, in order, in a list the tests read. The setup waits for the selection the application
 * started at launch to finish before it attaches the listener, so only reports caused by a test's
 * own retryNow or schedule calls land in the list. reselect starts a selection and runs the main
 * looper until the first report arrives. Each test runs ApiServer inside try-with-resources so it
 * closes when the test ends, and the last test calls the declared parse method through reflection.
 */
package com.ixratra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixratra.stubs.ApiServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiDomainManagerTest {
  /**
   * The instance the app itself uses, not a new one, so the listener set below replaces whatever
   * the app attached.
   */
  private final ApiDomainManager manager = AppHost.application().getApiDomainManager();
  private final List<String> heard = new ArrayList<>();

  @Before
  public void listen() throws InterruptedException {
    // The Application started a selection before any stand-in was up; it finds nothing, and its
    // result goes to no listener once it has finished.
    assertTrue(manager.awaitInitialSelection(15000));
    // A short real-time pause after the wait and before the listener exists, so nothing from that
    // first selection reaches heard.
    Thread.sleep(200);
    manager.setListener(new ApiDomainManager.Listener() {
      @Override
      public void onApiDomainChanged(String domain) {
        heard.add(domain);
      }

      @Override
      public void onApiDomainUnavailable() {
        heard.add("unavailable");
      }
    });
  }

  /**
   * Returns only the first report and leaves later ones in heard. runUntil gives up after 15 s,
   * and the assertion then fails.
   */
  private String reselect() throws InterruptedException {
    manager.retryNow();
    assertTrue(AppHost.runUntil(() -> !heard.isEmpty()));
    return heard.get(0);
  }

  @Test
  public void fastestDomainOfTheRemoteListWins() throws Exception {
    try (ApiServer server = ApiServer.start("8445:800", "8443")) {
      // With both specs up, the selection lands on 8443, and getCurrentDomain agrees with what the
      // listener heard.
      assertEquals("https://localhost:8443", reselect());
      assertEquals("https://localhost:8443", manager.getCurrentDomain());
    }
  }

  @Test
  public void bundledListServesWhenTheRemoteListIsDown() throws Exception {
    try (ApiServer server = ApiServer.start("8444")) {
      assertEquals("https://localhost:8444", reselect());
    }
  }

  @Test
  public void noDomainAnswering2xxIsUnavailable() throws Exception {
    try (ApiServer server = ApiServer.start("8443:0:503")) {
      assertEquals("unavailable", reselect());
    }
  }

  @Test
  public void manualDomainIsCheckedSavedAndProbedAlone() throws Exception {
    try (ApiServer server = ApiServer.start("8443", "8444:300")) {
      manager.retryNow("https://localhost:8444/");
      assertTrue(AppHost.runUntil(() -> !heard.isEmpty()));
      assertEquals("https://localhost:8444", heard.get(0));
      assertEquals("https://localhost:8444", manager.getSavedManualDomain());
      // Each input is rejected: plain http, a query, a fragment and the empty string. Each
      // rejection reports "unavailable" and leaves the saved manual domain as it was.
      for (String bad : new String[] {"http://localhost:8443", "https://localhost:8443/?a=1", "https://localhost:8443#top", ""}) {
        heard.clear();
        manager.retryNow(bad);
        assertTrue(AppHost.runUntil(() -> !heard.isEmpty()));
        assertEquals("unavailable", heard.get(0));
      }
      assertEquals("https://localhost:8444", manager.getSavedManualDomain());

      // A manual domain checked before any automatic selection ends the wait for the first one.
      ApiDomainManager fresh = new ApiDomainManager(AppHost.application(), AppHost.application().getNetworkCompatibilityManager());
      fresh.retryNow("https://localhost:8444");
      assertTrue(fresh.awaitInitialSelection(5000));
      assertEquals("https://localhost:8444", fresh.getCurrentDomain());
      fresh.stop();
    }
  }

  @Test
  public void scheduleIsDebouncedAndThrottledWhileADomainWorks() throws Exception {
    try (ApiServer server = ApiServer.start("8443")) {
      manager.schedule();
      manager.schedule();
      // Two schedule calls in a row give a single run, and no result comes within 1900 ms of
      // looper time.
      AppHost.idleAndWait(1900);
      assertTrue(heard.isEmpty());
      assertTrue(AppHost.runUntil(() -> !heard.isEmpty()));
      // A third schedule while 8443 works adds no report within the next 3000 ms, so heard keeps
      // exactly one entry.
      manager.schedule();
      AppHost.idleAndWait(3000);
      assertEquals(Collections.singletonList("https://localhost:8443"), heard);
    }
  }

  @Test
  public void parseTakesEveryListFormAndHttpsOnly() throws Exception {
    Method parse = ApiDomainManager.class.getDeclaredMethod("parse", String.class);
    parse.setAccessible(true);
    String[] expected = {"https://a.example", "https://b.example"};
    assertArrayEquals(expected, (String[]) parse.invoke(manager, "[\"https://a.example/\", \"http://x.example\", \"https://b.example//\"]"));
    assertArrayEquals(expected, (String[]) parse.invoke(manager, "{\"domains\": [\"https://a.example\", {\"domain\": \"https://b.example\"}]}"));
    // Surrounding spaces are trimmed, and the number 7 is skipped.
    assertArrayEquals(expected, (String[]) parse.invoke(manager, "{\"data\": [{\"domain\": \" https://a.example \"}, \"https://b.example\", 7]}"));
    // A non-array "domains" value and truncated JSON both give an empty array rather than an
    // exception.
    assertArrayEquals(new String[0], (String[]) parse.invoke(manager, "{\"domains\": \"https://a.example\"}"));
    assertArrayEquals(new String[0], (String[]) parse.invoke(manager, "[\"https://a.example\""));
  }
}
