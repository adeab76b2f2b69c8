/*
 * Stand-in for the WebView renderer, which Robolectric's WebView leaves out: a page load finishes
 * and a visual state callback completes once the main looper runs, as when the page has loaded and
 * its frame has been drawn, and every
 * script handed to the page is kept in order with its callback, for the page's side to answer. The
 * page prints as one document under the given name, and a file chooser's result gives the picked
 * item's URI, as the WebView's own parser does.
 */
package com.calnenex.linglong;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Renderer extends ShadowWebView {
  static final List<Map.Entry<String, ValueCallback<String>>> scripts = new ArrayList<>();

  @Override
  @Implementation
  protected void loadUrl(String url) {
    super.loadUrl(url);
    new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished((WebView) realView, url));
  }

  @Implementation
  protected void postVisualStateCallback(long request, WebView.VisualStateCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(request));
  }

  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
    return new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
          LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor file, CancellationSignal cancel,
          WriteResultCallback callback) {
        callback.onWriteFinished(pages);
      }
    };
  }

  @Override
  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(Map.entry(script, callback == null ? value -> {} : callback));
  }

  @Implements(WebChromeClient.FileChooserParams.class)
  public static class Chooser {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
      return result != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] { data.getData() };
    }
  }
}
