/*
 * Uses TrackInfoTask's background thread for a different read. doInBackground is replaced, so no
 * tags are read, and the base listener, passed as null, is never called. The result goes only to
 * metadataListener, and it is dropped when the task was cancelled.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page (/7.html on the stream's host and port) and hands
 * the listener its metadata, TrackMetadata.empty() when the page cannot be had or read. The
 * listener is called on the background thread.
 */
public class TrackInfoLoader extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener metadataListener;

    public TrackInfoLoader(Listener listener) {
        super(null);
        metadataListener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        TrackMetadata metadata = TrackMetadata.empty();
        try {
            Uri uri = Uri.parse(uris[0]);
            // getPort is -1 when the uri gives no port, and URL then uses the scheme's default
            // port.
            URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 leaves metadata at empty().
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // A cancel stops the read early, and the listener check below then skips the
                    // result.
                    while ((read = input.read(buffer)) > 0 && !isCancelled()) {
                        page.write(buffer, 0, read);
                    }
                    input.close();
                    metadata = TrackMetadata.parse(page.toString("UTF-8"));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isCancelled() && metadataListener != null) {
            metadataListener.onMetadataLoaded(metadata);
        }
        // Returning null makes the inherited onPostExecute do nothing.
        return null;
    }
}
