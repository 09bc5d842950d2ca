/*
 * Connects a Max patch to a neural loop generator: incoming note messages build a primer clip, and
 * a bang quantizes that primer and generates a new clip on a background thread. The note method
 * collects a primer between "primer begin" and "primer end <beats>" messages, converting beat
 * times into 96-tick origin ticks. The generated sequence goes back out of outlet 0 as a begin
 * message, one message per event and an end message with its length. Status and version messages
 * share that same outlet.
 */
import com.cycling74.max.Atom;
import com.cycling74.max.MaxObject;
import com.zenvivel.deeploops.DecodeEncode;
import com.zenvivel.deeploops.Event;
import com.zenvivel.deeploops.EventSequence;
import com.zenvivel.deeploops.Generator;
import com.zenvivel.deeploops.Log;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import org.tensorflow.TensorFlow;

public class Maxglu extends MaxObject {

  private final static String TAG = "MG";

  EventSequence primer = null;
  private float temperature = 1.0f;

  private static final int REDUCED_TICKS_PER_BEAT = 8;
  private static final int ORIGIN_TICKS_PER_BEAT = 96;
  private final static String VERSION = "1.1.0";

  private boolean first = true;

  /**
   * Get the folder two levels above the location of the Jar.
   */

  private String getModelFolder() {
    // The path is built from the code source location of this class, so the model folder moves
    // with the installed jar.
    try {
      String p =
          Paths.get(this.getClass().getProtectionDomain()
              .getCodeSource().getLocation().toURI()).toString()
              + File.separator + ".." + File.separator + ".."+File.separator;
      // When the path starts with two backslashes, the drive letter is rebuilt, for example
      // "\\C\foo\.." gives drive "C\", which becomes "C:", plus "\foo\.." for "C:\foo\..".
      if ( p.indexOf("\\\\") == 0 ) {
        String drive = p.substring(2,4);
        p = drive.replace('\\',':') + p.substring(3);
      }
      Log.v( TAG, "model folder "+p );
      return p;
    } catch ( URISyntaxException e ) {
      e.printStackTrace();
    }
    // On a bad URI the empty string is returned, so callers end up with a path relative to the
    // working directory.
    return "";
  }

  public void bang() {

    // TensorFlow and version details are reported only on the first bang.
    if ( first ) {
      status( "init neural network");
      version();
      first = false;
    }

    // Get decoder
    DecodeEncode de = new DecodeEncode();
    String f = getModelFolder()+"model" + File.separator + "pickle1.pickle";

    // The pickle is loaded on every bang, before any primer work, and a missing file stops
    // generation with a status message.
    if ( ! de.loadPickle( f ) ) {
      status( "pickle file not found");
      return;
    }

    // Without a usable primer, a single pitch 36 note at tick 0 is used, one reduced tick long (12
    // origin ticks).
    if ( primer == null || primer.originLengthInTicks == 0 ) {
      Log.v(TAG, "primer not found");
      status( "no primer clip found, start with kick");
      primer = new EventSequence();
      primer.events.add( new Event( 0, 36, 0, 100 ) );
      primer.originLengthInTicks = ORIGIN_TICKS_PER_BEAT / REDUCED_TICKS_PER_BEAT;
      primer.reducedLengthInTicks = 1;
    }

    // Quantizing to 8 reduced ticks per beat must succeed before generation, otherwise the bang
    // ends with a status message.
    if (! primer.isQuantized() ) {
      if ( ! primer.quantize( REDUCED_TICKS_PER_BEAT ) ) {
        Log.e( TAG, "failed to quantize primer");
        status( "failed to read primer notes");
        return;
      }
    }

    Log.v( TAG, "primer orig len in ticks "+primer.originLengthInTicks );
    Log.v( TAG, "primer reduced len in ticks "+ primer.reducedLengthInTicks);

    // run generation asynchronously, on the primer as it is now
    EventSequence clip = primer;

    Thread t = new Thread() {
      @Override
      public void run() {

        // Calling TensorFlow.version() here surfaces a missing native library as a LinkageError
        // before the generator is built.
        try {
          // first check if everything is in order with TF installation
          TensorFlow.version();
        } catch ( LinkageError e ) {
          Log.e("deeploops", "Check out README.txt for instructions how to install deeploops.");
          status( "installation incomplete, checkout README.txt");
          return;
        }

        Generator g = new Generator( de, getModelFolder()+"model" );
        // Asks the generator for 64 with the primer of this bang and the current temperature.
        EventSequence es;
        // The finally block closes the generator even when generate throws, in which case the
        // exception leaves run and nothing is output.
        try {
          es = g.generate( clip, temperature, 64);
        } finally {
          g.close();
        }

        Log.v( TAG, "generated "+es.events.size()+" notes");

        status( "clip generated");
        outlet( 0, es );
      }
    };

    t.start();
  }

