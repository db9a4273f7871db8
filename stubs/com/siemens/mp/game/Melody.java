/*
 * Stand-in for the Siemens phone API, written from the game's calls only: a tune made by
 * MelodyComposer, played on its own thread through MIDP's tone generator so that the caller goes on.
 */
package com.siemens.mp.game;

import javax.microedition.media.Manager;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public class Melody {
    /** Without a sound device MIDP's tone generator prints an error for every note, so none is sent. */
    private static final boolean SOUND_DEVICE =
            AudioSystem.getSourceLineInfo(new Line.Info(SourceDataLine.class)).length > 0;
    private final int[] notes;
    private final int[] durations;

    Melody(int[] notes, int[] durations) {
        this.notes = notes;
        this.durations = durations;
    }

    public void play() {
        if (!SOUND_DEVICE) {
            return;
        }
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < notes.length; i++) {
                        Manager.playTone(notes[i], durations[i], 100);
                        Thread.sleep(durations[i]);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
