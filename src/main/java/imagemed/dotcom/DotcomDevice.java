package imagemed.dotcom;

import imagemed.util.IMProperties;

/**
 * A server of the dotcom hierarchy: this one, its parent or a child.
 */
public class DotcomDevice {

	public String getId() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isChild(String id) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isParent(String id) {
		throw new UnsupportedOperationException("TODO");
	}

	public IMProperties getArchiveSettings() {
		throw new UnsupportedOperationException("TODO");
	}
}
