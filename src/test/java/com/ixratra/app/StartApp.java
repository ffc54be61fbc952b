package com.ixratra.app;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the API server stand-in comes up in its own process, then Robolectric starts the app as
 * Android does (the Application from the manifest, then the launcher activity) and runs its main
 * looper until the WebView navigates to the app page; prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private static Process apiServer;

  /** Runs the stand-in as its own process, as the real server would be, and waits for its port. */
  @BeforeClass
  public static void startApiServer() throws Exception {
    apiServer = new ProcessBuilder("java", "stubs/com/ixratra/stubs/ApiServer.java", "8443", "8444:800")
      .inheritIO().start();
    for (int attempt = 0; attempt < 100; attempt++) {
      try (Socket socket = new Socket("localhost", 8443)) {
        return;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopApiServer() {
    apiServer.destroy();
  }

  @Test
  public void start() throws Exception {
    MainActivity activity = AppHost.launch().get();
    WebView webView = activity.getBridge().getWebView();
    AppHost.runUntil(() -> String.valueOf(webView.getUrl()).startsWith("https://localhost"));
    ViewGroup content = activity.findViewById(android.R.id.content);
    System.out.println("API domain: " + AppHost.application().getApiDomainManager().getCurrentDomain());
    System.out.println("WebView URL: " + webView.getUrl());
    System.out.println("Launch overlay up: " + (content.getChildCount() > 1));
    System.out.println("Loading panel up: " + (AppHost.findText(content, "加载中") != null));
  }
}
