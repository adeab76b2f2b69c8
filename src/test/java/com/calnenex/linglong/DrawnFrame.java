/*
 * Stand-in for the WebView renderer's frame signal, which Robolectric's WebView never answers: a
 * visual state callback completes once the main looper runs, as when the frame has been drawn.
 */
package com.calnenex.linglong;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class DrawnFrame extends ShadowWebView {
  @Implementation
  protected void postVisualStateCallback(long request, WebView.VisualStateCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(request));
  }
}
