/*
 * Checks that a track can be made the default ringtone, notification or alarm sound through the
 * Audio45698 screen's context menu, and what happens when that is refused. A choice goes to the
 * screen's onContextItemSelected, and then the host runs the services the screen started. The
 * result is read back from RingtoneManager's default and from the media store row it points to.
 * Setup grants both the write-settings app op and external storage, so each test withdraws only
 * the grant it examines and, in the grant flows, replays the system's answer into the screen.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private AppHost host;
    private Audio45698 audio;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        audio = host.openAudioScreen();
        // Both grants start as allowed, so a test that checks a refusal must withdraw one first.
        allowWriteSettings(true);
        shadowOf(audio.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The default sound of the type, and the folder that the media store keeps it in. */
    private String defaultSound(int type, byte[] expected) throws Exception {
        // Null means no default of this type was set, which is how the refusal case checks that
        // nothing happened; no bytes are compared then.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(audio, type);
        if (sound == null) {
            return null;
        }
        InputStream input = audio.getContentResolver().openInputStream(sound);
        // One byte more than expected is read, so a stored file that is longer shows up as a
        // mismatch instead of being cut to the expected length.
        byte[] data = new byte[expected.length + 1];
        int length = 0;
        int read;
        // A read may return fewer bytes than asked for, so the loop runs until the stream ends or
        // the buffer is full.
        while ((read = input.read(data, length, data.length - length)) > 0) {
            length += read;
        }
        input.close();
        assertArrayEquals(expected, java.util.Arrays.copyOf(data, length));
        Cursor cursor = audio.getContentResolver().query(sound,
                new String[] { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
        cursor.moveToFirst();
        // Folder and display name joined, such as the ringtones folder plus "/track2.wav", which
        // is the form each test compares with.
        String place = cursor.getString(0) + "/" + cursor.getString(1);
        cursor.close();
        return place;
    }

    private byte[] asset(String path) throws Exception {
        InputStream asset = audio.getAssets().open(path);
        // The whole bundled track, used as the bytes the stored sound must equal.
        byte[] data = new byte[asset.available()];
        asset.read(data);
        asset.close();
        return data;
    }

    /** Grants or refuses "modify system settings", which the user sets on the system screen. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED refuses the operation for this app's uid and package, and MODE_ALLOWED
        // grants it.
        shadowOf(audio.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), audio.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Chooses a sound entry of the row's context menu: 1 ringtone, 2 notification, 3 alarm. */
    private void choose(int group, int position) throws Exception {
        // The group picks the sound type, and the item id carries the row position; row n holds
        // track n+1, so position 1 is track2.wav.
        MenuItem item = new ContextMenuBuilder(audio).add(group, position, 0, "sound");
        audio.onContextItemSelected(item);
        // The track is copied by a service, so the default is set only once the host has run it.
        host.runServices();
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idled so that the click's effects, such as a started activity, are recorded before the
        // asserts.
        AppHost.idle();
    }

    @Test
    public void eachSoundTypeCopiesTheTrackAndBecomesTheDefault() throws Exception {
        byte[] track = asset("Audio45698/track2.wav");
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int index = 0; index < types.length; index++) {
            // Groups 1, 2 and 3 on row 1 each store the same track2.wav bytes in their own folder
            // and make it that type's default.
            choose(index + 1, 1);
            assertEquals(folders[index] + "/track2.wav", defaultSound(types[index], track));
        }
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() throws Exception {
        AudioItem live = ((PlaylistAdapter) ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // Changing the adapter's own item is enough; the screen refuses a stream as the alarm
        // sound.
        live.type = AudioItem.Type.STREAM;
        choose(3, 0);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // There is no row at position 7, so the screen toasts that it could not get the item.
        choose(2, 7);
        assertEquals(audio.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // Without phone support a row still gets four menu entries, so the ringtone entry stays
        // offered, and choosing it gives the toast instead.
        shadowOf((TelephonyManager) audio.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(audio);
        ((RecyclerView) audio.findViewById(R.id.recycler)).getChildAt(1).createContextMenu(menu);
        assertEquals(4, menu.size());
        choose(1, 1);
        assertEquals(audio.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification choice is refused with a toast of its own.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 1);
        assertEquals("Storage is not available to set the notification sound", ShadowToast.getTextOfLatestToast());

        // None of the refusals started a service, so nothing was copied.
        assertNull(shadowOf(audio.getApplication()).getNextStartedService());
    }

    @Test
    public void withoutTheWriteSettingsGrantTheScreenAsksAndCarriesOnWhenGranted() throws Exception {
        allowWriteSettings(false);
        // Without the grant, choosing the notification sound for row 0 opens a dialog instead of
        // copying.
        choose(2, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(audio).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The positive button sends the user to the system's write-settings screen for this app's
        // package.
        assertEquals("package:com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS", settings.getDataString());

        allowWriteSettings(true);
        // The result code 0 is RESULT_CANCELED, yet the sound gets set, so the screen goes by the
        // grant it finds on return, not by the result code.
        audio.onActivityResult(50, 0, null);
        host.runServices();
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/track1.wav",
                defaultSound(RingtoneManager.TYPE_NOTIFICATION, asset("Audio45698/track1.wav")));

        // Refused: nothing is set.
        allowWriteSettings(false);
        choose(3, 0);
        // Declined in the dialog and still without the grant on return, so no alarm default exists
        // afterwards.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        audio.onActivityResult(50, 0, null);
        host.runServices();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM, null));
    }

    @Test
    public void withoutTheStoragePermissionTheScreenAsksWithItsReasonAndCarriesOnWhenGranted() throws Exception {
        shadowOf(audio.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Choosing the alarm for row 2 without the storage permission makes the screen request it
        // rather than copy.
        choose(3, 2);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(audio).getLastRequestedPermission().requestedPermissions[0]);
        // Replays the system's grant; the screen then carries on and copies track3.wav as the
        // alarm.
        audio.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.runServices();
        assertEquals(Environment.DIRECTORY_ALARMS + "/track3.wav",
                defaultSound(RingtoneManager.TYPE_ALARM, asset("Audio45698/track3.wav")));

        // When a rationale is due, the screen explains in a dialog before it asks.
        shadowOf(audio.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, 2);
        assertEquals(audio.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button asks again, with the request code 1 expected, the group of the
        // ringtone entry chosen.
        assertEquals(1, shadowOf(audio).getLastRequestedPermission().requestCode);
    }
}
