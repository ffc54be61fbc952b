/*
 * Plain unit tests of LaunchReadiness with no Robolectric runner. A reveal needs the video's end,
 * a page-ready signal for the current attempt and document, and a frame reported after that
 * page-ready. The timeout is measured from the first video end and restarts on retry.
 */
package com.ixratra.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchReadinessTest {
  private final LaunchReadiness readiness = new LaunchReadiness();

  @Test
  public void revealNeedsTheVideoEndAndAFrameAfterThePageIsReady() {
    // A frame reported before the page is ready does not count, so another one is needed later.
    readiness.visualReady(0);
    readiness.pageReady(0, "");
    assertFalse(readiness.canReveal());
    readiness.videoEnded(0);
    assertFalse(readiness.canReveal());
    readiness.visualReady(0);
    assertTrue(readiness.canReveal());
  }

  @Test
  public void signalsOfAnEarlierAttemptOrAnotherDocumentAreIgnored() {
    readiness.videoEnded(0);
    String firstDocument = readiness.documentId();
    // After retry, attempt 0 and the earlier document id are stale, and only attempt 1 with the
    // new documentId counts.
    readiness.retry(0);
    readiness.pageReady(0, firstDocument);
    readiness.pageReady(1, "another-document");
    readiness.visualReady(1);
    assertFalse(readiness.canReveal());
    readiness.pageReady(1, readiness.documentId());
    readiness.visualReady(0);
    assertFalse(readiness.canReveal());
    readiness.visualReady(1);
    assertTrue(readiness.canReveal());
  }

  @Test
  public void timeoutCountsFromTheFirstVideoEndAndRestartsOnRetry() {
    assertFalse(readiness.timedOut(60000, 20000));
    readiness.videoEnded(1000);
    // A later video end does not move the start: 1000 + 20000 = 21000 is the first timed-out
    // instant, and 20999 is not.
    readiness.videoEnded(15000);
    assertFalse(readiness.timedOut(20999, 20000));
    assertTrue(readiness.timedOut(21000, 20000));
    // A retry at 21000 restarts the count, so 41000 becomes the first timed-out instant.
    readiness.retry(21000);
    assertFalse(readiness.timedOut(40999, 20000));
    assertTrue(readiness.timedOut(41000, 20000));
  }
}
