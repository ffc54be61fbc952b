/*
 * Tests the application's NetworkCompatibilityManager. When the active network reports a VPN
 * transport, it probes local ports for a SOCKS or HTTP proxy, verifies the answer, and installs a
 * default ProxySelector that routes everything but localhost through it. Without a VPN it goes
 * direct and leaves the default selector alone. Each test first waits, through whenProxyReady, for
 * the selection the application started, and terminates the application afterwards. LocalProxy
 * opens the port the manager should find.
 */
package com.ixratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.ixratra.stubs.LocalProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkCompatibilityManagerTest {
  private final IxratraApplication application = AppHost.application();
  private final NetworkCompatibilityManager manager = application.getNetworkCompatibilityManager();
  private final ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
  /**
   * Captured when the test instance is created, before this test changes the process-wide default.
   */
  private final ProxySelector original = ProxySelector.getDefault();

  @Before
  public void awaitStartingSelection() throws InterruptedException {
    boolean[] ready = {false};
    manager.whenProxyReady(() -> ready[0] = true);
    // Waiting keeps the starting selection from racing the selection the test triggers itself.
    assertTrue(AppHost.runUntil(() -> ready[0]));
  }

  @After
  public void terminate() {
    // Ends the manager after each test so its network callback and work do not carry into the next
    // test.
    application.onTerminate();
  }

  private NetworkCapabilities vpnIsUp() {
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    // Marks the active network as a VPN, which is what makes the manager probe for a proxy.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    return capabilities;
  }

  private static Proxy local(Proxy.Type type, int port) {
    return new Proxy(type, new InetSocketAddress("127.0.0.1", port));
  }

  @Test
  public void socks5StandInIsVerifiedAndRoutesAllButLocalhost() throws Exception {
    vpnIsUp();
    try (LocalProxy proxy = LocalProxy.start(10808)) {
      assertEquals(local(Proxy.Type.SOCKS, 10808), manager.getExplicitProxy());
      manager.updateProxySelection();
      ProxySelector selector = ProxySelector.getDefault();
      // localhost goes direct, and any other host goes through the SOCKS proxy on 10808.
      assertEquals(Collections.singletonList(Proxy.NO_PROXY), selector.select(URI.create("https://localhost/app")));
      assertEquals(Collections.singletonList(local(Proxy.Type.SOCKS, 10808)), selector.select(URI.create("https://api.example/rst")));
    }
  }

  @Test
  public void httpPortAnsweringConnectGivesAnHttpProxy() throws Exception {
    vpnIsUp();
    try (LocalProxy proxy = LocalProxy.start(10809)) {
      assertEquals(local(Proxy.Type.HTTP, 10809), manager.getExplicitProxy());
    }
  }

  @Test
  public void closedAndWronglyAnsweringPortsAreSkipped() throws Exception {
    vpnIsUp();
    // Port 10809 accepts a connection and answers 407, which does not count as a usable proxy, so
    // probing moves on and finds SOCKS on 7891.
    try (ServerSocket refusing = new ServerSocket(10809); LocalProxy proxy = LocalProxy.start(7891)) {
      Thread answerer = new Thread(() -> {
        try (Socket client = refusing.accept(); OutputStream output = client.getOutputStream()) {
          output.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException closed) {
          // The test is over.
        }
      });
      answerer.start();
      assertEquals(local(Proxy.Type.SOCKS, 7891), manager.getExplicitProxy());
    }
  }

  @Test
  public void withoutVpnRequestsGoDirect() throws Exception {
    try (LocalProxy proxy = LocalProxy.start(10808)) {
      // A proxy is listening, but without a VPN the manager picks NO_PROXY, and the default
      // selector stays the same object.
      assertSame(Proxy.NO_PROXY, manager.getExplicitProxy());
      manager.updateProxySelection();
      assertSame(original, ProxySelector.getDefault());
    }
  }

  @Test
  public void vpnChangesReachTheListenerOnceAfterTheProxyIsChosen() throws Exception {
    int[] heard = {0};
    manager.setListener(() -> heard[0]++);
    NetworkCapabilities capabilities = vpnIsUp();
    try (LocalProxy proxy = LocalProxy.start(10808)) {
      ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
      // Three quick capability changes collapse into one listener call.
      for (int change = 0; change < 3; change++) {
        callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
      }
      // Nothing is heard within 1900 ms of looper time, and by the time the listener fires the new
      // selector is already installed.
      AppHost.idleAndWait(1900);
      assertEquals(0, heard[0]);
      assertTrue(AppHost.runUntil(() -> heard[0] > 0));
      assertEquals(Collections.singletonList(local(Proxy.Type.SOCKS, 10808)),
        ProxySelector.getDefault().select(URI.create("https://api.example/")));
      // No second call comes in the next 3000 ms.
      AppHost.idleAndWait(3000);
      assertEquals(1, heard[0]);
    }
  }
}
