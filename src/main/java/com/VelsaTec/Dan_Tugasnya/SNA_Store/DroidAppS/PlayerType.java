/*
 * Two constants only; the enum carries no data or behaviour.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

/**
 * How the audio service plays a remote track: streamed from its link, or from the downloaded copy.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
