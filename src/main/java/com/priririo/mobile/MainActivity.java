package com.priririo.mobile;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState){
    // Draw the whole document, not just the visible part, so it can be captured.
    WebView.enableSlowWholeDocumentDraw();
    // Capacitor builds its bridge in super.onCreate, so plugins must be registered first.
    registerPlugin(PriririoPrinterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
