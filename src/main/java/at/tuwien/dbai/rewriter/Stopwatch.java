package at.tuwien.dbai.rewriter;

/**
 * Measures the milliseconds between start() and stop().
 */
public class Stopwatch {

	private long startTime = 0;
	private long stopTime = 0;

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	public long getTime() {
		return stopTime - startTime;
	}
}
