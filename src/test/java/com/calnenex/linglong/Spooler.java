/*
 * Stand-in for the device's print spooler, which Robolectric leaves out: a print job lays its
 * document out once and is kept by its name and the document's name.
 */
package com.calnenex.linglong;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class Spooler {
  static final List<String> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String job, PrintDocumentAdapter document, PrintAttributes attributes) {
    document.onStart();
    document.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        jobs.add(job + " / " + info.getName());
      }
    }, null);
    return null;
  }
}
