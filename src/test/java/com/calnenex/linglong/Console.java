/*
 * The start: runs Main under Robolectric as Android does, then plays the page's and the host's
 * part from standard input, one command a line, and prints what came out. Not a test: surefire
 * does not run it; main hands it to JUnit's runner so that Robolectric's sandbox hosts it.
 */
package com.calnenex.linglong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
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
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs in Robolectric's sandbox, either started from main or by a JUnit runner. It builds Main,
 * then loops: each line read from standard input is turned into the WebView callback, activity
 * result or lifecycle step it names, and the looper is settled. Counters and remembered requests
 * carry over between lines, so each report prints only what is new since the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
  /**
   * Writes straight to the process's standard output descriptor, not through System.out. It uses
   * UTF-8 and autoflush, so each line appears as soon as it is printed and non-ASCII page text
   * comes out intact whatever the default charset.
   */
  static PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

  public static void main(String[] args) {
    // JUnitCore builds the Robolectric runner named in @RunWith, so the single @Test below runs
    // inside the Android sandbox. The process exits 0 only when that run succeeded, and each
    // failure's stack trace goes to standard error first.
    var result = new JUnitCore().run(Console.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The microphone stand-in: silence, read at the pace that 16 kHz 16-bit mono is recorded. */
  static void microphone() {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        try {
          // At 16000 samples of 2 bytes each, one second is 32000 bytes, so size/32 is the wait in
          // milliseconds: a 3200-byte read sleeps 100 ms. The buffer itself is left as it is.
          Thread.sleep(size / 32);
        } catch (InterruptedException stop) {
          // When the reading thread is interrupted, the read returns 0 bytes instead of sleeping
          // out its time.
          return 0;
        }
        return size;
      }
    });
  }

  /** A request from the page for url, as the WebView hands it to its client. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary. The method is always GET, there are no headers,
    // it is never a redirect and it always carries a gesture.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A page file input with one accept type, as the WebView describes it. */
  static WebChromeClient.FileChooserParams input(String accept, boolean capture) {
    // Describes a single-file open with one accept type and no title or filename hint.
    // createIntent gives a GET_CONTENT intent for openable documents of that same type.
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] { accept }; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept);
      }
    };
  }

  /**
   * Main's instance changes on recreate, so main is re-read from the controller on every settle
   * round.
   */
  ActivityController<Main> controller;
  Main main;
  /**
   * Given by report as the page's answer to the back script; set by the back command.
   */
  String backAnswer = "false";
  /**
   * Last started activity-for-result with a non-negative code; pick and cancel answer it.
   */
  ShadowActivity.IntentForResult forResult;
  /**
   * Last permission request reported; allow and deny answer it, and identity comparison stops it
   * being printed twice.
   */
  ShadowActivity.PermissionsRequest asked;
  JsResult confirm;
  /**
   * Counts of script, toast and print-job entries already printed, so report prints each only
   * once.
   */
  int scriptsSeen, toastsSeen, printed;
  /**
   * Identity-based, so a dialog is printed once even if two dialogs compare equal.
   */
  Set<Dialog> dialogsSeen = Collections.newSetFromMap(new IdentityHashMap<>());

  @Test
  public void run() throws Exception {
    microphone();
    // setup takes the activity through create, start and resume. settle then prints the startup
    // output before the first command is read.
    controller = Robolectric.buildActivity(Main.class).setup();
    settle();
    var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null; ) {
      line = line.strip();
      if (line.isEmpty()) continue;
      out.println("> " + line);
      try {
        command(line);
      } catch (RuntimeException error) {
        out.println("error: " + error);
      }
      // Settles even after an error, since the command may have queued work before it failed.
      settle();
    }
  }

  void command(String line) throws Exception {
    var words = line.split(" ", 2);
    var rest = words.length > 1 ? words[1] : "";
    var web = main.web;
    var chrome = shadowOf(web).getWebChromeClient();
    var client = shadowOf(web).getWebViewClient();
    // A JSON line is passed as the prompt's default value with the bridge's message name, the
    // shape in which MainTest sends bridge messages.
    if (line.startsWith("{")) {
      out.println("handled: " + chrome.onJsPrompt(web, web.getUrl(), "LinglongNative", line, new JsPromptResult(r -> {})));
      return;
    }
    switch (words[0]) {
      case "prompt" -> out.println("handled: " + chrome.onJsPrompt(web, web.getUrl(), rest, "", new JsPromptResult(r -> {})));
      case "confirm" -> {
        // Kept in a field so that report can notice a confirm that was cancelled rather than
        // answered.
        confirm = new JsResult(result -> out.println("confirm: " + result.getResult()));
        out.println("shown: " + chrome.onJsConfirm(web, web.getUrl(), rest, confirm));
      }
      case "load" -> {
        // Asks the client first, as the WebView would; loadUrl only runs when the client lets the
        // navigation through.
        if (client.shouldOverrideUrlLoading(web, request(rest, true))) out.println("navigation cancelled");
        else web.loadUrl(rest);
      }
      case "fetch" -> {
        // The rest is a path on the app's origin, requested as a subresource. The body is read
        // fully to count its bytes, and a response without data counts as 0.
        WebResourceResponse response = client.shouldInterceptRequest(web, request("https://app.example" + rest, false));
        if (response == null) out.println("fetch: not intercepted, goes to the network");
        else out.println("fetch: " + response.getStatusCode() + ", "
            + (response.getData() == null ? 0 : response.getData().readAllBytes().length) + " bytes");
      }
      case "choose" -> {
        var accept = rest.split(" ");
        chrome.onShowFileChooser(web, files -> out.println("files: " + Arrays.toString(files)),
            input(accept[0], accept.length > 1 && accept[1].equals("capture")));
      }
      case "media" -> chrome.onPermissionRequest(new PermissionRequest() {
        // The origin is the page URL with its path and query removed.
        public Uri getOrigin() { return Uri.parse(web.getUrl()).buildUpon().path("").query(null).build(); }
        public String[] getResources() {
          // The words audio and video become the WebView resource constants; any other word is
          // passed through as written.
          return Arrays.stream(rest.split(" ")).map(kind -> kind.equals("audio") ? RESOURCE_AUDIO_CAPTURE
              : kind.equals("video") ? RESOURCE_VIDEO_CAPTURE : kind).toArray(String[]::new);
        }
        public void grant(String[] resources) { out.println("media granted: " + Arrays.toString(resources)); }
        public void deny() { out.println("media denied"); }
      });
      case "allow", "deny" -> {
        // Throws NullPointerException, printed as an error, when no permission request has been
        // seen yet.
        var names = asked.requestedPermissions;
        // A fresh array is all zeros, which is PERMISSION_GRANTED, so allow reports every
        // permission granted.
        var results = new int[names.length];
        // The application-level grant or denial is updated too, so later permission checks agree
        // with the answer given.
        if (words[0].equals("allow")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else {
          shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
          Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Delivers the answer through the result route Activity uses for permission requests,
        // carrying the names and results as extras.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
            Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
      }
      case "pick", "cancel" -> {
        Intent data = null;
        // This local shadows the field of the same name. It is the intent that was started, not a
        // permission request.
        var asked = forResult.intent;
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Cancel sends no data. A camera intent with an output URI gets the file's bytes written
        // there and no data. A capture without an output gets a decoded bitmap under "data". Any
        // other intent gets the file's URI.
        if (words[0].equals("cancel")) {
        } else if (output != null) {
          try (var stream = main.getContentResolver().openOutputStream(output)) {
            stream.write(Files.readAllBytes(Path.of(rest)));
          }
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
          data = new Intent().putExtra("data", BitmapFactory.decodeFile(rest));
        } else {
          data = new Intent().setData(Uri.fromFile(Path.of(rest).toAbsolutePath().toFile()));
        }
        shadowOf(main).callOnActivityResult(forResult.requestCode,
            words[0].equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
      }
      case "press" -> {
        var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        switch (rest) {
          case "positive" -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
          case "negative" -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
          case "neutral" -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
          // Any other word is taken as a list index: "press 1" clicks the second item, and a
          // non-number fails as an error.
          default -> shadowOf(dialog).clickOnItem(Integer.parseInt(rest));
        }
      }
      case "back" -> {
        // Any word but "true", or none, makes the page answer false.
        backAnswer = rest.equals("true") ? "true" : "false";
        main.onBackPressed();
      }
      case "pause" -> controller.pause();
      case "resume" -> controller.resume();
      case "recreate" -> controller.recreate();
      case "wait" -> {
        // Uses real time, not looper time. Work finishing on other threads, such as recording,
        // only shows once the looper is idled: "wait 500" gives about 50 idle-and-report rounds.
        for (long end = System.currentTimeMillis() + Long.parseLong(rest); System.currentTimeMillis() < end; ) {
          Thread.sleep(10);
          shadowOf(Looper.getMainLooper()).idle();
          report();
        }
      }
      case "fail" -> client.onReceivedError(web, request(web.getUrl(), true), new WebResourceError() {
        public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
      });
      case "gone", "crash" -> out.println("handled: " + client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
        // Only "crash" reports a crash; "gone" reports the renderer ending without one.
        public boolean didCrash() { return words[0].equals("crash"); }
        public int rendererPriorityAtExit() { return 0; }
      }));
      case "state" -> {
        var flags = main.getWindow().getDecorView().getSystemUiVisibility();
        out.println("page: " + web.getUrl());
        // More than one child under root means the cover view is still on top of the WebView.
        out.println("cover: " + (main.root.getChildCount() > 1 ? "shown" : "gone"));
        // The two boolean flags are tested on the decor view's system UI visibility bits and
        // printed as a pair.
        out.println("surface: #" + Integer.toHexString(((ColorDrawable) main.root.getBackground()).getColor())
            + ", light bars: " + ((flags & 0x2000) != 0) + "/" + ((flags & 0x10) != 0));
        out.println("stored theme: " + main.getSharedPreferences("appearance", 0).getString("theme", null));
        out.println("pending-camera: " + main.captures().getAll());
        out.println("recording: " + (main.voice != null) + ", finishing: " + main.isFinishing() + ", keyboard: "
            + (shadowOf(main.getSystemService(InputMethodManager.class)).isSoftInputVisible() ? "shown" : "hidden"));
      }
      default -> out.println("commands: {json} | prompt TEXT | confirm TEXT | load URL | fetch PATH"
          + " | choose ACCEPT [capture] | media audio|video ... | allow | deny | pick FILE | cancel"
          + " | press positive|negative|neutral|N | back [true] | pause | resume | recreate | wait MS"
          + " | fail | gone | crash | state");
    }
  }

  /** Runs what the main looper holds and prints what came out. */
  void settle() {
    // At most 20 rounds. Answering a script or starting an intent can queue more work, so another
    // round follows while report saw any. The cap stops a page that keeps producing scripts from
    // looping forever.
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Re-read each round because recreate replaces the activity instance.
      main = controller.get();
      if (!report()) return;
    }
  }

  /** Prints what Main did since the last report, answering the scripts as the page would. */
  boolean report() {
    // Only scripts and started intents set this. Toasts, dialogs, prints and permission requests
    // do not cause another settle round.
    boolean any = false;
    while (scriptsSeen < Renderer.scripts.size()) {
      var script = Renderer.scripts.get(scriptsSeen++);
      var text = script.getKey();
      // Long scripts are cut: a 1000-character script prints its first 200 characters then "…
      // (1000 characters)".
      out.println("script: " + (text.length() > 200 ? text.substring(0, 200) + "… (" + text.length() + " characters)" : text));
      // The back query gets backAnswer and every other script gets the JavaScript null, as a page
      // with no return value would give.
      script.getValue().onReceiveValue(text.contains("linglongBack") ? backAnswer : "null");
      any = true;
    }
    if (toastsSeen < ShadowToast.shownToastCount()) {
      // If several toasts were shown since the last report, only the latest one's text is printed.
      toastsSeen = ShadowToast.shownToastCount();
      out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (!dialogsSeen.add(dialog) || !(dialog instanceof AlertDialog alert)) continue;
      ShadowAlertDialog shadow = shadowOf(alert);
      var buttons = new ArrayList<CharSequence>();
      for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
        // Only buttons that exist and are visible are listed.
        if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == 0) buttons.add(alert.getButton(which).getText());
      }
      out.println("dialog: title=" + shadow.getTitle() + " message=" + shadow.getMessage()
          + " buttons=" + buttons + (alert.getListView() == null ? "" : " items=" + Arrays.toString(shadow.getItems())));
    }
    for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
      // Permission request intents are skipped here; they are reported through the last requested
      // permission below.
      if (started.intent.getAction().endsWith("REQUEST_PERMISSIONS")) continue;
      out.println("intent: " + describe(started.intent) + " code=" + started.requestCode);
      // Only non-negative request codes expect a result, so only those are kept for pick and
      // cancel.
      if (started.requestCode >= 0) forResult = started;
      any = true;
    }
    if (confirm != null && shadowOf(confirm).wasCancelled()) {
      // Printed once, and then the field is cleared.
      out.println("confirm: false");
      confirm = null;
    }
    while (printed < Spooler.jobs.size()) out.println("print: " + Spooler.jobs.get(printed++));
    var permission = shadowOf(main).getLastRequestedPermission();
    // Compared by identity, so the same request is announced only once.
    if (permission != null && permission != asked) {
      asked = permission;
      out.println("permissions asked: " + Arrays.toString(permission.requestedPermissions) + " code=" + permission.requestCode);
    }
    return any;
  }

  /**
   * Renders an intent on one line. Extras are sorted by key through a TreeSet so output order is
   * stable, and a nested intent extra, as a chooser holds, is described recursively inside
   * brackets.
   */
  static String describe(Intent intent) {
    var text = new StringBuilder("action=" + intent.getAction());
    if (intent.getType() != null) text.append(" type=").append(intent.getType());
    if (intent.getData() != null) text.append(" data=").append(intent.getData());
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (var key : new TreeSet<>(extras.keySet())) {
        var value = extras.get(key);
        text.append(" ").append(key).append("=")
            .append(value instanceof Intent inner ? "[" + describe(inner) + "]" : value);
      }
    }
    return text.toString();
  }
}
