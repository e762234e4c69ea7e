/*
 * Background service that loads an audio cache file into memory. It reads the file named in the
 * request, registers the map with AudioCacheService under that name, and sends a local broadcast
 * whose action ends in the result.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a map, registers it with the cache service under the file name
 * and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.IntentExtras.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.IntentExtras.EXTRA_FILENAME, fileName);
        // The merge-and-delete flag is passed back unchanged, so the receiver knows what the load
        // was for.
        broadcast.putExtra(AudioCacheService.IntentExtras.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.IntentExtras.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
