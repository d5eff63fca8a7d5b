package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's own Sound, which no registry serves.
 * It stands for the device's speaker: it makes no sound.
 */
public class Sound {
    public Sound(int frequency, long duration) {
    }

    public void setGain(int gain) {
    }

    /**
     * loop is ignored here; the Nokia class repeats the tone.
     */
    public void play(int loop) {
    }
}
