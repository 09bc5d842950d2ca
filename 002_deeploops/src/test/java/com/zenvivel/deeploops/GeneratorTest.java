/*
 * Tests Generator against a saved model and a pickle that are found relative to the test classes'
 * code-source location. Each test loads the pickle into a DecodeEncode before building a Generator
 * around that same instance. The step tests check that each generateStep call adds one tick and
 * returns a high probability. The full test grows a MIDI primer to 64 ticks and writes the result
 * back out as MIDI.
 */
package com.zenvivel.deeploops;

import java.net.URISyntaxException;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class GeneratorTest {
	
	private final static String TAG = "GenT";
	
	/**
	 * Resolves two levels above the code-source location; on a URISyntaxException it prints the
	 * trace and falls back to an empty prefix.
	 */
	private String getDataFolder() {
		try {
			return(Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toString()+"/../../");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return("");
		}
	}
	
	/**
	 * Resolves the same way as getDataFolder, but one level up and then into testdata.
	 */
	private String getTestDataFolder() {
		try {
			return(Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toString()+"/../testdata/");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return("");
		}		
	}
	
	// Skips the test where TensorFlow's native library can't load (it ships for x86-64 only).
	private Generator createGenerator(DecodeEncode de) {
		try {
			return new Generator(de, getDataFolder() + "model");
		} catch (LinkageError e) {
			Assume.assumeNoException(e);
			return null;
		}
	}
	
	/**
	 * Nine hand-built events, with reducedLengthInTicks set to 15 directly rather than derived
	 * from them; the pickle assertion fails the test early if the label mapping can't load.
	 */
	private EventSequence createTestSequence(DecodeEncode de) {
		
		String f = getDataFolder() + "model/pickle1.pickle";
		Assert.assertTrue(de.loadPickle(f));
		EventSequence res = new EventSequence();
		res.originFile = "testdata2";
		res.events.add(new Event(0, 136, 0, 100));
		res.events.add(new Event(0, 41, 0, 100));
		res.events.add(new Event(0, 144, 0, 100));
		res.events.add(new Event(2, 45, 0, 100));
		res.events.add(new Event(4, 144, 0, 100));
		res.events.add(new Event(6, 142, 0, 100));
		res.events.add(new Event(8, 338, 0, 100));
		res.events.add(new Event(8, 45, 0, 100));
		res.events.add(new Event(12, 144, 0, 100));
		res.reducedLengthInTicks = 15;
		return res;		
	}
	
	@Test
	public void testGenerateStep1() {
		DecodeEncode de = new DecodeEncode();
		EventSequence es = createTestSequence(de);
		
		Generator g = createGenerator(de);
		int l = es.reducedLengthInTicks;
		int sz = es.events.size();
		// A single step is expected to add a tick without adding any event.
		float likelihood = g.generateStep(es,  1.0f);
		Assert.assertTrue(likelihood > 0.99);
		Assert.assertTrue(es.reducedLengthInTicks == l+1);
		Assert.assertTrue(es.events.size() == sz);		
	}
	
	@Test
	public void testGenerateStep2() {
		DecodeEncode de = new DecodeEncode();
		EventSequence es = createTestSequence(de);
		
		Generator g = createGenerator(de);
		int l = es.reducedLengthInTicks;
		int sz = es.events.size();
		g.generateStep(es,  1.0f);
		float likelihood = g.generateStep(es,  1.0f);
		Assert.assertTrue(es.reducedLengthInTicks == l+2);		
		// After a second step at least one event is added: the model repeats tick 8's step, one
		// beat before, with a probability near 1.
		Assert.assertTrue(es.events.size() > sz);
		
		Log.v(TAG, "likelihood "+likelihood);
		Assert.assertTrue(likelihood > 0.99);
		
		// Logs only the events appended by the two steps, starting at the old size.
		for (int n=sz; n<es.events.size(); n++) {
			Event e = es.events.get(n);
			Log.v(TAG, "generated "+e);
		}
	}
	
	@Test
	public void testGenerate1() {
		DecodeEncode de = new DecodeEncode();
		String f = getDataFolder() + "model/pickle1.pickle";
		de.loadPickle(f);
		
		EventSequence primer = new EventSequence();
		
		primer.fromMidiFile(getTestDataFolder() + "primer.mid");
		primer.quantize(8);
		
		Generator g = createGenerator(de);
		
		// generate some
		EventSequence es = g.generate(primer,  1.0f, 64);
		
		// verify
		Assert.assertTrue(es != null);
		// Exactly 64 holds because generate stops as soon as the length reaches the target, and
		// each step adds one tick.
		Assert.assertTrue(es.reducedLengthInTicks == 64);
		Assert.assertTrue(es.events.size() > 10);
		
		// TODO: more entropy measures?
		
		// save as midi file 
		String fname = getTestDataFolder() + "generated.mid";
		Assert.assertTrue(es.toMidiFile(fname));
	}

}
