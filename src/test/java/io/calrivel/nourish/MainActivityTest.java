/*
 * Robolectric checks of MainActivity: the launcher intent opens it with the launch theme, its
 * WebView fills the content view and the NourishBilling plugin answers through the bridge. WebView
 * downloads go to a browser or, when no activity can open them, are only logged.
 */
package io.calrivel.nourish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsFromLauncherWithWebViewAndBillingPlugin() throws Exception {
    // The intent comes from the package's launcher entry, so this checks that MainActivity is the
    // launch activity, not just that it can start.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("io.calrivel.nourish");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    assertEquals(R.style.AppTheme_NoActionBarLaunch,
      activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertSame(activity.getBridge().getWebView(), content.getChildAt(0));

    List<String> outcomes = new ArrayList<>();
    activity.getBridge().callPluginMethod("NourishBilling", "unfinished",
      new PluginCall(new JSObject(), (result, rejection) -> outcomes.add(String.valueOf(result))));
    // The billing answer is posted to the main looper, so outcomes stays empty until idle runs it.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[{\"purchases\":[]}]", outcomes.toString());
  }

  @Test
  public void downloadGoesToTheBrowserOrIsLoggedWhenNoneCanTakeIt() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DownloadListener downloads = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
    String url = "https://example.com/plan.pdf";

    downloads.onDownloadStart(url, "agent", "attachment", "application/pdf", 100);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse(url), started.getData());

    // From here Robolectric throws ActivityNotFoundException when no activity resolves an intent,
    // which is how a device without a browser is shown.
    shadowOf(activity.getApplication()).checkActivities(true);
    downloads.onDownloadStart(url, "agent", "attachment", "application/pdf", 100);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
    // Index 1 expects one earlier message under the Nourish tag ahead of this one.
    assertEquals("No browser can take the download: " + url, ShadowLog.getLogsForTag("Nourish").get(1).msg);
  }
}
