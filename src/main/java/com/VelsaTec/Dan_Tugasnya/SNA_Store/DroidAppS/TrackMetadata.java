/*
 * Holds one status reading of a live stream server. parse fills it from the page text, and every
 * failure maps to the one shared empty instance.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

/**
 * A live stream server's status: the line of its /7.html page.
 */
public class TrackMetadata {

    /**
     * EMPTY's fields are public and can be written, so changing an object that empty() or parse
     * returned can change every later empty result.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    /** The number of listeners the server admits. */
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The shared instance that stands for no metadata.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads a /7.html page: "current,status,peak,max,unique,bitrate,song title" in its body. Any
     * other page, or a line short of the seven fields, gives empty().
     */
    public static TrackMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        // Tags are stripped first, and the limit of 7 keeps any commas inside the title. For
        // example, "<body>5,1,10,100,8,128,Song, Live</body>" gives current 5, status 1, peak 10,
        // max 100, unique 8, bitrate 128 and title "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            // The page has no separate limit field, so the limit copies the max.
            metadata.listenerLimit = metadata.maxListeners;
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            // A non-number in any of the six numeric fields gives empty() rather than a partly
            // filled object.
            return EMPTY;
        }
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
