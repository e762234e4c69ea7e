/*
 * Serves download requests one at a time on the IntentService worker thread. Each request's URI is
 * fetched, its status and MIME type are checked, and its body is streamed in 16 KiB chunks into
 * the target file. Each step is reported as a local broadcast whose action is the prefix plus a
 * state name. Cancels arrive on the main thread through onStartCommand, and the worker polls for
 * them before connecting and after every chunk.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI a request over HTTP into TO_PATH, and answers with the broadcasts that the
 * audio cache service registers for: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras. A response of one of the request's unacceptable MIME types is
 * refused. The CANCEL action stops a running or queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.";

    /**
     * The set is concurrent because the main thread adds and the worker removes. Removing consumes
     * the mark, so one cancel stops one download.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel reaches the download that the worker thread is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, not in onHandleIntent, because the worker handles intents in order and
        // would see the cancel only after the running download ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel intent is still queued by super.onStartCommand, so it reaches this method and
        // needs no further work here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_FROM_URI);
        File toFile = new File(intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_TO_PATH));
        // A request cancelled while still queued gets CANCELLED without ever connecting.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                // The message carries the status code and its text, such as "404 Not Found".
                error(intent, getString(R.string.download_failed, fromUri, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a
            // missing Content-Type is compared as an empty type.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.IntentExtras.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, getString(R.string.download_refused, fromUri, mimeType));
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as the total.
            long total = connection.getContentLength();
            long done = 0;
            toFile.getParentFile().mkdirs();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // Polled after each read, so a cancel takes effect within one chunk; the
                    // partial file is closed and deleted before CANCELLED is sent.
                    if (cancelled.remove(fromUri)) {
                        output.close();
                        toFile.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    output.write(buffer, 0, read);
                    done += read;
                    // One PROGRESS broadcast goes out per chunk, with the running byte count and
                    // the total.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra(AudioCacheService.IntentExtras.EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(AudioCacheService.IntentExtras.EXTRA_TOTAL_BYTES, total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            } finally {
                output.close();
                input.close();
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Covers connect, read and write failures; the partial file is removed so no truncated
            // copy stays behind.
            toFile.delete();
            error(intent, getString(R.string.download_failed, fromUri, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        // LocalBroadcastManager matches categories, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras let receivers tell downloads apart by their FROM_URI and TO_PATH.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }

    private void error(Intent request, String message) {
        Intent broadcast = broadcastIntent(request, "ERROR");
        broadcast.putExtra(AudioCacheService.IntentExtras.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
