/*
 * Stand-in for the Siemens phone API, written from the game's calls only: collects notes into a
 * Melody. Note n is the MIDI note 60 + n (0 is middle C); length l lasts a whole note (four beats
 * at the set tempo) divided by 2 to the power l.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {
    private int bpm = 120;
    private final Vector notes = new Vector();
    private final Vector durations = new Vector();

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes.addElement(new Integer(60 + note));
        durations.addElement(new Integer(4 * 60000 / bpm >> length));
    }

    public Melody getMelody() {
        int[] n = new int[notes.size()];
        int[] d = new int[n.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = ((Integer) notes.elementAt(i)).intValue();
            d[i] = ((Integer) durations.elementAt(i)).intValue();
        }
        return new Melody(n, d);
    }

    public void resetMelody() {
        notes.removeAllElements();
        durations.removeAllElements();
    }
}
