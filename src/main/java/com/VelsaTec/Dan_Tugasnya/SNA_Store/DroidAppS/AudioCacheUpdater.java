/*
 * Foreground service that marks one URI as downloaded in a given audio cache file. It updates the
 * map in memory if AudioCacheService holds it, otherwise the one on disk, then writes the file
 * back and reports by local broadcast.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one: the item gets
 * its file, is pinned and DOWNLOADED, and the file is saved. Answers SAVED or ERROR with the
 * request's extras. Started as a foreground service, so it shows its notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_KEY);
        String result = "ERROR";
        try {
            // A cache that is in memory is updated there; otherwise its file is read first.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A missing file starts an empty map with the default size, while a file that fails to
            // parse goes straight to ERROR without being overwritten.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.DEFAULT_AUDIO_CACHE_SIZE, null);
                }
            }
            cache.setFilePath(fromUri, intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_PATH));
            // Pinning keeps trim from evicting the downloaded item and deleting its file.
            cache.setPinned(fromUri, true);
            // On a map held in memory, this also tells its status listener.
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            cache.write(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, key and path included, go back with the answer, so the
        // receiver can match it to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
