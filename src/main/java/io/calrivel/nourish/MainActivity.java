package io.calrivel.nourish;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge, registers the billing plugin and sends WebView downloads out to
 * another app.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register before super.onCreate so the bridge picks up the plugin.
    registerPlugin(NourishBillingPlugin.class);
    super.onCreate(savedInstanceState);

    // Allow WebView debugging only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // Hand downloads to the system browser instead of saving them in the app.
    getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      try {
        // Without a handler for ACTION_VIEW this throws; the catch below only logs, so the
        // download is dropped silently.
        startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        );
        Log.i("Nourish", "Download handed to the browser: " + url);
      } catch (ActivityNotFoundException error) {
        Log.w("Nourish", "No browser can take the download: " + url);
      }
    });
  }
}
