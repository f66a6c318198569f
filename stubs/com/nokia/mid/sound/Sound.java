package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (the phone's speaker), which no registry
 * serves. It keeps its data, gain and playing state, and makes no sound.
 */
public class Sound {
    private final byte[] data;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
