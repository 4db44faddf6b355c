package imagemed.dotcom.multihub;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The move info of a study being moved to another hub.
 */
public class MHInfo {
	private final Path file;

	public MHInfo(Path file) {
		this.file = file;
	}

	public void load() throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public void touch() throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public String getTarget() {
		throw new UnsupportedOperationException("TODO");
	}
}
