/*
 * Prints a text snapshot of the running app: the launcher's title and entries, then the audio
 * screen's title, the playing track with its current and total times, and the numbered playlist
 * rows.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity, opens the
 * audio screen from it as a tap would, does the host's part for the services, and prints what
 * the screens show. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // AppHost comes first because its constructor resets shared state and sets up the services
        // before any screen opens.
        AppHost host = new AppHost();
        Audio45698 audio = host.openAudioScreen();
        // This is the same list that openAudioScreen tapped, the first child of the content view.
        ListView list = (ListView) ((ViewGroup) host.launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + host.launcher.getTitle());
        for (int index = 0; index < list.getCount(); index++) {
            System.out.println("  " + list.getItemAtPosition(index));
        }
        System.out.println("== " + audio.getSupportActionBar().getTitle());
        System.out.println("  now playing: " + ((TextView) audio.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) audio.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) audio.findViewById(R.id.time_total)).getText());
        RecyclerView tracks = (RecyclerView) audio.findViewById(R.id.recycler);
        // getChildCount counts only the rows currently laid out, so a long playlist prints only
        // the part that is shown.
        for (int index = 0; index < tracks.getChildCount(); index++) {
            System.out.println("  " + (index + 1) + ". " + ((TextView) tracks.getChildAt(index)).getText());
        }
    }
}
