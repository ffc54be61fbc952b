/*
 * Draws a self-redrawing launch spinner made of a rotating gradient ring, a pulsing glow and a
 * slightly scaling logo, laid out in a 50-unit box centred in the view and scaled to its smaller
 * side. Each frame works out its pose from the uptime elapsed since construction, so no per-frame
 * state is kept. onDraw asks for the next frame only while animating and shown, and
 * onVisibilityChanged starts the loop again when the view becomes visible.
 */
package com.ixratra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

final class LaunchLoadingView extends View {
  private final Paint orbitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * In the 50-unit box the logo spans 28 units centred on the origin.
   */
  private final RectF logoBounds = new RectF(-14f, -14f, 14f, 14f);
  private final PathInterpolator easing =
    new PathInterpolator(0.42f, 0f, 0.58f, 1f);

  private final long animationStartedAt = SystemClock.uptimeMillis();
  /**
   * Null if decoding fails, in which case onDraw skips the logo and still draws the ring and glow.
   */
  private final Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.launch_loading_logo);
  private boolean animating = true;

  LaunchLoadingView(Context context) {
    super(context);

    orbitPaint.setStyle(Paint.Style.STROKE);
    orbitPaint.setStrokeWidth(1.5f);
    orbitPaint.setShader(
      new SweepGradient(
        0,
        0,
        new int[]{
          Color.TRANSPARENT,
          Color.TRANSPARENT,
          Color.argb(31, 95, 169, 45),
          0xFF5FA92D,
          0xFFDFF6B4
        },
        new float[]{0f, 0.72f, 0.84f, 0.96f, 1f}
      )
    );

    glowPaint.setShader(
      new RadialGradient(
        0,
        0,
        16f,
        new int[]{Color.argb(51, 95, 169, 45), Color.TRANSPARENT, Color.TRANSPARENT},
        new float[]{0f, 0.7f, 1f},
        Shader.TileMode.CLAMP
      )
    );
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void setAnimating(boolean nextAnimating) {
    if (animating == nextAnimating) return;
    animating = nextAnimating;
    invalidate();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility == VISIBLE) invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    long elapsed = SystemClock.uptimeMillis() - animationStartedAt;
    // breath rises from 0 to 1 and back over 1800 ms with ease-in-out; at 450 ms, pulseTime 0.25
    // feeds 0.5 into the easing, giving about 0.5, and it peaks at 900 ms.
    float pulseTime = (elapsed % 1800L) / 1800f;
    float triangle = pulseTime <= 0.5f ? pulseTime : 1f - pulseTime;
    float breath = easing.getInterpolation(triangle * 2f);

    canvas.save();
    canvas.translate(getWidth() / 2f, getHeight() / 2f);
    // A 200×100 view gives scale 2; the ring radius of 24.25 plus half the 1.5 stroke reaches
    // exactly 25 units, the edge of the box.
    float scale = Math.min(getWidth(), getHeight()) / 50f;
    canvas.scale(scale, scale);

    canvas.save();
    // One full turn every 950 ms, with -60° setting where the bright tail starts.
    float orbitProgress = (elapsed % 950L) / 950f;
    canvas.rotate(-60f + orbitProgress * 360f);
    canvas.drawCircle(0f, 0f, 24.25f, orbitPaint);
    canvas.restore();

    canvas.save();
    // The glow scales between 0.92 and 1.04 and its alpha runs from 71 to 179 as breath goes from
    // 0 to 1.
    canvas.scale(0.92f + breath * 0.12f, 0.92f + breath * 0.12f);
    glowPaint.setAlpha(Math.round((0.28f + breath * 0.42f) * 255f));
    canvas.drawCircle(0f, 0f, 16f, glowPaint);
    canvas.restore();

    canvas.scale(1f + breath * 0.045f, 1f + breath * 0.045f);
    if (logo != null) canvas.drawBitmap(logo, null, logoBounds, logoPaint);
    canvas.restore();

    // Stops requesting frames when hidden or not animating; onVisibilityChanged restarts the loop
    // later.
    if (animating && getWindowVisibility() == VISIBLE && isShown()) postInvalidateOnAnimation();
  }
}
