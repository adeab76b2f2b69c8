/*
 * Hosts a web app in a full-screen WebView and links it to device features through a prompt-based
 * message channel. After each page load from the expected origin, onPageFinished injects a bridge
 * object whose postMessage calls window.prompt, and onJsPrompt passes those JSON messages to
 * handle, which dispatches sharing, printing, QR scanning, voice recording, theme, camera capture
 * and settings actions. Native results go back to the page as DOM events through
 * evaluateJavascript. Camera photos are tracked in a private preferences file keyed by a
 * page-supplied token, so a photo taken while the page was lost can later be fetched through an
 * intercepted request. Numeric request codes link each permission prompt or launched activity to
 * its branch in onRequestPermissionsResult or onActivityResult.
 */
package com.calnenex.linglong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

public class Main extends Activity {

  /**
   * Compared with the exact string scheme + "://" + authority, so it holds no trailing slash or
   * path.
   */
  final String origin = "https://app.example";

  // Survives process death so a page can recover a photo taken while it was gone.
  SharedPreferences captures() {
    // Holds at most one capture record under the keys token, state ("waiting", "ready" or
    // "cancelled") and file; clearing the file removes all three together.
    return getSharedPreferences("pending-camera", MODE_PRIVATE);
  }

  /**
   * Callback of the page's open file chooser; finishPicker nulls it before answering, so each
   * chooser is answered once.
   */
  ValueCallback<Uri[]> picker;

  /**
   * The one WebView permission request awaiting Android permission results; onPermissionRequest
   * denies any other request while this is set.
   */
  PermissionRequest pending;

  /**
   * Non-null from beginVoice until the completion callback runs on the UI thread, which blocks a
   * second recording in the meantime.
   */
  Voice voice;

  /**
   * Tag of the recording whose results may still reach the page; clearing it makes the callbacks
   * in beginVoice drop their output.
   */
  String voiceToken;

  /**
   * Token of the camera capture started from the file chooser; saved with the instance state so
   * onActivityResult can still match the stored record after recreation.
   */
  String captureToken;

  /**
   * One-shot token set by the prepareCapture action and moved into captureToken by the next camera
   * chooser.
   */
  String nextCaptureToken;

  /**
   * Output URI handed to the camera app; also saved with the instance state.
   */
  Uri capture;

  WebView web;

  FrameLayout root;

  /**
   * Tells the page that a stored capture changed state, so it can ask for captureStatus again.
   */
  void notifyCapture() {
    if (web.getUrl() != null && trusted(Uri.parse(web.getUrl()))) {
      web.evaluateJavascript(
        "window.dispatchEvent(new Event('linglong-camera-ready'))",
        null
      );
    }
  }

  /**
   * Does nothing unless the token equals the stored one. The file is deleted only when the stored
   * name looks like photo-<digits>.jpg, but the record is cleared either way.
   */
  void discardCapture(String token) {
    if (token == null || !token.equals(captures().getString("token", null))) {
      return;
    }
    String file = captures().getString("file", "");
    if (file.matches("photo-[0-9]+[.]jpg")) {
      new File(new File(getCacheDir(), "captures"), file).delete();
    }
    captures().edit().clear().apply();
  }

  @Override
  protected void onSaveInstanceState(Bundle saved) {
    super.onSaveInstanceState(saved);
    saved.putString("captureToken", captureToken);
    if (capture != null) {
      saved.putParcelable("cameraUri", capture);
    }
  }

  @Override
  public void onBackPressed() {
    // The callback receives the expression's JSON result, so only a page handler returning a
    // truthy value yields "true" and keeps the press. Any other result falls back to the default
    // back action, unless the activity is already finishing by the time the callback runs.
    if (web.getUrl() != null && trusted(Uri.parse(web.getUrl()))) {
      // Let the page consume the back press first.
      web.evaluateJavascript(
        "Boolean(window.linglongBack && window.linglongBack())",
        returned -> {
          if (!"true".equals(returned) && !isFinishing()) {
            super.onBackPressed();
          }
        }
      );
      return;
    }
    super.onBackPressed();
  }

