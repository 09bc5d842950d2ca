/*
 * Checks EventSequence loading, quantizing and writing against MIDI files in a testdata folder
 * beside the build output, plus one file built in the test itself. The expected counts,
 * resolutions and lengths come from those files.
 */
package com.zenvivel.deeploops;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Assert;
import org.junit.Test;

public class EventSequenceTest {
    private static final String TAG = "EvS.T";

    private String getDataFolder() {
        try {
            // On a malformed URI the folder is an empty string, so file names turn relative and
            // the file-based tests fail.
            return Paths.get( this.getClass().getProtectionDomain().getCodeSource().getLocation() .toURI() ).toString() + "/../testdata/";
        } catch ( URISyntaxException e ) {
            e.printStackTrace();
        }

        return "";
    }

    @Test
    public void testInvalidFile() {
        EventSequence es = new EventSequence();
        Assert.assertFalse( es.fromMidiFile( "bla.mid" ) );
    }

    @Test
    public void testBrokenMidiFile() {
        EventSequence es = new EventSequence();
        // Either invalid MIDI data or a read error makes fromMidiFile return false.
        Assert.assertFalse( es.fromMidiFile( getDataFolder() + "broken.mid" ) );
    }

    @Test
    public void testMidiOne() {
        EventSequence es = new EventSequence();
        Assert.assertTrue( es.fromMidiFile( getDataFolder() + "one.mid" ) );

        Assert.assertTrue( es.events.size() == 1 );

        // only one note here, a C.
        Event e = es.events.get( 0 );
        Assert.assertTrue( e.note == 48 );
    }

    @Test
    public void testMidiFile1() {
        EventSequence es = new EventSequence();
        Assert.assertTrue( es.fromMidiFile( getDataFolder() + "test1.mid" ) );

        Assert.assertTrue( es.events.size() == 82 );
        Assert.assertTrue(  es.originTicksPerBeat == 96 );
        Assert.assertTrue(  es.originLengthInTicks == 1517 );

        Assert.assertTrue( es.quantize(8) );

        Log.v( TAG, es.originLengthInTicks + " / " + es.originTicksPerBeat );
        Log.v( TAG, es.reducedLengthInTicks + " / " + es.reducedTicksPerBeat );

        Assert.assertTrue( es.reducedTicksPerBeat == 8 );
        // Quantizing 1517 ticks at 96 per beat to 8 steps per beat gives ceil(8 × 1517 / 96) =
        // ceil(126.42) = 127.
        Assert.assertTrue( es.reducedLengthInTicks == 127 );

        boolean found = false;

        for ( int i=0; i < es.events.size(); i++ ) {
            Event e = es.events.get( i );

            // Each original tick t maps to floor(t / 12 + 0.5), so step 4 collects notes first
            // struck at ticks 42 to 53.
            if ( e.note == 38 && e.tick == 4 )
                found = true;
        }

        Assert.assertTrue( found );
    }

    @Test
    public void testNoteOnWithoutVelocityEndsNote() throws Exception {
        // many files end a note with a NOTE_ON of velocity 0 instead of a NOTE_OFF
        Sequence sequence = new Sequence( Sequence.PPQ, 96 );
        Track track = sequence.createTrack();
        track.add( new MidiEvent( new ShortMessage( EventSequence.NOTE_ON, 36, 100 ), 0 ) );
        // The velocity-zero NOTE_ON fails fromMidiFile's data2 > 0 check, so only the first note
        // becomes an event.
        track.add( new MidiEvent( new ShortMessage( EventSequence.NOTE_ON, 36, 0 ), 12 ) );
        File f = File.createTempFile( "velocity0", ".mid" );
        f.deleteOnExit();
        MidiSystem.write( sequence, 0, f );

        EventSequence es = new EventSequence();
        Assert.assertTrue( es.fromMidiFile( f.getPath() ) );
        Assert.assertEquals( 1, es.events.size() );
    }

    @Test
    public void testMidiOneCopy() {
        String fname = getDataFolder() + "one-copy.mid";

        File old = new File( fname );
        // Deleting any earlier output makes the existence check prove this run wrote the file.
        if ( old.exists() )
            old.delete();

        EventSequence es = new EventSequence();
        es.fromMidiFile( getDataFolder() + "one.mid" );
        // toMidiFile scales ticks by originTicksPerBeat / reducedTicksPerBeat; matching them keeps
        // ticks unchanged and avoids dividing by the default zero.
        es.reducedTicksPerBeat = es.originTicksPerBeat;

        Assert.assertTrue( es.toMidiFile( fname ) );

        File f = new File( fname );
        Assert.assertTrue( f.exists() );
    }
}
