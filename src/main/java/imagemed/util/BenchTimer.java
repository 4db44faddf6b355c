/*
 * Records, for timing one run, how many nanoseconds had passed since the object was made at each
 * numbered point, as text such as "1=120;2=4500;".
 */
package imagemed.util;

/**
 * Records the nanoseconds passed at numbered points of a run.
 */
public class BenchTimer {
	private final long start = System.nanoTime();
	private final StringBuilder numbers = new StringBuilder();

	public void benchTime(int point) {
		numbers.append(point).append('=').append(System.nanoTime() - start).append(';');
	}

	public String getNumbers() {
		return numbers.toString();
	}
}
