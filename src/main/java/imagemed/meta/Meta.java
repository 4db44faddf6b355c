package imagemed.meta;

import java.sql.Connection;

/**
 * The meta records of the studies: one folder a study under META_HOME, one file a record.
 */
public class Meta {

	public static MetaContent getMetaDoc(String study, String name) {
		throw new UnsupportedOperationException("TODO");
	}

	public static Status putMetaDoc(String study, String name, boolean createOnly, String content) {
		throw new UnsupportedOperationException("TODO");
	}

	public static Meta getMeta(Connection db, String study, boolean create) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean exists() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getLocation() {
		throw new UnsupportedOperationException("TODO");
	}
}
