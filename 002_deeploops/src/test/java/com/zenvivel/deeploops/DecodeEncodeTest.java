/*
 * Checks DecodeEncode against the pickle1.pickle model file, so most expected indices depend on
 * that file's contents: its first note is 37 and its first two event bitfields are 0 and 1. A
 * shared fixture sequence feeds the encoding tests, the decoding tests read classes straight from
 * the loaded lists, and the sampling tests build hand-made softmax arrays.
 */
package com.zenvivel.deeploops;

import java.net.URISyntaxException;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

public class DecodeEncodeTest {
    private static final String TAG = "DcEc.T";

    private String getDataFolder() {
        try {
            // Resolves the model folder two levels above the compiled test classes' location; on a
            // malformed URI it falls back to an empty string, so the file name becomes relative
            // and loading then fails.
            return Paths.get( this.getClass().getProtectionDomain().getCodeSource().getLocation() .toURI() ).toString() + "/../../model/";
        } catch ( URISyntaxException e ) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Loads the pickle into the given decoder before building the sequence, because encodeStep
     * looks notes and bitfields up in that decoder's lists.
     */
    private EventSequence createTestSequence( DecodeEncode decoder ) {
        String f = getDataFolder() + "pickle1.pickle";
        Assert.assertTrue( decoder.loadPickle(f) );

        EventSequence es = new EventSequence();
        es.originFile = "testdata1";
        // Tick 17 holds note 142, which mapVeloInPitch leaves unchanged, plus note 37; tick 16
        // holds only 37; tick 15 is empty.
        es.events.add( new Event( 17L, 142, 0, 100 ) );
        es.events.add( new Event( 17L, 37, 0, 100 ) );
        es.events.add( new Event( 16L, 37, 0, 100 ) );
        // A nonzero length lets encodeStep pass its quantization check, and ticks 15 to 17 stay
        // within it.
        es.reducedLengthInTicks = 33;
        return es;
    }

    @Test
    public void testInvalidFile() {
        DecodeEncode decoder = new DecodeEncode();
        // Relies on no file named bla.mid in the working folder, so the FileNotFoundException path
        // returns false.
        Assert.assertFalse( decoder.loadPickle( "bla.mid" ) );
    }

    @Test
    public void testPickle1() {
        DecodeEncode decoder = new DecodeEncode();
        String f = getDataFolder() + "pickle1.pickle";
        Assert.assertTrue( decoder.loadPickle(f) );
        assert decoder.noteList.get( 0).longValue() == 37;
        assert decoder.eventList.get( 0).longValue() == 0;
        assert decoder.eventList.get( 1).longValue() == 1;
    }

    @Test
    public void testMapVelo() {
        DecodeEncode decoder = new DecodeEncode();
        Event event = new Event( 1, 36, 0, 100 );
        Assert.assertTrue( decoder.mapVeloInPitch( event ) == 136 );

        event = new Event( 1, 37, 0, 100 );
        Assert.assertTrue( decoder.mapVeloInPitch( event ) == 37 );
    }

    @Test
    public void testEncodeStep() {
        DecodeEncode decoder = new DecodeEncode();
        EventSequence es = createTestSequence( decoder );

        // Note 37 sits at note index 0, giving bitfield 1, which is event class 1; tick 15 has no
        // events, so bitfield 0 gives class 0; tick 17 combines two notes into a bitfield the
        // pickle lists at class 47.
        long encoded = decoder.encodeStep( es, 16 );
        Assert.assertTrue( encoded == 1 );
        encoded = decoder.encodeStep( es, 15L );
        Assert.assertTrue( encoded == 0 );
        encoded = decoder.encodeStep( es, 17L );
        Assert.assertTrue( encoded == 47 );
    }

    @Test
    public void testEventsToInput15() {
        DecodeEncode decoder = new DecodeEncode();
        EventSequence es = createTestSequence( decoder );

        float[] input = decoder.eventsToInput( es, 15 );
        int n = decoder.getNumOfClasses();

        // The array holds one slot per class plus six counter slots; step 15 becomes step number
        // 16, binary 010000, so, least significant bit first, only the fifth counter slot is 1 and
        // the rest are -1.
        Assert.assertTrue( input.length == n + 6 );

        // input must have one with zeros elsewhere
        Assert.assertTrue( input[0] == 1 );
        for ( int i=1; i < n; i++ )
            Assert.assertTrue( input[ i ] == 0 );

        // counters
        Assert.assertTrue( input[ n ] == -1 );
        Assert.assertTrue( input[ n+1 ] == -1 );
        Assert.assertTrue( input[ n+2 ] == -1 );
        Assert.assertTrue( input[ n+3 ] == -1 );
        Assert.assertTrue( input[ n+4 ] == 1 );
        Assert.assertTrue( input[ n+5 ] == -1 );
    }

    @Test
    public void testEventsToInput16() {
        DecodeEncode decoder = new DecodeEncode();
        EventSequence es = createTestSequence( decoder );

        float[] input = decoder.eventsToInput( es, 16 );
        int n = decoder.getNumOfClasses();

        Assert.assertTrue( input.length == n + 6 );

        // input must have one with zeros elsewhere
        Assert.assertTrue( input[0] == 0 );
        // Step 16 encodes to class 1, and its step number 17 is binary 010001, which sets the
        // first and fifth counter slots.
        Assert.assertTrue( input[1] == 1 );
        for ( int i=2; i < n; i++ )
            Assert.assertTrue( input[ i ] == 0 );

        // counters
        Assert.assertTrue( input[ n ] == 1 );
        Assert.assertTrue( input[ n+1 ] == -1 );
        Assert.assertTrue( input[ n+2 ] == -1 );
        Assert.assertTrue( input[ n+3 ] == -1 );
        Assert.assertTrue( input[ n+4 ] == 1 );
        Assert.assertTrue( input[ n+5 ] == -1 );
    }

    @Test
    public void testEventsToInput17() {
        DecodeEncode decoder = new DecodeEncode();
        EventSequence es = createTestSequence( decoder );

        float[] input = decoder.eventsToInput( es, 17 );
        int n = decoder.getNumOfClasses();

        // input must have one with zeros elsewhere
        for ( int i=0; i < n; i++ ) {
            // Only class 47 is hot for step 17, and step number 18, binary 010010, sets the second
            // and fifth counter slots.
            if ( i == 47 )
                Assert.assertTrue( input[ i ] == 1 );
            else
                Assert.assertTrue( input[ i ] == 0 );
        }

        // counters
        Assert.assertTrue( input[ n ] == -1 );
        Assert.assertTrue( input[ n+1 ] == 1 );
        Assert.assertTrue( input[ n+2 ] == -1 );
        Assert.assertTrue( input[ n+3 ] == -1 );
        Assert.assertTrue( input[ n+4 ] == 1 );
        Assert.assertTrue( input[ n+5 ] == -1 );
    }

    @Test
    public void testClassIndexToEvents() {
        DecodeEncode decoder = new DecodeEncode();
        String f = getDataFolder() + "pickle1.pickle";
        Assert.assertTrue( decoder.loadPickle(f) );

        // empty event
        Assert.assertTrue( decoder.classIndexToEvents( 0, 0 ) == null );

        // typical event
        Event[] events = decoder.classIndexToEvents( 1, 22 );
        // Class 0 holds bitfield 0, which comes back as null; class 1 has only bit 0 set, so it
        // yields one event with the first listed note and the requested step as its tick.
        Assert.assertTrue( events.length == 1 );
        Assert.assertTrue( events[ 0 ].note == 37 );
        Assert.assertTrue( events[ 0 ].tick == 22 );

        // multi event
        events = decoder.classIndexToEvents( 7, 8 );
        Assert.assertTrue( events.length == 2 );
        // Events come out in rising bit order, so the lower note index yields note 47 before 49.
        Assert.assertTrue( events[ 0 ].note == 47 );
        Assert.assertTrue( events[ 1 ].note == 49 );
    }

    @Test
    public void testExtendEventSequence1() {
        DecodeEncode decoder = new DecodeEncode();
        String f = getDataFolder() + "pickle1.pickle";
        decoder.loadPickle(f);

        float[] softmax = new float[ 10 ];
        for ( int i=0; i < softmax.length; i++ )
            softmax[ i ] = 0.0f;
        // The cumulative sum reaches 0.5 at index 3 and 1.0 at index 6, so a draw up to 0.5 stops
        // at 3 and a larger one at 6; either way the length grows by one.
        softmax[ 3 ] = 0.5f;
        softmax[ 6 ] = 0.5f;

        EventSequence es = createTestSequence( decoder );
        int len = es.reducedLengthInTicks;
        int drawn = decoder.extendEventSequence( es, softmax );
        Assert.assertTrue( drawn == 3 || drawn  == 6 );
        Assert.assertTrue( es.reducedLengthInTicks == len + 1 );
    }

    @Test
    public void testExtendEventSequence2() {
        DecodeEncode decoder = new DecodeEncode();
        String f = getDataFolder() + "pickle1.pickle";
        decoder.loadPickle(f);

        float[] softmax = new float[ 10 ];
        for ( int i=0; i < softmax.length; i++ )
            softmax[ i ] = 0.0f;
        // With all weight on class 0 the cumulative sum is 1.0 at the first index, so class 0 is
        // drawn, and as the empty step it adds no events but still extends the length.
        softmax[ 0 ] = 1.0f;

        EventSequence es = createTestSequence( decoder );
        int size = es.events.size();
        int len = es.reducedLengthInTicks;
        int drawn = decoder.extendEventSequence( es, softmax );
        Assert.assertTrue( drawn == 0);
        Assert.assertTrue( es.reducedLengthInTicks == len + 1 );
        Assert.assertTrue( size == es.events.size() );
    }
}