  public void version() {
    String tv = null;
    try {
      tv = TensorFlow.version();
    } catch ( LinkageError e ) {
      Log.e("deeploops", e.getMessage());
      Log.e("deeploops", "Check out README.txt for instructions how to install deeploops.");
      status( "installation incomplete, checkout README.txt");
      return;
    }
    outlet( 0, new Atom[] {
        Atom.newAtom( "version" ),
        Atom.newAtom( "TensorFlow "+ tv),
        Atom.newAtom( "Java "+System.getProperty("java.version") ),
        Atom.newAtom( "deeploops "+VERSION) } );
  }

  public void status( String msg ) {
    outlet( 0, new Atom[] {
        Atom.newAtom( "status" ),
        Atom.newAtom( msg )
    });
  }

  public void temperature( float t) {
    // Values of 0.1 or less are ignored and the previous temperature is kept; for example 0.05
    // leaves 1.0 in place.
    if ( t > 0.1f ) temperature = t;
    Log.v( TAG, "temperature "+ temperature);
  }

  public void note( Atom[] args ) {
    // Fewer than two atoms cannot form a primer command or a key and value pair, so the message is
    // dropped.
    if ( args.length < 2 )
      return;

    // handle "primer begin" and "primer end <endtime>" messages
    if ( args[0].isString() && args[0].getString().equalsIgnoreCase( "primer") ) {

      if (!args[1].isString()) {
        Log.e(TAG, "primer parse error 1");
        return;
      }

      String be = args[1].getString();
      if ( be.equalsIgnoreCase("begin")) {
        primer = new EventSequence();
      }
      else if ( be.equalsIgnoreCase("end") && args.length == 3 && ! args[2].isString() ) {
        // Integer and float end times are both accepted; for example 4 beats gives a primer length
        // of 384 origin ticks.
        float endtime;
        if ( args[2].isInt() )
          endtime = args[2].getInt();
        else
          endtime = args[2].getFloat();
        // length of the primer clip in origin ticks
        primer.originLengthInTicks = Math.round( endtime * ORIGIN_TICKS_PER_BEAT );
        Log.v( TAG, "primer endtime "+endtime+". length "+primer.originLengthInTicks );
      } else {
        Log.e(TAG, "primer parse error 2");
      }

    } else {

      // Note messages must be key and value pairs, so an odd count is rejected before the loop
      // reads args[i+1].
      if ( args.length % 2 > 0 ) {
        Log.e(TAG, "note parse error");
        return;
      }

      // Keys left out of the message keep these defaults of 0.
      int velocity = 0;
      int pitch = 0;
      float time = 0f;

      for ( int i = 0; i < args.length; i+=2 ) {
        Atom k = args[i];

        if ( k.isString() ) {
          String key = k.getString();
          Atom v = args[i+1];

          if ( v.isInt() ) {
            int value = v.getInt();

            if ( key.equalsIgnoreCase( "velocity" ) )
              velocity = value;
            if ( key.equalsIgnoreCase( "pitch" ) )
              pitch = value;
            if ( key.equalsIgnoreCase( "time" ) )
              time = value;
          }

          if ( v.isFloat() ) {
            float value = v.getFloat();

            if ( key.equalsIgnoreCase( "time" ) )
              time = value;

          }
        }
      }

      // A time of 0.1 beats gives 9.6 ticks, which is off its rounded value by 0.4, so an error is
      // logged, yet the note is still added at tick 10.
      if ( Math.abs( Math.round( time * ORIGIN_TICKS_PER_BEAT ) - time * ORIGIN_TICKS_PER_BEAT) > 0.01 )
        Log.e(TAG, "quantize error in primer clip");
      primer.events.add( new Event( Math.round( time * ORIGIN_TICKS_PER_BEAT ), pitch, 0, velocity ) );

    }
  }

  /**
   * Overloads outlet to stream an EventSequence as "note generated begin", then "note time pitch
   * velocity" per event, then "note generated end" with the length.
   */
  public void outlet(int outnum, EventSequence es) {
    outlet( outnum, new Atom[] {
        Atom.newAtom( "note" ),
        Atom.newAtom( "generated" ),
        Atom.newAtom( "begin")
    });
    for ( int i = 0; i < es.events.size(); i++ ) {
      Event e = es.events.get( i );
      outlet( outnum, new Atom[] {
          Atom.newAtom( "note")
        , Atom.newAtom( "time")
        , Atom.newAtom( e.getTick())
        , Atom.newAtom( "pitch")
        , Atom.newAtom( e.getNote())
        , Atom.newAtom( "velocity" )
        , Atom.newAtom( e.getVelocity())
      });
    }
    outlet( outnum, new Atom[] { Atom.newAtom( "note"),
        Atom.newAtom( "generated"),
        Atom.newAtom( "end"),
        Atom.newAtom( es.reducedLengthInTicks / REDUCED_TICKS_PER_BEAT )
    });
  }
}
