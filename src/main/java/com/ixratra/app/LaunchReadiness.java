/*
 * Holds back revealing the page until the launch video has ended and the current load attempt has
 * reported page-ready and then visual-ready; retry starts a new attempt with a fresh document id
 * so late reports from older attempts are ignored.
 */
package com.ixratra.app;

import java.util.UUID;

final class LaunchReadiness {
  private int attempt;
  private boolean videoEnded;
  private boolean pageReady;
  private boolean visualReady;
  private long waitingSince;
  private String documentId = "";

  int attempt() { return attempt; }
  String documentId() { return documentId; }

  void videoEnded(long now) {
    if (!videoEnded) waitingSince = now;
    videoEnded = true;
  }

  void pageReady(int expectedAttempt, String expectedDocumentId) {
    if (expectedAttempt != attempt || !documentId.equals(expectedDocumentId)) return;
    pageReady = true;
  }

  void visualReady(int expectedAttempt) {
    // Visual readiness counts only after page readiness for the same attempt.
    if (expectedAttempt != attempt || !pageReady) return;
    visualReady = true;
  }

  boolean canReveal() {
    return videoEnded && pageReady && visualReady;
  }

  boolean timedOut(long now, long timeoutMillis) {
    // Measured from when the video ended or from the last retry, whichever came later.
    return videoEnded && !canReveal() && now - waitingSince >= timeoutMillis;
  }

  void retry(long now) {
    attempt += 1;
    documentId = UUID.randomUUID().toString();
    pageReady = false;
    visualReady = false;
    waitingSince = now;
  }
}
