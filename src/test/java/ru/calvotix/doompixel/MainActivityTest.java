/*
 * Drives MainActivity under Robolectric, taking its WebView from the content view and calling the
 * client's onPageFinished directly so the port pair that the shadow records can be captured. Tests
 * then post text from the page's end and poll for replies, checking which loads get a port, the
 * "{}", "saved" and "failed" replies to load and save messages, and that ports from a replaced
 * load or a destroyed activity get no answer.
 */
package ru.calvotix.doompixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "https://appassets.androidplatform.net/index.html";
    private static final String SAVE = "{\"save.json\":\"{\\\"level\\\":3}\",\"save.revision\":\"7\"}";

    private ActivityController<MainActivity> app;
    private WebView view;

    @Before public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // setContentView placed the WebView as the only child of the content frame.
        view = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Finishes loading url and returns the page's end of the port that it got, or null. */
    private RoboWebMessagePort finish(String url) {
        // Comparing the count before and after shows whether this call made a new pair; element 1
        // of that pair is the page's end.
        int before = shadowOf(view).getCreatedPorts().size();
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        List<RoboWebMessagePort[]> ports = shadowOf(view).getCreatedPorts();
        return ports.size() > before ? ports.get(before)[1] : null;
    }

    /** Sends text from the page and returns the reply, or null when none comes within five seconds. */
    private static String ask(RoboWebMessagePort page, String text) throws InterruptedException {
        int before = page.getReceivedMessages().size();
        page.postMessage(new WebMessage(text));
        // 500 polls of 10 ms give about five seconds, and each poll idles the main looper so that
        // replies posted to it are delivered.
        for (int i = 0; i < 500 && page.getReceivedMessages().size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> replies = page.getReceivedMessages();
        return replies.size() > before ? replies.get(before) : null;
    }

    @Test public void connectsOnlyTheBundledPageWhileShown() {
        // Another path on the bundled host gets no port.
        assertNull(finish("https://appassets.androidplatform.net/other.html"));
        assertNotNull(finish(PAGE));
        // After the view has navigated away, a finish that names PAGE is expected to get no port.
        view.loadUrl("https://example.org/");
        assertNull(finish(PAGE));
    }

    @Test public void loadAnswersEmptyThenTheStoredTextAndFailedWhenTheFileIsDamaged() throws Exception {
        RoboWebMessagePort page = finish(PAGE);
        assertEquals("{}", ask(page, "load"));
        assertEquals("saved", ask(page, SAVE));
        assertEquals(SAVE, ask(page, "load"));
        // Truncated JSON in the stored file makes the next load reply "failed".
        Files.writeString(new File(app.get().getNoBackupFilesDir(), "expedition-v1.json").toPath(), "{\"save.json\":");
        assertEquals("failed", ask(page, "load"));
    }

    @Test public void saveRejectsAnythingButKnownKeysWithStringValues() throws Exception {
        RoboWebMessagePort page = finish(PAGE);
        assertEquals("saved", ask(page, SAVE));
        // An unknown key, a non-string value, an empty object and non-JSON text must each fail;
        // the load at the end shows the earlier save survived.
        for (String bad : new String[]{"{\"other.json\":\"x\"}", "{\"save.json\":3}", "{}", "load me"}) {
            assertEquals(bad, "failed", ask(page, bad));
        }
        assertEquals(SAVE, ask(page, "load"));
    }

    @Test public void repliesOnAReplacedOrClosedPortAreDropped() throws Exception {
        RoboWebMessagePort old = finish(PAGE);
        RoboWebMessagePort page = finish(PAGE);
        // The save sent on the replaced port must not land: the load still answers "{}", and the
        // old port gets no reply.
        old.postMessage(new WebMessage(SAVE));
        assertEquals("{}", ask(page, "load"));
        assertTrue(old.getReceivedMessages().isEmpty());
        app.destroy();
        // After destroy, no reply arrives, so ask times out and returns null.
        assertNull(ask(page, "load"));
    }
}
