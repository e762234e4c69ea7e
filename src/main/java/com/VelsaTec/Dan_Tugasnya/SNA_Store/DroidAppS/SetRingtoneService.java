/*
 * Runs on the IntentService worker thread and handles one intent at a time. onHandleIntent reads
 * the item, an optional asset folder and the ringtone type. It picks the public folder and media
 * store flag for that type, copies the track's bytes there, records the row and sets the system
 * default. Every outcome, success or any IOException or RuntimeException, ends in one local
 * broadcast that carries the ringtone type, so a receiver can tell which sound it concerns.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type; then broadcasts RINGTONE_SET, or ERROR
 * with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String EXTRA_ERROR = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as ringtone. Any value other than notification or alarm also goes
        // to the ringtone folder in the switch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            String directory;
            ContentValues values = new ContentValues();
            switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
            }
            // The copy is named after the uri's last path segment, so "tracks/song.mp3" gives
            // "song.mp3". That name is also the title when the item has none.
            String name = Uri.parse(item.uri).getLastPathSegment();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type comes from the name's extension. An extension the platform does not
            // know gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            ContentResolver resolver = getContentResolver();
            Uri soundUri = null;
            OutputStream output;
            // From Android 10 on, the row is inserted first and its content uri is opened for
            // writing. Before that, the file is written at a path and the row is inserted only
            // after the copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                output = resolver.openOutputStream(soundUri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // mkdirs creates the public folder when the device does not have one yet.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                output = new FileOutputStream(file);
            }
            // Assets are read from the app package, under the folder when one is given: folder
            // "sounds" and uri "a.mp3" open "sounds/a.mp3". Anything else is opened as a URL.
            InputStream input = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Bytes are copied in 8 KB blocks until read returns -1 at the end of the stream.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                input.close();
                output.close();
            }
            // Only the older path gets here without a uri. Its row points at the written file
            // through DATA.
            if (soundUri == null) {
                String path = values.getAsString(MediaStore.MediaColumns.DATA);
                soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            if (soundUri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // This needs the permission to write system settings. Without it the platform throws
            // SecurityException, a RuntimeException, which the catch below turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcast = new Intent(PREFIX + "RINGTONE_SET");
            broadcast.putExtra(EXTRA_URI, soundUri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast = new Intent(PREFIX + "ERROR");
            broadcast.putExtra(EXTRA_ERROR, e.toString());
        }
        // Receivers must list the default category in their filters to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
