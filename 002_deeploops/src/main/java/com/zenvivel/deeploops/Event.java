/*
 * Holds one note-on as a tick, a note number, a channel and a velocity, and turns velocity-mapped
 * note numbers back into playable output: getNote folds them into the MIDI range, and getVelocity
 * gives each mapped number a fixed output velocity in place of the stored one, with 0x64 for every
 * other note.
 */
package com.zenvivel.deeploops;

public class Event {
    protected long tick;
    protected int note;
    protected int channel;
    protected int velocity;

    public Event( long tick, int note, int channel, int velocity ) {
        this.tick = tick;
        this.note = note;
        this.channel = channel;
        this.velocity = velocity;
    }

    @Override
    public String toString() {
        return "tick: " + tick + " note: " + getNote() + " velocity: " + getVelocity();
    }

    public long getTick() {
        return tick;
    }

    /**
     * We use hardcoded veloces for each velocity-mapped note
     * @return velocity for midi output
     */
    public short getVelocity() {
        switch ( note ) {
            case 136: return 0x5C;
            case 138: return 0x2A;
            case 142: return 0x5A;
            case 144: return 0x5C;
            case 146: return 0x46;
            case 236: return 0x76;
            case 238: return 0x50;
            case 242: return 0x7F;
            case 244: return 0x7F;
            case 246: return 0x66;
            case 336: return 0x7F;
            case 338: return 0x76;
            case 346: return 0x7F;
            default: return 0x64;   // If velo-mapped, notenumbers are >100
        }
    }

    public short getNote() {
        int n = note;
        // Each pass drops 100, so 336 becomes 236, then 136, then 36; numbers at or below 127 come
        // back unchanged.
        while ( n > 127 )
            n -= 100;

        return (short) n;
    }
}
