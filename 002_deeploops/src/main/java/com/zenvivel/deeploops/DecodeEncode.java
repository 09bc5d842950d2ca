package com.zenvivel.deeploops;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.modules.cPickle;

/**
 * Given a "pickle" file, encode an EventSequence into a one-hot encoded list
 * of floats, and from an index, generate a list of events.
 *
 * A 'pickle' file is indeed a file that was pickled in python.
 * It contains a dict that contains:
 * events_in_use
 * notes_in_use
 *
 * A class index in the classifier corresponds to an index in events_in_use.
 * events_in_use is a list of bitfields. Each bitfields with a positive bit
 * at position X, means that note notes_in_use[X] plays in the event.
 */

public class DecodeEncode {

    String pickleFile = "";
    List<BigInteger> eventList = new ArrayList<>();
    List<BigInteger> noteList = new ArrayList<>();

    /**
     * Clears both lists before reading, so a failed read leaves them empty and getNumOfClasses()
     * returns 0. The file text is rejoined with "\n" and handed to cPickle.loads, which must yield
     * a dict or the cast throws.
     */
    public boolean loadPickle( String fname ) {
        File fl = new File( fname );
        StringBuilder strBuilder = new StringBuilder();

        eventList.clear();
        noteList.clear();

        try {
            String line;
            BufferedReader reader = new BufferedReader( new FileReader( fl ) );

            while ( (line = reader.readLine() ) != null )
                strBuilder.append( line ).append( "\n" );

            reader.close();
        } catch (FileNotFoundException e) {
            Log.e( TAG, fname + " not found. " + e.getMessage() );
            return false;
        } catch (IOException e) {
            Log.e( TAG, fname + " cannot be read. " + e.getMessage() );
            return false;
        }

        // Set only after the read succeeded.
        pickleFile = fname;

        PyString pyStr = new PyString(strBuilder.toString());
        PyDictionary pickContent = (PyDictionary) cPickle.loads( pyStr );
        ConcurrentMap<PyObject, PyObject> aMap = pickContent.getMap();

        //now convert it again...
        for ( Map.Entry<PyObject, PyObject> entry : aMap.entrySet() ) {
            String key = entry.getKey().toString();

            if ( key.equalsIgnoreCase( "events_in_use" ) ) {
                PyList eventListPy = (PyList) entry.getValue();
                for ( int i=0; i < eventListPy.size(); i++ )
                    eventList.add( (BigInteger) eventListPy.get( i ) );
            }

            if ( key.equalsIgnoreCase( "notes_in_use" ) ) {
                PyList noteListPy = (PyList) entry.getValue();
                for ( int i=0; i < noteListPy.size(); i++ )
                    noteList.add( (BigInteger) noteListPy.get( i ) );
            }
        }

        return true;
    }

    /**
     * encode the events at `tick` of an EventSequence, `es`, into
     * a class index. The list of classes is
     * stored in `eventList`
     * @param tick the step to encode
     * @return class index, or -1 if encoding failed
     */
    int encodeStep( EventSequence es, long tick ) {
        if ( es.reducedLengthInTicks == 0 ) {
            // this means that we don't know how many steps
            // are in the pattern. It means that it hasn't been
            // quantized yet.
            Log.e( TAG, es.originFile + " should be quantized first." );
            return -1;
        }

        // A tick equal to reducedLengthInTicks is still accepted; only ticks beyond it are
        // rejected.
        if ( tick > es.reducedLengthInTicks ) {
            Log.e( TAG, es.originFile + ": encoding failed, tick outside of Midi file." );
            return -1;
        }

        // Bit N is set when noteList[N] plays at this tick. For example, notes at indexes 0 and 2
        // give 0b101 = 5. A tick with no events gives 0, which must itself be listed in eventList.
        long bitfield = 0;

        for ( int i=0; i < es.events.size(); i++ ) {
            Event e = es.events.get( i );

            if ( e.tick == tick ) {
                int mappedNote = mapVeloInPitch( e );
                int index = indexInList( noteList, mappedNote );
                if ( index == -1 ) {
                    // this note is not in the notelist
                    Log.e( TAG, es.originFile + ": note " + mappedNote + " not found in indexed list of notes.");
                    return -1;
                }
                // Java masks the shift count to 6 bits, so indexes of 64 or more reuse lower bits.
                // Repeated notes at one tick set the same bit once.
                bitfield |= 1L << index;
            }
        }

        int index = indexInList( eventList, bitfield );
        if ( index == -1 ) {
            // this event is not indexed
            Log.e( TAG, es.originFile + ": event " + bitfield + " not found in indexed list of events." );
            return -1;
        }
        return index;
    }

