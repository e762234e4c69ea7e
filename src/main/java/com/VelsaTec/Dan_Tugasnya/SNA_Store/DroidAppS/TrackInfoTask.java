/*
 * Subclasses choose how the retriever opens a source by overriding setDataSource. doInBackground
 * reads the four tags on a worker thread, and onPostExecute hands them over on the main thread.
 * Only the first execute argument is used.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags (title, artist, album, year) in the background and hands them to the
 * listener; the subclasses tell the retriever where the track is.
 * A subclass that loads something else returns null tags and answers its own listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the track; by default the source is a file path.
     */
    protected void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception {
        // String.valueOf turns any source object into a path.
        retriever.setDataSource(String.valueOf(source));
    }

    /**
     * The four tags, or nulls when the track cannot be read.
     */
    @Override
    protected String[] doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failure while opening the source or reading the tags goes to the catch below.
            setDataSource(retriever, sources[0]);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } catch (Exception e) {
            e.printStackTrace();
            // An array of four nulls still reaches the listener, so the listener is called on
            // failure too.
            return new String[4];
        } finally {
            try {
                // The retriever is released on every path. A failure to release is only printed,
                // so it cannot replace the result.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // A null array comes only from a subclass that returns one, as TrackInfoLoader does.
        if (tags != null && listener != null) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
