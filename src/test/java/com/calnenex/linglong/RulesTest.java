/*
 * Unit tests run under Robolectric that pin down the app's rules: which payment links checkout
 * accepts, what the capture provider serves, the WAV header Voice writes, and how a pending camera
 * capture is tracked and discarded across two Main instances. Each test builds its own fixtures
 * and checks results only through the public calls of the class under test.
 */
package com.calnenex.linglong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * The order id appears twice in PAYMENT, in the encoded return_url and in biz_content's
   * out_trade_no, so the link ties both to one order.
   */
  static final String ORDER = "LL0123456789abcdef0123456789abcdef";
  static final String PAYMENT = "https://openapi.alipay.com/gateway.do?app_id=YOUR_ALIPAY_APP_ID"
      + "&method=alipay.trade.wap.pay&sign_type=RSA2&sign=c2lnbmVk"
      + "&notify_url=https%3A%2F%2Fshop.example%2Fapi%2Fpayments%2Falipay%2Fnotify"
      + "&return_url=https%3A%2F%2Fshop.example%2Fapp%3Forder%3D" + ORDER
      + "&biz_content=%7B%22out_trade_no%22%3A%22" + ORDER
      + "%22%2C%22total_amount%22%3A%2269.00%22%2C%22product_code%22%3A%22QUICK_WAP_WAY%22%7D";

  @Test
  public void checkoutAcceptsOnlyTheExpectedOrderLink() {
    // Each rejected variant changes one thing in an accepted link: the host suffix, an added port,
    // a repeated method parameter, an unknown extra parameter, the amount, a sign that
    // percent-decodes to "%%", and an empty sign.
    assertTrue(AlipayCheckout.accepts(PAYMENT));
    assertFalse(AlipayCheckout.accepts(PAYMENT.replace("openapi.alipay.com", "openapi.alipay.com.example")));
    assertFalse(AlipayCheckout.accepts(PAYMENT.replace("openapi.alipay.com", "openapi.alipay.com:8443")));
    assertFalse(AlipayCheckout.accepts(PAYMENT + "&method=alipay.trade.wap.pay"));
    assertFalse(AlipayCheckout.accepts(PAYMENT + "&debug"));
    assertFalse(AlipayCheckout.accepts(PAYMENT.replace("69.00", "0.01")));
    assertFalse(AlipayCheckout.accepts(PAYMENT.replace("sign=c2lnbmVk", "sign=%25%25")));
    assertFalse(AlipayCheckout.accepts(PAYMENT.replace("sign=c2lnbmVk", "sign=")));
  }

  @Test
  public void captureProviderServesOnlyCapturesAndIsReadOnly() throws Exception {
    var context = RuntimeEnvironment.getApplication();
    var folder = new File(context.getCacheDir(), "captures");
    folder.mkdir();
    // Five zero bytes, so the SIZE column read back below must be 5.
    java.nio.file.Files.write(new File(folder, "photo-7.jpg").toPath(), new byte[5]);
    var provider = Robolectric.setupContentProvider(CaptureProvider.class, "com.calnenex.linglong.captures");
    var photo = Uri.parse("content://com.calnenex.linglong.captures/photo-7.jpg");
    assertEquals("image/jpeg", provider.getType(photo));
    try (Cursor row = provider.query(photo, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("photo-7.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(5, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    // Each name is rejected: a file that doesn't exist, a subfolder path, a different extension,
    // and an encoded "../" that would leave the folder.
    for (var bad : new String[] { "photo-8.jpg", "x/photo-7.jpg", "photo-7.png", "..%2Fphoto-7.jpg" }) {
      assertThrows(IllegalArgumentException.class,
          () -> provider.getType(Uri.parse("content://com.calnenex.linglong.captures/" + bad)));
    }
    // The provider only reads, so all three write calls must throw.
    assertThrows(UnsupportedOperationException.class, () -> provider.insert(photo, null));
    assertThrows(UnsupportedOperationException.class, () -> provider.update(photo, null, null, null));
    assertThrows(UnsupportedOperationException.class, () -> provider.delete(photo, null, null));
  }

  @Test
  public void voiceWrapsTheBytesReadInA16kMonoWavHeader() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    var voice = new Voice();
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        // Stopping on the first read means exactly one 1000-byte chunk is recorded before the loop
        // ends.
        voice.stop(false);
        return 1000;
      }
    });
    var done = new CompletableFuture<byte[]>();
    voice.start(RuntimeEnvironment.getApplication(), () -> {}, done::complete);
    var wav = ByteBuffer.wrap(done.get(5, TimeUnit.SECONDS)).order(ByteOrder.LITTLE_ENDIAN);
    // 44 header bytes plus the 1000 data bytes give 1044; the RIFF size at offset 4 is the total
    // minus its first 8 bytes, 1036.
    assertEquals(1044, wav.capacity());
    assertEquals("RIFF", new String(wav.array(), 0, 4));
    assertEquals(1036, wav.getInt(4));
    assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
    // Format 1 is PCM, then 1 channel at 16000 Hz; byte rate is 16000 × 1 × 16 / 8 = 32000 and
    // block align is 1 × 16 / 8 = 2.
    assertEquals(1, wav.getShort(20));
    assertEquals(1, wav.getShort(22));
    assertEquals(16000, wav.getInt(24));
    assertEquals(32000, wav.getInt(28));
    assertEquals(2, wav.getShort(32));
    assertEquals(16, wav.getShort(34));
    assertEquals("data", new String(wav.array(), 36, 4));
    assertEquals(1000, wav.getInt(40));
  }

  @Test
  public void captureRecordIsOnlyWaitingForItsOwnInstanceAndOnlyItsTokenDiscardsIt() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    var first = Robolectric.buildActivity(Main.class).setup().get();
    var second = Robolectric.buildActivity(Main.class).setup().get();
    // Runs the tasks both setups queued on the main looper, so neither page is still loading when
    // messages are handled.
    shadowOf(Looper.getMainLooper()).idle();
    first.handle("{\"action\":\"prepareCapture\",\"token\":\"" + MainTest.TOKEN + "\"}");
    // Opening an image chooser with capture on after prepareCapture leaves the first instance
    // waiting for a photo.
    shadowOf(first.web).getWebChromeClient().onShowFileChooser(first.web, files -> {}, Console.input("image/*", true));
    var status = "{\"action\":\"captureStatus\",\"token\":\"" + MainTest.TOKEN + "\"}";
    first.handle(status);
    assertTrue(shadowOf(first.web).getLastEvaluatedJavascript().contains("state:\"waiting\""));
    // The same token asked of the second instance reports missing, since only the instance that
    // opened the chooser is waiting.
    second.handle(status);
    assertTrue(shadowOf(second.web).getLastEvaluatedJavascript().contains("state:\"missing\""));
    var fetch = Console.request("https://app.example/_native/capture/" + MainTest.TOKEN, false);
    // While the capture is still waiting, fetching it by token gives 404 rather than the empty
    // file.
    assertEquals(404, shadowOf(first.web).getWebViewClient().shouldInterceptRequest(first.web, fetch).getStatusCode());

    var photo = new File(new File(first.getCacheDir(), "captures"), first.captures().getString("file", null));
    // A discard with a token that doesn't match must leave both the file and the stored record in
    // place.
    second.handle("{\"action\":\"discardCapture\",\"token\":\"ffffffffffffffffffffffffffffffff\"}");
    assertTrue(photo.isFile());
    assertEquals(MainTest.TOKEN, first.captures().getString("token", null));
    // A discard with the matching token works even from the second instance, deleting the file and
    // clearing every stored entry.
    second.handle("{\"action\":\"discardCapture\",\"token\":\"" + MainTest.TOKEN + "\"}");
    assertFalse(photo.exists());
    assertTrue(first.captures().getAll().isEmpty());
  }
}
