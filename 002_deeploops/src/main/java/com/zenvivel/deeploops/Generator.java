package com.zenvivel.deeploops;

import java.util.Iterator;
import java.util.List;

import org.tensorflow.Graph;
import org.tensorflow.Operation;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.TensorFlow;

public class Generator {
	
	private final static String TAG = "Gen";
	DecodeEncode de;
	Session session;
	Graph graph;
	
	public Generator(DecodeEncode _de, String mfolder) {
		
		// keep the given DecodeEncode
		de = _de;
		
		if (mfolder == null) mfolder = "/tmp/model";
		
		// load model
		SavedModelBundle b = loadModel(mfolder);
		session = b.session();
		graph = b.graph();
		
		Log.v(TAG, "version " + TensorFlow.version());
	}
	
	public void close() {
		session.close();
		graph.close();
	}
	
	SavedModelBundle loadModel(String mfolder) {		
		return SavedModelBundle.load(mfolder, "serve");
	}
	
	float generateStep(EventSequence es, float temperature) {
		
		// run the abomination that is the tensorflow saved model api
		
		// create input batch, one row per tick
		float[][][] input = new float[1][es.reducedLengthInTicks][344];
		// Output holds one probability row per tick, 338 labels wide, while the input rows are 344
		// wide.
		float[][][] out = new float[1][es.reducedLengthInTicks][338];
		
		// Every tick up to reducedLengthInTicks is re-encoded on each step, so the cost of a step
		// grows with the sequence length.
		for (int t=0; t < es.reducedLengthInTicks; t++) {
			float[] labeleddata = de.eventsToInput(es, t);
			
			for (int d=0; d<344; d++) {
				input[0][t][d] = labeleddata[d];
			}
		}
		
		// If the run throws IllegalArgumentException, it is logged and thrown on, as no label can
		// be drawn from an all-zero row.
		try {
		// create tensors and feed input
		Tensor<?> tin = Tensor.create(input); 
		Tensor<Float> ttemp = Tensor.create(temperature, Float.class);		
		List<Tensor<?>> results = session.runner()
				.feed("drums_inputs", tin)
				.feed("drums_temperature", ttemp)
				.fetch("drums_softmax_reshaped")    // this tensor gets the label probabilities
				.run();

		// copy output to softmax array  
		Tensor<?> res = results.get(0);	
		res.copyTo(out);
		
		// Tensors hold native memory, so each one is closed by hand; on an exception they are left
		// unclosed.
		tin.close();
		res.close();
		ttemp.close();
		
		} catch (IllegalArgumentException e) {
			Log.v(TAG, "generateStep failed " + e.getMessage());
			throw e;
		}
		
		// randomly draw a new Event from the given labels 
		// and get some info about the drawn label for logging
		int drawn = de.extendEventSequence(es, out[0][out[0].length-1]);		
		float p = out[0][out[0].length-1][drawn];
		
		Log.v(TAG, "drawn: "+drawn+" with p="+(int)(p*1000)/1000f);
		
		return p;
				
	}
	
	public EventSequence generate(EventSequence starter, float temp, int totallength) {
		
		EventSequence es = starter.copy();
		
		// The loop condition rereads reducedLengthInTicks, so it ends only when
		// extendEventSequence makes the sequence longer; a starter already at totallength or
		// longer comes back unchanged as a copy.
		for (int n = es.reducedLengthInTicks; n<totallength; n = es.reducedLengthInTicks) {
			generateStep(es, temp);
		}
		
		return es;
	}
	
	// debugging
	
	// debugging helper: log non-zero entries in a 2d float array, length given by num
	void logListList(float[][] l, int num, String prefix) {
		for (int n=0; n<num; n++) {
			String s = "";
			float[] lsub = l[n];
			int cnt=0;
			for (float f : lsub) {
				// Rounding to two decimals means any value below 0.005 becomes 0 and is skipped by
				// the 0.001 test.
				float fr = Math.round(f*100f)/100f;
				if (fr > 0.001) {
					s = s + ", " + cnt + ":" + fr;
				}
				cnt++;
			}
			Log.v(TAG, "  " + prefix + n + s);
		}
	}
	
	// debugging, not using this
	void logGraph() {
		
		Iterator<Operation> iter = graph.operations();		  
		while (iter.hasNext()) {
			  Operation o = iter.next();
			  Log.v(TAG, o.name() + " (" + o.type() + ")");
		}
	}
	
}
