/*
 * Gives TrackInfoTask an asset's file descriptor in place of a path, so the inherited background
 * read returns the asset's tags.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
public class RemoteInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public RemoteInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            // The offset and length limit the read to this asset inside the package file. The
            // descriptor is closed even when this throws, and the exception still reaches the base
            // class, which returns null tags.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
