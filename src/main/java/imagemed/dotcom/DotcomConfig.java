package imagemed.dotcom;

import imagemed.exception.IMException;

/**
 * The dotcom hierarchy: this server (named in $CONF/self.rec), its parent and children.
 */
public class DotcomConfig {

	public static DotcomDevice selfDevice() throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public static DotcomConfig getConfig() {
		throw new UnsupportedOperationException("TODO");
	}

	public DotcomDevice getDevice(String id) {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isParentDbOnly() throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean propagateOrdersToParent(String status) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String selfParent() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String selfId() {
		throw new UnsupportedOperationException("TODO");
	}
}
