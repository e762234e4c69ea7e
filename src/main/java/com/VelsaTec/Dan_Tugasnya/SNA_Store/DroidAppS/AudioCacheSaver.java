/*
 * Foreground service that saves an in-memory audio cache. It looks up the map that
 * AudioCacheService holds under the requested file name, writes it to that file, and reports SAVED
 * or ERROR by local broadcast with the file name.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under the file name to that file, and answers SAVED or
 * ERROR. Started as a foreground service, so it shows its notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they write a cache file.
     */
    static Notification savingNotification(Context context) {
        // The saver and the updater both post this under the same notification id, so one
        // notification stands for either; the builder's second argument is the notification
        // channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is taken before any request is handled, so it covers the whole write.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR stays when no map is registered under the name or the write fails.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.IntentExtras.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true removes the notification along with foreground status.
        stopForeground(true);
        super.onDestroy();
    }
}
