package imagemed.util;

/**
 * Tells whether storage commitments are to be sent.
 */
public class CommitmentChecker {

	public static CommitmentChecker get() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isNeeded() {
		throw new UnsupportedOperationException("TODO");
	}
}
