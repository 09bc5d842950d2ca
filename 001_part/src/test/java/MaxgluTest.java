import com.cycling74.max.Atom;
import com.cycling74.max.MxjHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.tensorflow.TensorFlow;

public class MaxgluTest {

  /**
   * What Maxglu sends in place of each reply when TensorFlow can't load, as testWithoutTensorFlow
   * expects.
   */
  private static final String INCOMPLETE = "status installation incomplete, checkout README.txt";

  /**
   * Maxglu as mxj loads it, with what it sends out of its outlet kept one message a line.
   */
  public static class Recorder extends Maxglu {
    final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

    @Override
    public void outlet( int outnum, Atom[] message ) {
      // Atoms joined with single spaces, so one message compares as one string, e.g. "note time 4
      // pitch 38 velocity 100".
      sent.add( Arrays.stream( message ).map( String::valueOf )
          .collect( Collectors.joining( " " ) ) );
    }

    /**
     * Messages are sent in order; one with no matching public method throws NoSuchMethodException
     * and fails the test.
     */
    void send( String... messages ) throws Exception {
      for ( String message : messages )
        MxjHost.send( this, message );
    }

    String next() throws InterruptedException {
      // generation runs on its own thread, and slowly under emulation
      String line = sent.poll( 10, TimeUnit.MINUTES );
      Assert.assertNotNull( "nothing sent", line );
      return line;
    }
  }

  /**
   * Calling into TensorFlow loads its native library; a LinkageError means it can't load, and the
   * tests that need the network are then skipped.
   */
  private static boolean tensorFlowLoads() {
    try {
      TensorFlow.version();
      return true;
    } catch ( LinkageError e ) {
      return false;
    }
  }

  /**
   * What the first bang sends before the rest: a status and the versions.
   */
  private static void assertFirstBang( Recorder mg ) throws InterruptedException {
    Assert.assertEquals( "status init neural network", mg.next() );
    Assert.assertTrue( mg.next().startsWith( "version " ) );
  }

  /**
   * What a bang sends once the network has run: the clip, the primer's first note first.
   * @return the clip's notes
   */
  private static List<String> assertClip( Recorder mg, String firstNote )
      throws InterruptedException {
    Assert.assertEquals( "status clip generated", mg.next() );
    Assert.assertEquals( "note generated begin", mg.next() );
    Assert.assertEquals( firstNote, mg.next() );
    List<String> notes = new ArrayList<>();
    notes.add( firstNote );
    String line;
    // The loop stops at the first line that is not a note, which must be the end marker.
    while ( ( line = mg.next() ).startsWith( "note time " ) ) {
      Assert.assertTrue( line, line.matches( "note time \\d+ pitch \\d+ velocity \\d+" ) );
      notes.add( line );
    }
    Assert.assertEquals( "note generated end 8", line );
    return notes;
  }

  @Test
  public void testRecordPrimer() throws Exception {
    Recorder mg = new Recorder();
    // time in beats, stored at round(time x 96); the note with an odd number of words is refused
    mg.send(
        "note primer begin",
        "note time 0.33 pitch 38 velocity 100",
        "note time 2 pitch 36 velocity 90",
        "note time 3 pitch 42 velocity",
        "note primer end 4" );

    Assert.assertEquals( 2, mg.primer.events.size() );
    // 0.33 x 96 = 31.68 rounds to 32, beat 2 gives 192 and the end at beat 4 gives 384; the
    // refused third note is not stored.
    Assert.assertEquals( 32, mg.primer.events.get( 0 ).getTick() );
    Assert.assertEquals( 38, mg.primer.events.get( 0 ).getNote() );
    Assert.assertEquals( 192, mg.primer.events.get( 1 ).getTick() );
    Assert.assertEquals( 384, mg.primer.originLengthInTicks );
  }

  @Test
  public void testBangWithPrimer() throws Exception {
    Assume.assumeTrue( tensorFlowLoads() );
    Recorder mg = new Recorder();
    // The primer's note at half a beat is step 4 once quantized to 8 steps a beat.
    mg.send(
        "note primer begin",
        "note time 0.5 pitch 38 velocity 100",
        "note primer end 4",
        "temperature 1.5",
        "bang" );

    assertFirstBang( mg );
    // the primer, quantized to 8 steps a beat, comes first
    assertClip( mg, "note time 4 pitch 38 velocity 100" );
  }

  @Test
  public void testBangWithoutPrimer() throws Exception {
    Assume.assumeTrue( tensorFlowLoads() );
    Recorder mg = new Recorder();
    mg.send( "bang" );

    assertFirstBang( mg );
    Assert.assertEquals( "status no primer clip found, start with kick", mg.next() );
    assertClip( mg, "note time 0 pitch 36 velocity 100" );
  }

  @Test
  public void testTemperature() throws Exception {
    Assume.assumeTrue( tensorFlowLoads() );
    Recorder mg = new Recorder();
    mg.send(
        "note primer begin",
        "note time 0 pitch 36 velocity 100",
        "note primer end 1",
        "temperature 100",
        "temperature 0.1",
        "bang" );

    assertFirstBang( mg );
    // At a temperature of 1 the network repeats the one-beat primer, a kick on each beat; at 100,
    // kept since 0.1 is ignored, it draws its steps almost at random.
    List<String> kicks = new ArrayList<>();
    kicks.add( "note time 0 pitch 36 velocity 100" );
    // Steps 8 to 56: with the kick at 0 that is eight kicks, one a beat over 64 steps.
    for ( int step = 8; step < 64; step += 8 )
      kicks.add( "note time " + step + " pitch 36 velocity 92" );
    // This only checks that the clip differs from the repeated kicks, so it holds for any draw but
    // that exact one.
    Assert.assertNotEquals( kicks, assertClip( mg, kicks.get( 0 ) ) );
  }

  @Test
  public void testVersion() throws Exception {
    Assume.assumeTrue( tensorFlowLoads() );
    Recorder mg = new Recorder();
    mg.send( "version" );

    Assert.assertTrue( mg.next().matches( "version TensorFlow \\S+ Java \\S+ deeploops 1\\.1\\.0" ) );
  }

  @Test
  public void testWithoutTensorFlow() throws Exception {
    // Runs only where TensorFlow can't load, the opposite of the tests above.
    Assume.assumeFalse( tensorFlowLoads() );
    Recorder mg = new Recorder();
    mg.send(
        "version",
        "bang" );

    Assert.assertEquals( INCOMPLETE, mg.next() );
    Assert.assertEquals( "status init neural network", mg.next() );
    Assert.assertEquals( INCOMPLETE, mg.next() );
    Assert.assertEquals( "status no primer clip found, start with kick", mg.next() );
    Assert.assertEquals( INCOMPLETE, mg.next() );
  }
}
