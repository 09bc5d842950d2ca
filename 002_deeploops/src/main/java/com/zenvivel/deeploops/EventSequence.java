package com.zenvivel.deeploops;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * An Event sequence is a collection of MIDI events.
 * As such, it is a group of NOTE_OFFS or NOTE_ONS,
 * together with a channel and a velocity.
 *
 * There are events specific to recording that we're ignoring
 * where relevant.
 *
 * Internal representation of the MIDI file is simplified so that
 * all events are only NOTE_ON. Those are quantized so that moments
 * in time are related to the beat.
 */

public class EventSequence {

    public ArrayList< Event > events = new ArrayList<>();
    public long originLengthInTicks = 0;
    /**
     * Overwritten with the file's resolution by fromMidiFile.
     */
    long originTicksPerBeat = 0x60;     // a tick is 1/96 th of a beat (i.e. a 1/4 note).
    int originFileType = 0;
    /**
     * 0 means not quantized; isQuantized and encodeStep both rely on this.
     */
    public int reducedLengthInTicks = 0;
    long reducedTicksPerBeat = 0;
    float ppq = 0;
    public String originFile = "";

    public boolean fromMidiFile( String fname ) {
        Sequence sequence = null;

        try {
            sequence = MidiSystem.getSequence( new File( fname ) );
        } catch ( InvalidMidiDataException e ) {
            Log.e( TAG, fname + " contains invalid midi data " + e.getMessage() );
            return false;
        } catch (IOException e) {
            Log.e( TAG, fname + " cannot be read. " + e.getMessage() );
            return false;
        }

        Log.v( TAG, fname + " length in ticks " + sequence.getTickLength() );

        // implemented only for PPQ format. With SMPTE, Ticks are a fraction of a second
        if ( sequence.getDivisionType() != Sequence.PPQ ) {
            Log.e( TAG, fname + " SMPTE timing not supported. " );
            return false;
        }

        originFile = fname;

        originLengthInTicks = sequence.getTickLength();
        originTicksPerBeat = sequence.getResolution();
        // The first file type that can write this sequence; toMidiFile reuses it.
        originFileType = MidiSystem.getMidiFileTypes( sequence )[ 0 ];

        // first, we will get all of the events in each track
        int trackNumber = 0;
        // events is not cleared here, so a track only replaces the kept events when it has more
        // note-ons. On a tie, the earlier track stays.
        for ( Track track :  sequence.getTracks() ) {
            ArrayList< Event > tmpSequence = new ArrayList<>();
            tmpSequence.clear();
            trackNumber++;

            Log.v( TAG, "Reading " + fname + " Track " + trackNumber + " size " + track.size() );

            for ( int eventIndex=0; eventIndex < track.size(); eventIndex++ ) {
                MidiEvent event = track.get( eventIndex );
                MidiMessage message = event.getMessage();

                if ( message instanceof ShortMessage ) {
                    ShortMessage sm = (ShortMessage) message;

                    // getCommand drops the channel bits. A NOTE_ON with velocity 0 counts as a
                    // note-off and is skipped. Every kept event is stored with channel 10.
                    if ( sm.getCommand() == NOTE_ON && sm.getData2() > 0 ) {
                        Event e = new Event( event.getTick(), sm.getData1(), 10, sm.getData2() );
                        tmpSequence.add( e );
                    } else if ( sm.getCommand() != NOTE_OFF ) {
                        // other commands are ignored
                    }
                }
            }

            // we only take the longest track
            if ( tmpSequence.size() > events.size() ) {
                Log.v( TAG, "Events in track " + trackNumber + ": " + tmpSequence.size() );
                events.clear();
                events = tmpSequence;
            }
        }

        return true;
    }

    /**
     * Quantize sequence of events. Ticks are reduced and events are forced to
     * dictated number of ticks per beat.
     * @param stepsPerBeat
     * @return true if quantization succeeded, false otherwise.
     */
    public boolean quantize( int stepsPerBeat ) {
        if ( events.size() == 0 )
            return false;

        if ( originTicksPerBeat == 0 )
            return false;

        reducedTicksPerBeat = stepsPerBeat;
        // For example, with 96 ticks per beat, 4 steps per beat and 384 ticks this gives
        // ceil(16.0) = 16 steps.
        reducedLengthInTicks = (int)Math.ceil( (float)( stepsPerBeat * originLengthInTicks ) / originTicksPerBeat );

        // now we look for each event
        for ( Event me : events ) {
            // adding 0.5 before flooring rounds to the nearest step.
            long quant = (long)Math.floor( (float)( stepsPerBeat * me.tick ) / originTicksPerBeat + QUANTIZE_CUTOFF );

            me.tick = quant;
        }

        return true;
    }

    public boolean toMidiFile( String fname ) {

        try {
            // initialize a while new Sequence
            Sequence sequence = new Sequence( Sequence.PPQ, (int)originTicksPerBeat );

            // create an empty track
            Track track = sequence.createTrack();

            // now we add events
            for ( Event e : events ) {
                int status = NOTE_ON;
                int note = e.getNote();
                int velocity = e.getVelocity();
                // Maps a step back to source ticks: 96 * 2 / 4 = 48. reducedTicksPerBeat must be
                // set by quantize first, since long division by 0 throws ArithmeticException.
                long tick = originTicksPerBeat * e.tick / reducedTicksPerBeat;

                // The three-argument ShortMessage writes on channel 0. getNote keeps the note
                // within 0..127.
                ShortMessage msg = new ShortMessage( status, note, velocity );
                MidiEvent addMe = new MidiEvent( msg, tick );
                track.add( addMe );

                // recording mandates a note off event.
                status = NOTE_OFF;

                // the velocity is copied to the note off event.
                msg = new ShortMessage( status, note, velocity );
                // The note-off follows an eighth of a beat later, e.g. 96 / 8 = 12 ticks.
                addMe = new MidiEvent( msg, tick + originTicksPerBeat / 8 );

                track.add( addMe );
            }

            try {
                MidiSystem.write( sequence, originFileType, new File( fname ) );
            } catch (IOException e) {
                Log.e( TAG, "failed to write MIDI to " + fname );
                return false;
            }
        } catch (InvalidMidiDataException e) {
            Log.e( TAG, "Invalid midi data " + e.getMessage() );
            return false;
        }

        return true;
    }

    EventSequence copy() {
        EventSequence copy = new EventSequence();
        // ArrayList.clone is shallow, so both sequences share the same Event objects. Quantizing
        // the copy also changes the original's ticks.
        copy.events = (ArrayList< Event >) events.clone();
        copy.originLengthInTicks = originLengthInTicks;
        copy.originTicksPerBeat = originTicksPerBeat;
        copy.originFileType = originFileType;
        copy.reducedLengthInTicks = reducedLengthInTicks;
        copy.reducedTicksPerBeat = reducedTicksPerBeat;
        copy.ppq = ppq;
        copy.originFile = originFile;

        return copy;
    }

    public boolean isQuantized() {
        if ( reducedLengthInTicks > 0 )
            return true;

        return false;
    }

    public static final int NOTE_ON = 0x90;
    public static final int NOTE_OFF = 0x80;
    public static final String[] NOTE_NAMES = { "C", "C#", "D", "D#", "E",
            "F", "F#", "G", "G#", "A", "A#", "B" };

    static final float QUANTIZE_CUTOFF = 0.5f;
    private static final String TAG = "EvS";
}
