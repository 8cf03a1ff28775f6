/*
 * Stand-in for the Nokia sound API's Sound, which no registry serves. The phone's tone player is
 * a device: this one plays nothing, but keeps the playing and stopped states and tells its
 * listener of each change, as the game's Nokia-port sound code expects.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;

    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener soundListener) {
        listener = soundListener;
    }

    public void play(int loop) {
        changeState(SOUND_PLAYING);
    }

    public void stop() {
        changeState(SOUND_STOPPED);
    }

    public int getState() {
        return state;
    }

    private void changeState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
