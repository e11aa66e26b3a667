package com.tornelio.milindgaba;

/**
 * The playback side of the audio cache, as an activity holds it.
 */
public interface AudioCachePlayback {
}
