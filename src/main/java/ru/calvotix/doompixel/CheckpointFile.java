/*
 * Keeps one JSON object of string entries in the app's no-backup storage and lets the page shown
 * in a WebView read and replace it through a message port. connect gives the page one end of a new
 * channel. Each message is handled on one shared background thread: "load" returns the stored
 * text, and any other text is validated and written atomically. The reply goes back on the UI
 * thread and is dropped once close or a later connect has replaced the port held in channel.
 */
package ru.calvotix.doompixel;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckpointFile {

    /**
     * Caps both the incoming string length and the stored byte count at 24 MiB (25,165,824 bytes).
     */
    private static final int LIMIT = 24 * 1024 * 1024;
    /**
     * One static worker thread serves every instance, so reads and writes run in the order they
     * were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private final AtomicFile file;
    private WebMessagePort channel;

    CheckpointFile(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "expedition-v1.json"));
    }

    /**
     * Accepts only a non-empty object whose keys all come from the fixed set and whose values are
     * all strings; anything else throws, which read and save report as "failed".
     */
    private static void validate(String value) throws JSONException {
        JSONObject data = new JSONObject(value);
        if (data.length() == 0) throw new JSONException("empty");

        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            switch (key) {
                case "checkpoints.json", "settings.json", "save.json", "save.revision",
                        "arcade.json", "arcade.revision", "records.json", "cloud-link.json" -> {
                    if (!(data.get(key) instanceof String)) throw new JSONException("format");
                }
                default -> throw new JSONException("unknown key");
            }
        }
    }

    private String read() {
        // With neither the file nor its backup present, nothing has been saved yet, so an empty
        // object is returned instead of "failed".
        if (!file.getBaseFile().isFile() && !new File(file.getBaseFile() + ".bak").isFile()) return "{}";
        try {
            byte[] data = file.readFully();
            if (data.length > LIMIT) return "failed";
            String value = new String(data, StandardCharsets.UTF_8);
            validate(value);
            return value;
        } catch (IOException | JSONException error) {
            return "failed";
        }
    }

    private String save(String value) {
        if (value == null || value.length() > LIMIT) return "failed";
        FileOutputStream output = null;
        try {
            validate(value);
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            if (data.length > LIMIT) return "failed";
            output = file.startWrite();
            output.write(data);
            file.finishWrite(output);
            // Reading the file back means "saved" is returned only when the stored text equals
            // what was sent.
            return value.equals(read()) ? "saved" : "failed";
        } catch (IOException | JSONException error) {
            if (output != null) file.failWrite(output);
            return "failed";
        }
    }

    // Only the bundled page, while it is actually loaded, gets the storage port.
    void connect(WebView view, String origin, String address) {
        String target = "https://" + origin;
        String allowed = target + "/index.html";
        // Proceeds only when the address is exactly the origin's /index.html and the view is still
        // showing that URL.
        if (!allowed.equals(address) || !address.equals(view.getUrl())) return;
        close();
        WebMessagePort[] ports = view.createWebMessageChannel();
        WebMessagePort bound = channel = ports[0];
        channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // Messages that arrive on a port which has since been replaced are ignored.
                if (channel != bound) return;
                String content = message.getData();
                IO.execute(() -> {
                    String next = "load".equals(content) ? read() : save(content);
                    // The check is repeated on the UI thread because the port may have been closed
                    // while the disk work ran.
                    view.post(() -> { if (channel == bound) bound.postMessage(new WebMessage(next)); });
                });
            }
        });
        // The other end is sent to the page, and the https origin restricts delivery to that
        // origin.
        view.postWebMessage(new WebMessage("expedition-disk", new WebMessagePort[]{ports[1]}), Uri.parse(target));
    }

    void close() {
        if (channel != null) channel.close();
        channel = null;
    }
}