  boolean trusted(Uri url) {
    return origin.equals(
      url.getScheme() + "://" + url.getEncodedAuthority()
    );
  }

  @Override
  protected void attachBaseContext(Context base) {
    SharedPreferences preferences = base.getSharedPreferences(
      "appearance",
      MODE_PRIVATE
    );
    String theme = preferences.getString("theme", null);
    if (theme != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      Configuration configuration = new Configuration();
      configuration.uiMode = "dark".equals(theme)
        ? Configuration.UI_MODE_NIGHT_YES
        : Configuration.UI_MODE_NIGHT_NO;
      base = base.createConfigurationContext(configuration);
    }
    super.attachBaseContext(base);
  }

  /**
   * Clears both light-bar flags and sets them again only for the light surface, so bar icons turn
   * dark on a light background and light on a dark one.
   */
  private void applySurface(boolean darkPreference) {
    int color = getColor(
      darkPreference ? R.color.surface_dark : R.color.surface_light
    );
    root.setBackgroundColor(color);
    web.setBackgroundColor(color);
    View decor = getWindow().getDecorView();
    int flags = decor.getSystemUiVisibility();
    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    if (!darkPreference) {
      flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }
    decor.setSystemUiVisibility(flags);
  }

  private void rememberTheme(String preference) {
    // Only "light" and "dark" are accepted; other values from the page are ignored.
    if (!preference.equals("light") && !preference.equals("dark")) {
      return;
    }
    applySurface(preference.equals("dark"));
    SharedPreferences preferences = getSharedPreferences(
      "appearance",
      MODE_PRIVATE
    );
    // The surface is repainted on every call, but the preference write and the application night
    // mode change happen only when the value differs from the stored one.
    if (preference.equals(preferences.getString("theme", null))) {
      return;
    }
    preferences.edit().putString("theme", preference).apply();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getSystemService(UiModeManager.class).setApplicationNightMode(
        preference.equals("dark")
          ? UiModeManager.MODE_NIGHT_YES
          : UiModeManager.MODE_NIGHT_NO
      );
    }
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Restores the capture state saved by onSaveInstanceState.
    if (saved != null) {
      captureToken = saved.getString("captureToken");
      capture = saved.getParcelable("cameraUri");
    }
    root = new FrameLayout(this);
    web = new WebView(this);
    // API 28 and later: lets content extend into short-edge display cutouts; the insets listener
    // below pads it back.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams layout = getWindow().getAttributes();
      layout.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(layout);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    // Lays content out behind the status and navigation bars; the inset padding keeps the WebView
    // clear of them.
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    );
    // Pads root by the bar, cutout and (API 30+) keyboard insets, so the page shrinks above the
    // keyboard. Consuming the insets keeps the WebView from applying them a second time.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(
          WindowInsets.Type.systemBars() |
          WindowInsets.Type.displayCutout() |
          WindowInsets.Type.ime()
        );
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      }
      view.setPadding(
        insets.getSystemWindowInsetLeft(),
        insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(),
        insets.getSystemWindowInsetBottom()
      );
      return insets.consumeSystemWindowInsets();
    });
    boolean systemDark =
      (getResources().getConfiguration().uiMode &
        Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES;
    // With no stored theme, the system night mode decides the first surface color.
    String theme = getSharedPreferences("appearance", MODE_PRIVATE)
      .getString("theme", systemDark ? "dark" : "light");
    applySurface("dark".equals(theme));
    root.addView(web);

    // Launch cover shown until the page has drawn its first frame.
    ImageView cover = new ImageView(this);
    cover.setBackgroundColor(getColor(R.color.launch_backdrop));
    cover.setImageResource(R.drawable.launch_art);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Tall screens crop and wide ones fit. For 1080x2400, 1080*16=17280 ≤ 2400*9=21600, so
    // CENTER_CROP; for 1600x2560, 25600 > 23040, so FIT_CENTER. Long arithmetic avoids int
    // overflow.
    cover.setScaleType(
      metrics.widthPixels * 16L <= metrics.heightPixels * 9L
        ? ImageView.ScaleType.CENTER_CROP
        : ImageView.ScaleType.FIT_CENTER
    );
    // Added after the WebView, so it draws on top until onPageFinished or onReceivedError removes
    // it.
    root.addView(cover);
    setContentView(root);

    // The suffix lets the page detect that it runs inside this app.
    web.getSettings().setUserAgentString(
      web.getSettings().getUserAgentString() +
      " GammaLinglongAndroid/1"
    );
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);

    web.setWebViewClient(new WebViewClient() {
      // Returning true tells WebView the app handled the lost renderer; the dead view must then be
      // removed and destroyed and never reused. A crash shows a dialog before recreating, while a
      // renderer killed by the system triggers an immediate recreate.
      @Override
      public boolean onRenderProcessGone(
        WebView view,
        RenderProcessGoneDetail detail
      ) {
        stopVoice(true);
        root.removeView(view);
        view.destroy();
        if (!isFinishing() && !isDestroyed()) {
          if (detail.didCrash()) {
            new AlertDialog.Builder(Main.this)
              .setMessage("学习页面已中断，可以重新打开并继续。")
              .setCancelable(false)
              .setPositiveButton("重新加载学习页", (dialog, button) ->
                recreate()
              )
              .show();
          } else {
            recreate();
          }
        }
        return true;
      }

      // Serves the recovered camera photo to the page under /_native/capture/<token>.
      @Override
      public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request
      ) {
        // Every trusted /_native/capture/ path is answered here and never reaches the network;
        // only a GET for the stored token in state "ready" whose file opens gets 200. For example,
        // with state "waiting" the same path gets 404. no-store keeps the page from caching an old
        // photo.
        Uri fetched = request.getUrl();
        if (
          !trusted(fetched) ||
          !fetched.getPath().startsWith("/_native/capture/")
        ) {
          return null;
        }
        String token = captures().getString("token", null);
        FileInputStream image = null;
        if (
          "GET".equals(request.getMethod()) &&
          token != null &&
          fetched.getPath().equals("/_native/capture/" + token) &&
          "ready".equals(captures().getString("state", ""))
        ) {
          String name = captures().getString("file", "");
          try {
            image = new FileInputStream(
              new File(new File(getCacheDir(), "captures"), name)
            );
          } catch (IOException ignored) {
          }
        }
        return new WebResourceResponse(
          "image/jpeg",
          null,
          image == null ? 404 : 200,
          image == null ? "Missing" : "OK",
          Collections.singletonMap("Cache-Control", "no-store"),
          image
        );
      }

      @Override
      public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error
      ) {
        // Only main-frame failures show the dialog; the cover is removed first so the dialog is
        // visible. The reload button loads the start URL again.
        if (
          request.isForMainFrame() && !isFinishing() && !isDestroyed()
        ) {
          root.removeView(cover);
          new AlertDialog.Builder(Main.this)
            .setTitle("学习页加载失败")
            .setMessage("请检查网络连接后重试。")
            .setCancelable(false)
            .setPositiveButton("重新加载学习页", (dialog, button) ->
              view.loadUrl("https://app.example/app?v=8")
            )
            .show();
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
      ) {
        // Returning true cancels navigation, so the view never leaves the origin and off-origin
        // links are not opened anywhere else.
        return !trusted(request.getUrl());
      }

      @Override
      public void onPageFinished(WebView view, String page) {
        // The bridge, styles and theme sync are injected only into pages from the expected origin.
        if (!trusted(Uri.parse(page))) {
          return;
        }
        // The stored theme is quoted as a JS string literal. An empty value makes saved falsy, so
        // the page keeps its own theme. Otherwise a different data-theme is switched by clicking
        // the page's theme control, and the observer then posts the current theme back, which
        // reaches rememberTheme.
        String theme = getSharedPreferences("appearance", MODE_PRIVATE)
          .getString("theme", "");
        // Installs the native bridge, Android styles and theme sync in the page.
        view.evaluateJavascript(
          "(()=>{window.LinglongNative={captureRecovery:true,voiceTokens:true," +
          "appSettings:true," +
          "postMessage:s=>window.prompt('LinglongNative',s)};" +
          "const root=document.documentElement;" +
          "const css=document.createElement('style');" +
          "css.textContent='.android header{height:auto;padding-top:6px}" +
          ".android #drawer{padding-block:14px 9px}" +
          ".android footer{padding-bottom:12px}';document.head.append(css);" +
          "const saved=" +
          JSONObject.quote(theme) +
          ";if(saved){localStorage.setItem('theme',saved);" +
          "if(root.dataset.theme && root.dataset.theme!==saved)" +
          "document.getElementById('theme')?.click()}" +
          "const sync=()=>window.LinglongNative.postMessage(JSON.stringify(" +
          "{action:'theme',value:root.dataset.theme}));" +
          "new MutationObserver(sync).observe(root,{attributes:true," +
          "attributeFilter:['data-theme']});sync();" +
          "window.dispatchEvent(new Event('linglong-camera-ready'))})()",
          ignored ->
            view.postVisualStateCallback(
              0,
              new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long frame) {
                  // Runs once a frame with the injected state has been drawn, so the cover never
                  // uncovers a blank page.
                  root.removeView(cover);
                }
              }
            )
        );
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsConfirm(
        WebView view,
        String url,
        String message,
        JsResult result
      ) {
        // Returning true after cancel means no dialog is shown for off-origin pages or a closing
        // activity. On the dialog path each button and the cancel listener resolve the result.
        if (
          !trusted(Uri.parse(url)) || isFinishing() || isDestroyed()
        ) {
          result.cancel();
          return true;
        }
        new AlertDialog.Builder(Main.this)
          .setMessage(message)
          .setNegativeButton("取消", (dialog, button) ->
            result.cancel()
          )
          .setPositiveButton("确定", (dialog, button) ->
            result.confirm()
          )
          .setOnCancelListener(dialog -> result.cancel())
          .show();
        return true;
      }

      // The page talks to the app through window.prompt('LinglongNative', json).
      @Override
      public boolean onJsPrompt(
        WebView view,
        String url,
        String message,
        String defaultValue,
        JsPromptResult result
      ) {
        // Confirming with an empty string first lets the page's prompt call return at once, and
        // handle then runs on the UI thread. Other prompts return false, which leaves them to
        // WebView's default dialog.
        if (
          trusted(Uri.parse(url)) &&
          message.equals("LinglongNative")
        ) {
          result.confirm("");
          handle(defaultValue);
          return true;
        }
        return false;
      }

      @Override
      public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> callback,
        FileChooserParams params
      ) {
        // A chooser still open is answered with null before the new callback takes its place.
        if (picker != null) picker.onReceiveValue(null);
        picker = callback;
        // Image types with the capture flag go straight to the camera. The token prepared by the
        // page is taken here, and a null token means no recovery record is written. Request code
        // 15 resumes in onRequestPermissionsResult.
        if (
          params.isCaptureEnabled() &&
          Arrays.stream(params.getAcceptTypes()).anyMatch(type ->
            type.startsWith("image/")
          )
        ) {
          captureToken = nextCaptureToken;
          nextCaptureToken = null;
          if (
            checkSelfPermission(Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
          ) {
            requestPermissions(
              new String[] { Manifest.permission.CAMERA },
              15
            );
          } else {
            captureImage();
          }
          return true;
        }
        try {
          // Code 10 returns through onActivityResult; if no activity can handle the intent, the
          // chooser is answered with null at once.
          startActivityForResult(params.createIntent(), 10);
        } catch (ActivityNotFoundException error) {
          callback.onReceiveValue(null);
          picker = null;
        }
        return true;
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest request) {
        // Clears only if the cancelled request is the tracked one, so a newer request is left
        // alone.
        if (pending == request) {
          pending = null;
        }
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Resources with no mapped Android permission are skipped here and are never granted
        // later. If nothing needs asking, the request is settled at once; otherwise code 11
        // settles it after the system dialog.
        if (!trusted(request.getOrigin()) || pending != null) {
          request.deny();
          return;
        }
        ArrayList<String> needed = new ArrayList<>();
        for (String item : request.getResources()) {
          String permission = permission(item);
          if (
            permission != null &&
            checkSelfPermission(permission) !=
            PackageManager.PERMISSION_GRANTED
          ) {
            needed.add(permission);
          }
        }
        pending = request;
        if (needed.isEmpty()) {
          finishPermission();
        } else {
          requestPermissions(needed.toArray(new String[0]), 11);
        }
      }
    });
    web.loadUrl("https://app.example/app?v=8");
  }

  /**
   * Only audio and video capture map to Android permissions; every other resource gives null.
   */
  String permission(String resource) {
    if (
      resource.equals(
        PermissionRequest.RESOURCE_AUDIO_CAPTURE
      )
    ) {
      return Manifest.permission.RECORD_AUDIO;
    }
    if (
      resource.equals(
        PermissionRequest.RESOURCE_VIDEO_CAPTURE
      )
    ) {
      return Manifest.permission.CAMERA;
    }
    return null;
  }

  /**
   * Grants the subset whose permission is now held. Example: audio and video requested, only the
   * microphone allowed, so only the audio resource is granted. If nothing is held, the request is
   * denied. Either way the slot is freed.
   */
  void finishPermission() {
    if (pending == null) return;
    ArrayList<String> granted = new ArrayList<>();
    for (String item : pending.getResources()) {
      if (
        permission(item) != null &&
        checkSelfPermission(permission(item)) ==
          PackageManager.PERMISSION_GRANTED
      ) {
        granted.add(item);
      }
    }
    if (granted.isEmpty()) pending.deny();
    else pending.grant(granted.toArray(new String[0]));
    pending = null;
  }

  void finishPicker(Uri[] files) {
    // The field is cleared before the callback runs, so nothing the callback triggers can answer
    // it again.
    ValueCallback<Uri[]> callback = picker;
    picker = null;
    if (callback != null) {
      callback.onReceiveValue(files);
    }
  }

  void cameraDenied() {
    // Cancel, Settings and back each answer the chooser with null. The gallery choice keeps it
    // open for the code 10 result, and only a missing gallery app answers null.
    new AlertDialog.Builder(this)
      .setTitle("未获得相机权限")
      .setMessage(
        "可以从相册选择照片，也可以在系统设置中允许使用相机。"
      )
      .setPositiveButton("从相册选择", (dialog, button) -> {
        try {
          startActivityForResult(
            new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            10
          );
        } catch (ActivityNotFoundException error) {
          finishPicker(null);
        }
      })
      .setNegativeButton("取消", (dialog, button) -> finishPicker(null))
      .setNeutralButton("打开设置", (dialog, button) -> {
        finishPicker(null);
        startActivity(
          new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getPackageName(), null)
          )
        );
      })
      .setOnCancelListener(dialog -> finishPicker(null))
      .show();
  }

  @Override
  public void onRequestPermissionsResult(
    int code,
    String[] names,
    int[] values
  ) {
    super.onRequestPermissionsResult(code, names, values);
    // Code 15 is ignored once the chooser has already been answered. Code 14 (microphone) has no
    // branch, because beginVoice has already asked the page to press again.
    if (code == 15 && picker != null) {
      if (
        checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
      ) {
        captureImage();
      } else {
        cameraDenied();
      }
    }
    if (code == 11) finishPermission();
    if (
      code == 13 &&
      checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      openScan(true);
    }
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == 23) {
      // When the token matches the stored record and the chooser is gone after a reload, the state
      // becomes "ready" (or "cancelled") and the page is notified. If the chooser is still open,
      // it gets the URI directly and the record is dropped.
      Uri captured = result == Activity.RESULT_OK ? capture : null;
      if (captureToken != null && captureToken.equals(
        captures().getString("token", null)
      )) {
        // No chooser waiting: the page was reloaded, keep the photo for recovery.
        if (picker == null) {
          captures().edit()
            .putString("state", captured == null ? "cancelled" : "ready")
            .apply();
          notifyCapture();
        } else {
          captures().edit().clear().apply();
        }
      }
      finishPicker(captured == null ? null : new Uri[] { captured });
      // A failed or cancelled shot deletes its temp file, found by the URI's last segment, which
      // is the file name.
      if (result != Activity.RESULT_OK && capture != null) {
        new File(
          new File(getCacheDir(), "captures"),
          capture.getLastPathSegment()
        ).delete();
      }
      capture = null;
      captureToken = null;
    }
    // Scan results without RESULT_OK or data are dropped silently.
    if (
      (code == 21 || code == 22) &&
      result == Activity.RESULT_OK &&
      data != null
    ) {
      scanResult(code, data);
    }
    if (code == 10) {
      // parseResult gives null for a cancelled pick, which answers the chooser with no files.
      finishPicker(
        WebChromeClient.FileChooserParams.parseResult(result, data)
      );
    }
  }

  void captureImage() {
    try {
      File folder = new File(getCacheDir(), "captures");
      // A missing folder that cannot be created goes to the catch block, which answers the chooser
      // with null.
      if (!folder.isDirectory() && !folder.mkdir()) {
        throw new IOException();
      }
      File file = File.createTempFile("photo-", ".jpg", folder);
      // The URI's last segment is the temp file name, which onActivityResult later uses to delete
      // it.
      capture = new Uri.Builder()
        .scheme("content")
        .authority(getPackageName() + ".captures")
        .appendPath(file.getName())
        .build();
      Intent intent = new Intent(
        MediaStore.ACTION_IMAGE_CAPTURE
      ).putExtra(MediaStore.EXTRA_OUTPUT, capture);
      // Grants let the camera app write into the URI.
      intent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION |
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      );
      // Any earlier record and its file are discarded before the new token is stored as "waiting",
      // so only one capture is ever tracked.
      if (captureToken != null) {
        discardCapture(captures().getString("token", null));
        captures().edit()
          .putString("token", captureToken)
          .putString("state", "waiting")
          .putString("file", file.getName())
          .apply();
      }
      startActivityForResult(intent, 23);
    } catch (IOException | RuntimeException error) {
      if (picker != null) picker.onReceiveValue(null);
      picker = null;
      capture = null;
      // A camera that cannot start drops the token with its waiting record and file.
      discardCapture(captureToken);
      captureToken = null;
    }
  }

  void scanDialog() {
    new AlertDialog.Builder(this)
      .setItems(
        new String[] { "拍摄二维码", "选择二维码图片" },
        (dialog, choice) -> {
          // Camera choice without permission asks with code 13, which reopens the scan when
          // granted; a gallery pick needs no permission.
          if (
            choice == 0 &&
            checkSelfPermission(Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
          ) {
            requestPermissions(
              new String[] { Manifest.permission.CAMERA },
              13
            );
          } else openScan(choice == 0);
        }
      )
      .show();
  }

  void openScan(boolean camera) {
    // The camera intent has no output URI, so its result carries only a small bitmap in the "data"
    // extra, which scanResult reads for code 21.
    Intent request = camera
      ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
      : new Intent(
        Intent.ACTION_OPEN_DOCUMENT
      ).setType("image/*");
    int code = camera ? 21 : 22;
    try {
      startActivityForResult(request, code);
    } catch (ActivityNotFoundException error) {
      notifyScanError();
    }
  }

  void notifyScanError() {
    Toast.makeText(
      this,
      "请重新拍摄清晰的登录二维码",
      Toast.LENGTH_SHORT
    ).show();
  }

  void scanResult(int code, Intent data) {
    try {
      Bitmap image;
      if (code == 21) {
        image = (Bitmap) data.getExtras().get("data");
      } else {
        // Downsample large pictures so the longer side stays at most 2048 px.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. The loop then doubles the sample size:
        // 5000x3000 gives 5000, then 2500, then 1250, so inSampleSize ends at 4.
        options.inJustDecodeBounds = true;
        try (
          InputStream stream = getContentResolver().openInputStream(
            data.getData()
          )
        ) {
          BitmapFactory.decodeStream(stream, null, options);
        }
        options.inSampleSize = 1;
        while (
          Math.max(options.outWidth, options.outHeight) /
            options.inSampleSize >
          2048
        ) {
          options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (
          InputStream stream = getContentResolver().openInputStream(
            data.getData()
          )
        ) {
          image = BitmapFactory.decodeStream(stream, null, options);
        }
      }
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getPixels(pixels, 0, width, 0, 0, width, height);
      String text = new QRCodeReader()
        .decode(new BinaryBitmap(
          new HybridBinarizer(
            new RGBLuminanceSource(width, height, pixels)
          )
        ))
        .getText();
      // Only linglong-login: followed by 1–128 URL-safe characters is passed on; anything else,
      // and any failure above such as no QR code found, shows the retry toast.
      if (
        !text.matches(
          "linglong-login:[A-Za-z0-9_-]{1,128}"
        )
      ) {
        notifyScanError();
        return;
      }
      if (trusted(Uri.parse(web.getUrl()))) {
        web.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('linglong-scan'," +
          "{detail:" +
          JSONObject.quote(text) +
          "}))",
          null
        );
      }
    } catch (Exception error) {
      notifyScanError();
    }
  }

  void voiceEvent(String tag, String kind, String value) {
    // An error with an empty tag cannot be routed to a page handler, so it is shown as a toast.
    if (tag.isEmpty() && kind.equals("error")) {
      Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
      return;
    }
    if (
      isDestroyed() ||
      web.getUrl() == null ||
      !trusted(Uri.parse(web.getUrl()))
    ) {
      return;
    }
    // kind is inserted unquoted as the property name, and callers pass only "error", "state" or
    // "base64". Example: {detail:{token:"t1",state:"recording"}}.
    web.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('linglong-audio'," +
      "{detail:{token:" +
      JSONObject.quote(tag) +
      "," +
      kind +
      ":" +
      JSONObject.quote(value) +
      "}}))",
      null
    );
  }

  void beginVoice(String tag, boolean haptic) {
    // One recording at a time; a new start while the previous one is still finishing is rejected
    // with an error event.
    if (voice != null) {
      voiceEvent(tag, "error", "上一段录音仍在结束，请稍后再试");
      return;
    }
    if (
      checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      voiceEvent(tag, "error", "需要麦克风权限，授权后请再次按住录音");
      requestPermissions(
        new String[] { Manifest.permission.RECORD_AUDIO },
        14
      );
      return;
    }
    // Both callbacks move to the UI thread and compare their tag with voiceToken, so output of a
    // cancelled or replaced recording is dropped. voice is cleared before that check so the next
    // recording can start.
    voiceToken = tag;
    voice = new Voice();
    voice.start(this, () ->
      runOnUiThread(() -> {
        if (!tag.equals(voiceToken)) return;
        if (haptic) {
          web.performHapticFeedback(
            HapticFeedbackConstants.VIRTUAL_KEY
          );
        }
        voiceEvent(tag, "state", "recording");
      }),
      audio ->
      runOnUiThread(() -> {
        voice = null;
        if (!tag.equals(voiceToken)) return;
        voiceToken = null;
        if (audio == null) {
          voiceEvent(
            tag,
            "error",
            "录音失败，请再次按住说话"
          );
          return;
        }
        voiceEvent(
          tag,
          "base64",
          Base64.encodeToString(audio, Base64.NO_WRAP)
        );
      })
    );
  }

  /**
   * With discard, the token is cleared first so the completion callback drops the audio; without
   * it the token stays and the audio is sent.
   */
  void stopVoice(boolean discard) {
    if (discard) {
      voiceToken = null;
    }
    if (voice != null) voice.stop(discard);
  }

  @Override
  protected void onPause() {
    // Any recording is discarded when the activity leaves the foreground.
    stopVoice(true);
    super.onPause();
  }

  // Dispatches a JSON message posted by the page through the prompt bridge.
  void handle(String payload) {
    try {
      JSONObject request = new JSONObject(payload);
      // Unknown actions are ignored, optString yields "" for missing fields, and any exception
      // ends in a generic failure toast.
      switch (request.optString("action")) {
        case "keyboard.hide":
          ((InputMethodManager) getSystemService(
            INPUT_METHOD_SERVICE
          )).hideSoftInputFromWindow(web.getWindowToken(), 0);
          break;
        case "share":
          startActivity(
            Intent.createChooser(
              new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(
                  Intent.EXTRA_TEXT,
                  request.optString("text")
                ),
              null
            )
          );
          break;
        case "print":
          ((PrintManager) getSystemService(PRINT_SERVICE)).print(
            "Gamma灵龙",
            web.createPrintDocumentAdapter("练习卷"),
            null
          );
          break;
        case "scan":
          scanDialog();
          break;
        case "prepareCapture":
          // Only a 32-character lowercase hex token is kept; anything else clears the prepared
          // token.
          String prepared = request.optString("token");
          nextCaptureToken = prepared.matches("[0-9a-f]{32}")
            ? prepared
            : null;
          break;
        case "discardCapture":
          discardCapture(request.optString("token"));
          break;
        case "captureStatus":
          String queried = request.optString("token");
          if (!queried.matches("[0-9a-f]{32}")) break;
          String status = queried.equals(
              captures().getString("token", null)
            )
            ? captures().getString("state", "missing")
            : "missing";
          // A "waiting" record is reported as "missing" unless this instance holds the same
          // captureToken, so a capture whose result can no longer arrive is not shown as in
          // progress.
          if (
            "waiting".equals(status) &&
            !queried.equals(captureToken)
          ) {
            status = "missing";
          }
          web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(" +
            "'linglong-camera-result',{detail:{token:" +
            JSONObject.quote(queried) +
            ",state:" +
            JSONObject.quote(status) +
            "}}))",
            null
          );
          break;
        case "recordStart":
          beginVoice(
            request.optString("token"),
            request.optBoolean("haptics", true)
          );
          break;
        case "recordStop":
          // Stop and cancel affect only the current recording's token; stale tokens are ignored.
          if (request.optString("token").equals(voiceToken)) {
            stopVoice(false);
          }
          break;
        case "recordCancel":
          if (request.optString("token").equals(voiceToken)) {
            stopVoice(true);
          }
          break;
        case "theme":
          rememberTheme(request.optString("value"));
          break;
        case "checkout":
          String paymentUrl = request.optString("url");
          // The URL is opened in an external app only if the checkout class accepts it; otherwise
          // a toast explains that the checkout is not available.
          if (AlipayCheckout.accepts(paymentUrl)) {
            startActivity(
              new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl))
            );
          } else {
            Toast.makeText(
              this,
              "收银台未开放或订单链接无效",
              Toast.LENGTH_SHORT
            ).show();
          }
          break;
        case "openSettings":
          startActivity(
            new Intent(
              Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", getPackageName(), null)
            )
          );
          break;
      }
    } catch (Exception error) {
      Toast.makeText(this, "操作未完成", Toast.LENGTH_SHORT).show();
    }
  }
}
