package com.calnenex.linglong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  @Test
  public void launchLoadsTheAppAndDropsTheCoverOnceTheBridgeIsDrawn() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    var web = shadowOf(main.web);
    assertEquals("https://app.example/app?v=8", web.getLastLoadedUrl());
    assertTrue(main.web.getSettings().getUserAgentString().endsWith(" GammaLinglongAndroid/1"));
    assertEquals(2, main.root.getChildCount());
    web.getWebViewClient().onPageFinished(main.web, "https://app.example/app?v=8");
    assertTrue(web.getLastEvaluatedJavascript().contains("window.LinglongNative="));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, main.root.getChildCount());
  }
}
