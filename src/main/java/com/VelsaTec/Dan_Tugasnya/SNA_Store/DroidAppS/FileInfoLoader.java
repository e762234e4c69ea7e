/*
 * Overrides only how the retriever is pointed at a URI; everything else comes from TrackInfoTask.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URI: a link is read over the network, anything else as a path.
 */
public class FileInfoLoader extends TrackInfoTask<String> {

    public FileInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) throws Exception {
        // The prefix test is case-sensitive. Web links use the overload that takes a header map,
        // passed empty here, and all other URIs go to the inherited handling.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            super.setDataSource(retriever, uri);
        }
    }
}
