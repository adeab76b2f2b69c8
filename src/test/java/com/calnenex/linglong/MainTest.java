/*
 * These tests drive Main from outside, through the WebView clients the activity installs, just as
 * the page and the WebView would. They send bridge prompts, file choosers, media permission
 * requests, confirms, load errors and renderer loss, then check the outcome through Robolectric
 * shadows. Each test starts from a freshly set-up activity with the static Renderer.scripts and
 * Spooler.jobs lists emptied. Scripts Main evaluates are read from that list and can be answered
 * by calling the stored callback. Console's request, input and microphone helpers build the same
 * fake inputs the console uses.
 */
package com.calnenex.linglong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * Thirty-two hex characters, used both in the prepareCapture and captureStatus messages and as
   * the last path segment of the capture URL fetched from the app.
   */
  static final String TOKEN = "0123456789abcdef0123456789abcdef";
  ActivityController<Main> controller;
  Main main;

  @Before
  public void start() {
    // Both lists are static, so they are emptied here; each test then sees only its own scripts
    // and print jobs.
    Renderer.scripts.clear();
    Spooler.jobs.clear();
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    idle();
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    // Re-read after idling because recreation replaces the activity instance.
    main = controller.get();
  }

  static void grant(String... permissions) {
    // Granting at the application level makes later permission checks by Main succeed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  boolean post(String url, String message, String payload) {
    // Returns whether the chrome client took the prompt. The url argument lets a test pose as
    // another origin or message name.
    var handled = shadowOf(main.web).getWebChromeClient().onJsPrompt(main.web, url, message, payload, new JsPromptResult(r -> {}));
    idle();
    return handled;
  }

  void post(String payload) {
    // Uses the current page URL and the bridge's message name, and requires that the prompt was
    // taken.
    assertTrue(post(main.web.getUrl(), "LinglongNative", payload));
  }

  String lastScript() {
    // Throws if no script has been evaluated yet.
    return Renderer.scripts.get(Renderer.scripts.size() - 1).getKey();
  }

  Intent started(int code) {
    // Pops the next started activity-for-result; throws NullPointerException when none was
    // started.
    var started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(code, started.requestCode);
    return started.intent;
  }

  WebViewClient client() {
    return shadowOf(main.web).getWebViewClient();
  }

  WebChromeClient chrome() {
    return shadowOf(main.web).getWebChromeClient();
  }

  @Test
  public void launchLoadsTheAppAndDropsTheCoverOnceTheBridgeIsDrawn() {
    // A second setup is checked before any idling, so the load, user agent and two root children
    // are seen as they stand right after setup.
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    assertEquals("https://app.example/app?v=8", shadowOf(main.web).getLastLoadedUrl());
    assertTrue(main.web.getSettings().getUserAgentString().endsWith(" GammaLinglongAndroid/1"));
    assertEquals(2, main.root.getChildCount());
    idle();
    assertTrue(lastScript().startsWith("(()=>{window.LinglongNative="));
    assertEquals(2, main.root.getChildCount());
    // The cover stays after the bridge script is evaluated and only goes once that script's
    // callback returns.
    Renderer.scripts.get(Renderer.scripts.size() - 1).getValue().onReceiveValue("null");
    idle();
    assertEquals(1, main.root.getChildCount());

    int scripts = Renderer.scripts.size();
    // A page finishing on another origin must not get the bridge injected, so the script count
    // stays the same.
    client().onPageFinished(main.web, "https://elsewhere.example/app");
    assertEquals(scripts, Renderer.scripts.size());
    assertTrue(client().shouldOverrideUrlLoading(main.web, Console.request("https://elsewhere.example/", true)));
    assertFalse(client().shouldOverrideUrlLoading(main.web, Console.request("https://app.example/next", true)));
  }

  @Test
  public void bridgeTakesOnlyItsOwnPromptsFromTheAppOrigin() {
    // A prompt is refused if it comes from another origin or carries a different message name,
    // even with a valid action.
    assertFalse(post("https://elsewhere.example/", "LinglongNative", "{\"action\":\"openSettings\"}"));
    assertFalse(post(main.web.getUrl(), "Name?", "{\"action\":\"openSettings\"}"));
    // An unknown action is ignored silently, with no activity started and no toast, while
    // malformed JSON gives a toast.
    post("{\"action\":\"nothing\"}");
    assertNull(shadowOf(main).getNextStartedActivity());
    assertEquals(0, ShadowToast.shownToastCount());
    post("{not json");
    assertEquals("操作未完成", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void keyboardHideHidesTheSoftKeyboard() {
    var keyboard = main.getSystemService(InputMethodManager.class);
    // The keyboard is shown first so the hide action has something to hide.
    keyboard.showSoftInput(main.web, 0);
    post("{\"action\":\"keyboard.hide\"}");
    assertFalse(shadowOf(keyboard).isSoftInputVisible());
  }

  @Test
  public void shareStartsAChooserAroundTheText() {
    post("{\"action\":\"share\",\"text\":\"第3题\"}");
    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("第3题", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void printPrintsThePage() {
    post("{\"action\":\"print\"}");
    // The single print job is named after the page title.
    assertEquals(List.of("Gamma灵龙 / 练习卷"), Spooler.jobs);
  }

  File qr(String text) throws Exception {
    // Draws the zxing matrix as a 240×240 black-and-white bitmap saved as PNG. Each call
    // overwrites the same cache file.
    var matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    var image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
    var file = new File(main.getCacheDir(), "qr.png");
    try (var out = new FileOutputStream(file)) {
      image.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void scanDispatchesOnlyLoginCodes() throws Exception {
    post("{\"action\":\"scan\"}");
    var dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 picks an image and starts an open-document picker with code 22. Item 0 asks for the
    // camera with code 13 and, once granted, starts the capture with code 21 and no extras.
    assertArrayEquals(new CharSequence[] { "拍摄二维码", "选择二维码图片" }, shadowOf(dialog).getItems());
    shadowOf(dialog).clickOnItem(1);
    var pick = started(22);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr("linglong-login:Ab_9-z"))));
    assertEquals("window.dispatchEvent(new CustomEvent('linglong-scan',{detail:\"linglong-login:Ab_9-z\"}))", lastScript());

    int scripts = Renderer.scripts.size();
    // scanResult is called directly with a QR that is not a login code. It must toast and evaluate
    // no script.
    main.scanResult(22, new Intent().setData(Uri.fromFile(qr("https://elsewhere.example/login"))));
    assertEquals("请重新拍摄清晰的登录二维码", ShadowToast.getTextOfLatestToast());
    assertEquals(scripts, Renderer.scripts.size());

    post("{\"action\":\"scan\"}");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(13, shadowOf(main).getLastRequestedPermission().requestCode);
    grant(Manifest.permission.CAMERA);
    main.onRequestPermissionsResult(13, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
    assertNull(started(21).getExtras());
  }

  void chooseCamera() {
    // prepareCapture registers the token before the chooser asks for a camera capture of images.
    post("{\"action\":\"prepareCapture\",\"token\":\"" + TOKEN + "\"}");
    chrome().onShowFileChooser(main.web, files -> {}, Console.input("image/*", true));
  }

  String status() {
    post("{\"action\":\"captureStatus\",\"token\":\"" + TOKEN + "\"}");
    // Keeps only the state word: a script containing state:"ready" gives "ready". A script with no
    // state comes back whole.
    return lastScript().replaceAll(".*state:\"(\\w+)\".*", "$1");
  }

  @Test
  public void capturedPhotoIsRecoveredAfterRecreationAndServed() throws Exception {
    grant(Manifest.permission.CAMERA);
    // With activity checking on, starting an intent that nothing resolves fails. So the first
    // camera attempt finds no camera, reports missing and leaves the captures directory empty.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    chooseCamera();
    assertEquals("missing", status());
    assertEquals(0, new File(main.getCacheDir(), "captures").list().length);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    chooseCamera();
    var camera = started(23);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue(output.toString().matches("content://com\\.calnenex\\.linglong\\.captures/photo-[0-9]+\\.jpg"));
    assertEquals("waiting", status());

    // Recreating before the camera returns checks that the pending capture survives a new activity
    // instance.
    controller.recreate();
    idle();
    try (var camerasWrite = main.getContentResolver().openOutputStream(output)) {
      // Three bytes stand for the photo; the served response must carry exactly these 3 bytes.
      camerasWrite.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF });
    }
    shadowOf(main).callOnActivityResult(23, Activity.RESULT_OK, null);
    idle();
    assertEquals("window.dispatchEvent(new Event('linglong-camera-ready'))", lastScript());
    assertEquals("ready", status());
    var response = client().shouldInterceptRequest(main.web, Console.request("https://app.example/_native/capture/" + TOKEN, false));
    assertEquals(200, response.getStatusCode());
    assertEquals(3, response.getData().readAllBytes().length);
  }

  @Test
  public void cameraCancelDeletesThePhotoAndDenialOffersTheGallery() {
    var answers = new ArrayList<Uri[]>();
    chrome().onShowFileChooser(main.web, answers::add, Console.input("image/jpeg", true));
    assertEquals(15, shadowOf(main).getLastRequestedPermission().requestCode);
    main.onRequestPermissionsResult(15, new String[] { Manifest.permission.CAMERA }, new int[] { -1 });
    var dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("未获得相机权限", shadowOf(dialog).getTitle());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("image/*", started(10).getType());

    grant(Manifest.permission.CAMERA);
    chrome().onShowFileChooser(main.web, answers::add, Console.input("image/*", true));
    Uri output = started(23).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    var photo = new File(new File(main.getCacheDir(), "captures"), output.getLastPathSegment());
    // The photo file already exists once the camera starts; a cancelled result must delete it.
    assertTrue(photo.isFile());
    shadowOf(main).callOnActivityResult(23, Activity.RESULT_CANCELED, null);
    assertFalse(photo.exists());
    // Both choosers were answered with null. The first was superseded by the second, which is how
    // the next test shows a new chooser answers a pending one, and the second was answered by the
    // cancel.
    assertEquals(2, answers.size());
    assertNull(answers.get(0));
    assertNull(answers.get(1));
  }

  @Test
  public void fileInputStartsThePickerAndAnswersOnce() {
    var answers = new ArrayList<Uri[]>();
    chrome().onShowFileChooser(main.web, answers::add, Console.input("application/pdf", false));
    chrome().onShowFileChooser(main.web, answers::add, Console.input("text/plain", false));
    // A second chooser answers the pending one with null at once, and only the newest starts the
    // picker.
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    assertEquals("text/plain", started(10).getType());
    var file = Uri.parse("content://documents/notes.txt");
    shadowOf(main).callOnActivityResult(10, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[] { file }, answers.get(1));
  }

  /**
   * Records the page's answer: the granted resources joined by commas, or "denied".
   */
  static class Media extends PermissionRequest {
    final String origin;
    final String[] resources;
    String answer;

    Media(String origin, String... resources) {
      this.origin = origin;
      this.resources = resources;
    }

    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return resources; }
    public void grant(String[] granted) { answer = String.join(",", granted); }
    public void deny() { answer = "denied"; }
  }

  @Test
  public void pageMediaGetsOnlyTheHeldPermissions() {
    grant(Manifest.permission.RECORD_AUDIO);
    // With only the microphone permission held, a request for audio and video asks just for the
    // camera, with code 11.
    var both = new Media("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(both);
    var asked = shadowOf(main).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
    assertEquals(11, asked.requestCode);
    var waiting = new Media("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    // A request that arrives while the camera question is open is denied at once.
    chrome().onPermissionRequest(waiting);
    assertEquals("denied", waiting.answer);
    main.onRequestPermissionsResult(11, asked.requestedPermissions, new int[] { -1 });
    // With the camera denied, the waiting request is granted just the audio it already had
    // permission for.
    assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, both.answer);

    var elsewhere = new Media("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(elsewhere);
    assertEquals("denied", elsewhere.answer);
    var video = new Media("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(video);
    // A video-only request is denied when the camera question it raised is denied.
    main.onRequestPermissionsResult(11, new String[] { Manifest.permission.CAMERA }, new int[] { -1 });
    assertEquals("denied", video.answer);
  }

  void await(String text) throws Exception {
    // Polls up to 300 times at 10 ms, about three seconds, since recording results come from
    // another thread and only show once the looper is idled. The failing assert prints the last
    // script.
    for (int i = 0; i < 300 && !lastScript().contains(text); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(lastScript(), lastScript().contains(text));
  }

  @Test
  public void recordingIsSentAsAWavOrDropped() throws Exception {
    Console.microphone();
    post("{\"action\":\"recordStart\",\"token\":\"t1\"}");
    // Without the microphone permission, the start is answered with an error script and a
    // permission request with code 14.
    assertTrue(lastScript().contains("error:\"需要麦克风权限"));
    assertEquals(14, shadowOf(main).getLastRequestedPermission().requestCode);
    grant(Manifest.permission.RECORD_AUDIO);
    post("{\"action\":\"recordStart\",\"token\":\"t1\",\"haptics\":false}");
    await("{token:\"t1\",state:\"recording\"}");
    // A second start while t1 records gets an error for t2. Stopping t2 only answers t2, and t1
    // keeps recording.
    post("{\"action\":\"recordStart\",\"token\":\"t2\"}");
    assertTrue(lastScript().contains("{token:\"t2\",error:"));
    post("{\"action\":\"recordStop\",\"token\":\"t2\"}");
    assertTrue(lastScript().contains("t2"));
    post("{\"action\":\"recordStop\",\"token\":\"t1\"}");
    await("base64:");
    // Pulls the base64 field out of the last script and decodes it; the audio must start with a
    // RIFF header.
    var wav = Base64.decode(lastScript().replaceAll(".*base64:\"([^\"]*)\".*", "$1"), 0);
    assertEquals("RIFF", new String(wav, 0, 4));

    post("{\"action\":\"recordStart\",\"token\":\"t3\"}");
    await("{token:\"t3\",state:\"recording\"}");
    // Pausing ends the recording and drops it: voice is cleared and no result follows the last
    // recording-state script.
    controller.pause();
    for (int i = 0; i < 100 && main.voice != null; i++) {
      Thread.sleep(10);
      idle();
    }
    assertNull(main.voice);
    assertTrue(lastScript().contains("state:\"recording\""));
  }

  @Test
  public void themeRepaintsStoresAndSetsNightModeForLightOrDarkOnly() {
    post("{\"action\":\"theme\",\"value\":\"dark\"}");
    assertEquals(main.getColor(R.color.surface_dark), ((ColorDrawable) main.root.getBackground()).getColor());
    assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    assertEquals("dark", main.getSharedPreferences("appearance", 0).getString("theme", null));
    assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(main.getSystemService(UiModeManager.class)).getApplicationNightMode());
    // An unknown theme changes neither the stored value nor the surface colour.
    post("{\"action\":\"theme\",\"value\":\"sepia\"}");
    assertEquals("dark", main.getSharedPreferences("appearance", 0).getString("theme", null));
    assertEquals(main.getColor(R.color.surface_dark), ((ColorDrawable) main.root.getBackground()).getColor());
    post("{\"action\":\"theme\",\"value\":\"light\"}");
    assertEquals(main.getColor(R.color.surface_light), ((ColorDrawable) main.root.getBackground()).getColor());
    assertNotEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    // A page finishing again is told the stored theme through the injected script.
    client().onPageFinished(main.web, main.web.getUrl());
    assertTrue(lastScript().contains("const saved=\"light\";"));
  }

  @Test
  public void checkoutOpensOnlyAcceptedPaymentLinks() {
    post("{\"action\":\"checkout\",\"url\":\"" + RulesTest.PAYMENT + "\"}");
    var view = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(RulesTest.PAYMENT, view.getDataString());
    // A link that is not an accepted payment URL starts nothing and shows a toast.
    post("{\"action\":\"checkout\",\"url\":\"https://shop.example/pay\"}");
    assertNull(shadowOf(main).getNextStartedActivity());
    assertEquals("收银台未开放或订单链接无效", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void openSettingsShowsTheAppsDetails() {
    post("{\"action\":\"openSettings\"}");
    var settings = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.calnenex.linglong", settings.getDataString());
  }

  @Test
  public void backIsKeptOnlyWhenThePageSaysTrue() {
    // Back asks the page. An answer of "true" keeps the activity; "null" lets it finish.
    main.onBackPressed();
    assertEquals("Boolean(window.linglongBack && window.linglongBack())", lastScript());
    Renderer.scripts.get(Renderer.scripts.size() - 1).getValue().onReceiveValue("true");
    assertFalse(main.isFinishing());
    main.onBackPressed();
    Renderer.scripts.get(Renderer.scripts.size() - 1).getValue().onReceiveValue("null");
    assertTrue(main.isFinishing());
  }

  @Test
  public void pageDialogsAndFailures() {
    var answers = new ArrayList<Boolean>();
    // The confirm dialog's positive button answers true.
    chrome().onJsConfirm(main.web, main.web.getUrl(), "交卷？", new JsResult(result -> answers.add(result.getResult())));
    var confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("取消", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    var elsewhere = new JsResult(result -> answers.add(result.getResult()));
    // A confirm from another origin is cancelled without showing a dialog, so the latest dialog is
    // still the first one.
    chrome().onJsConfirm(main.web, "https://elsewhere.example/", "?", elsewhere);
    assertEquals(List.of(true), answers);
    assertTrue(shadowOf(elsewhere).wasCancelled());
    assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());

    // A fresh activity, so the load error arrives while the cover is still up; the error removes
    // it.
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    client().onReceivedError(main.web, Console.request(main.web.getUrl(), true), null);
    assertEquals(1, main.root.getChildCount());
    var failed = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("学习页加载失败", shadowOf(failed).getTitle());
    // Navigating elsewhere before retrying shows that the retry loads the app URL again rather
    // than the current one.
    main.web.loadUrl("https://app.example/other");
    failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("https://app.example/app?v=8", shadowOf(main.web).getLastLoadedUrl());

    var before = main;
    // After renderer loss the old WebView is destroyed and root emptied. The dialog's positive
    // button recreates the activity, which idle picks up as a new instance.
    client().onRenderProcessGone(main.web, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    });
    assertTrue(shadowOf(before.web).wasDestroyCalled());
    assertEquals(0, before.root.getChildCount());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertNotSame(before, main);
  }
}