    /**
     * Some notes are mapped to a different note number depending on
     * their velocity.
     * DO NOT forget to re-train model when changing list.
     * @param e event containing note
     * @return if the note is velocity-mapped, the mapped note, else the note
     */
    int mapVeloInPitch( Event e ) {
        // Velocity tiers add 100, 200 or 300 to the note, and Event.getNote strips them again. For
        // example, a kick at velocity 120 gives 236, which plays back as 36. The tests are strict,
        // so a kick at velocity 123 maps to 236, not 336.
        int mappedNote = e.note;
        switch ( e.note ) {
            // kick
            case 36:{
                if ( e.velocity > 123 )
                    mappedNote = 336;
                else if ( e.velocity > 115 )
                    mappedNote = 236;
                else
                    mappedNote = 136;
                break;
            }

            // snare
            case 38:{
                if ( e.velocity > 97 )
                    mappedNote = 338;
                else if ( e.velocity > 62 )
                    mappedNote = 238;
                else
                    mappedNote = 138;
                break;
            }

            // closed-hh
            case 42:{
                if ( e.velocity > 123 )
                    mappedNote = 242;
                else
                    mappedNote = 142;
                break;
            }
            // pedal-hh
            case 44:{
                if ( e.velocity > 123 )
                    mappedNote = 244;
                else
                    mappedNote = 144;
                break;
            }
            // open-hh
            case 46:{
                if ( e.velocity > 123 )
                    mappedNote = 346;
                else if ( e.velocity > 85 )
                    mappedNote = 246;
                else
                    mappedNote = 146;
                break;
            }
        }

        return mappedNote;
    }

    /**
     * @param needle number to find within haystack
     * @return position of `needle` in haystack, or -1
     */
    int indexInList( List<BigInteger> haystack, long needle ) {
        // Linear scan that returns the first match. BigInteger.longValue keeps only the low 64
        // bits.
        for ( int i=0; i < haystack.size(); i++ ) {
            if ( haystack.get( i ).longValue() == needle )
                return i;
        }
        return -1;
    }

    int getNumOfClasses() {
        return eventList.size();
    }

    /**
     * @param es
     * @return one-hot encoded step followed by a binary step counter
     */
    float[] eventsToInput( EventSequence es, int step ) {
        // Returns null rather than an empty array when no pickle has been loaded.
        if ( getNumOfClasses() == 0 ) {
            Log.e( TAG, "eventsToInput: pickle file should be loaded first" );
            return null;
        }

        // offset any cntr parameters
        int offset = 0;
        int noc = getNumOfClasses();
        // Layout: noc one-hot slots, then NUM_BINARY_CNTR counter slots. After the zeroing loop,
        // offset equals noc.
        float[] input = new float[ noc + NUM_BINARY_CNTR ];

        // then add the current step
        for ( int i=0; i < noc; i++ )
            input[ offset++ ] = 0;

        // If encoding fails, the one-hot part stays all zeros and the counter is still written.
        int encoded = encodeStep( es, step );
        if ( encoded >= 0 )
            input[ encoded ] = 1;

        // now the cntrs
        // send each position in a 6-bit 1-coded number
        int stepNumber = step + 1;
        // Counter bits go least significant first, with 1 for a set bit and -1 for a clear one.
        // For step 4, stepNumber 5 = 0b101 gives [1,-1,1,-1,-1,-1]. Only the low 6 bits are sent,
        // so step 63 (64) encodes like an all-clear counter.
        for ( int i=0; i < NUM_BINARY_CNTR; i++ ) {
            if ( ( stepNumber >> i ) % 2 > 0 )
                input[ offset ] = 1;
            else
                input[ offset ] = -1;

            offset++;
        }

        return input;
    }

    /**
     * @param ci <b>class index</b> of events array in pickle. These events
     * are combined to form one step in MIDI.
     * @return MIDI events
     */
    Event[] classIndexToEvents( int ci, int step ) {
        // ci must be a valid index into eventList. A value of 0 (an empty step) yields null, not
        // an empty array.
        long value = eventList.get( ci ).longValue();
        long bitfield = 1;
        int cnt = 0; // we assume the noteList is not more than 63 steps long.

        if ( value == 0 )
            return null;

        ArrayList<Event> events = new ArrayList<>();

        // Walks the bits from least significant up; bit cnt selects noteList[cnt]. For value 5,
        // that is noteList[0] and noteList[2].
        while ( bitfield <= value ) {
            if ( ( bitfield & value ) > 0L ) {
                long note = noteList.get( cnt ).longValue();
                // The stored note is the mapped number, e.g. 236. Output velocity comes from
                // Event.getVelocity, not from the 100 passed here.
                events.add( new Event( step, (int) note, 0, 100 ) );
            }

            cnt += 1;
            bitfield = bitfield << 1;
        }

        return events.toArray(new Event[] {});
    }

    /**
     * choose next step of sequence, based on the softmax
     * @param es sequence. It will be modified.
     * @param softmax this call is made on the output of the
     *                final dense layer.
     * @return class index that represents the chosen step.
     */
    int extendEventSequence( EventSequence es, float[] softmax ) {

        // draw
        int len = softmax.length;
        // Cumulative draw with rnd in [0,1): the first class whose running sum reaches rnd wins.
        // If the softmax sums to less than rnd, es is left untouched and len - 1 is returned.
        double rnd = Math.random();
        double sum = 0;
        int draw;

        for ( draw=0; draw < len; draw++ ) {
            sum += softmax[ draw ];

            if ( sum >= rnd )
                break;
        }

        // nothing was drawn, the sequence stays unchanged
        if ( draw == len )
            return len - 1;

        // class 0 is an empty step, there are no events to add
        if ( draw != 0 ) {
            // New events land on tick reducedLengthInTicks, the step right after the current end.
            Event[] events = classIndexToEvents( draw, es.reducedLengthInTicks );
            if ( events != null )
                for ( int i=0; i < events.length; i++ )
                    es.events.add( events[ i ] );
        }

        // The length grows even for class 0, so an empty step still advances the sequence.
        es.reducedLengthInTicks += 1;

        return draw;
    }

    private static final String TAG = "DcEc";
    private static final int NUM_BINARY_CNTR = 6;
}
