/*
 * Test support that reads its settings from environment variables: DB_URL and DB_USER for JDBC,
 * one variable per working folder, TASKD_QUEUE for the queue and CLOUD_DICOM_ENDPOINT for the
 * cloud port. reset gives each test a known start of emptied tables and recreated folders. sql and
 * query each open a new connection per call, taskd runs the daemon in this process, and queued
 * reads back the task files it leaves.
 */
package testsupport;

import cloudstub.CloudStoreStub;

import imagemed.taskd.Taskd;
import imagemed.util.IMProperties;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The test settings (Surefire sets the environment): a clean database and clean folders, the
 * queue, and SQL.
 */
public final class TestEnv {
	/**
	 * Only these tables are emptied in reset; rows in any other table remain from earlier tests.
	 */
	private static final String[] TABLES = {"targets", "devservices", "refcounts", "mappedobjects", "jobtracker",
			"locks", "activestudies"};
	private static final String[] FOLDERS = {"TMP", "TASKD_QUEUE", "META_HOME", "ARCHIVE_VAR", "DICOM_VAR",
			"IMAGE_DATA", "MULTIHUB_HOME", "REPOSITORY_PROCESSED", "REPOSITORY_CACHE", "CONF"};

	private TestEnv() {
	}

	public static Path dir(String env) {
		// The variable must be set; Paths.get fails on the null that getenv gives for a missing
		// one.
		return Paths.get(System.getenv(env));
	}

	/**
	 * Empties the tables and the folders, and writes this server's self.rec (SelfId=HUB1).
	 */
	public static void reset() throws IOException, SQLException {
		try (Connection c = connect()) {
			for (String table : TABLES) {
				c.createStatement().executeUpdate("DELETE FROM " + table);
			}
		}
		for (String env : FOLDERS) {
			Path dir = dir(env);
			if (Files.exists(dir)) {
				try (Stream<Path> walk = Files.walk(dir)) {
					// Reverse order puts children before their folder, so each folder is empty
					// when deleted. The folder itself is deleted too and recreated below.
					for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
						Files.delete(p);
					}
				}
			}
			Files.createDirectories(dir);
		}
		// self.rec is written only after the loop, because the loop empties CONF.
		Files.writeString(dir("CONF").resolve("self.rec"), "SelfId=HUB1\n");
	}

	public static Connection connect() throws SQLException {
		// The password is always empty.
		return DriverManager.getConnection(System.getenv("DB_URL"), System.getenv("DB_USER"), "");
	}

	/**
	 * Runs an update with its values as parameters.
	 */
	public static void sql(String sql, Object... values) throws SQLException {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters count from 1, so values[0] fills the first '?'.
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * The first column of each row of a query.
	 */
	public static List<String> query(String sql, Object... values) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Each row gives its first column as text, and a query with no rows gives an
					// empty list.
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}

	public static void device(String id, String type, String address, String ae, int port, String routerId)
			throws SQLException {
		// routerId may be null and is then stored as NULL.
		sql("INSERT INTO targets (ID, TYPE, ADDRESS, AETITLE, PORT, DEVROUTERID) VALUES (?, ?, ?, ?, ?, ?)", id, type,
				address, ae, port, routerId);
	}

	/**
	 * Starts the cloud stand-in on the port of CLOUD_DICOM_ENDPOINT, answering from the folder.
	 */
	public static CloudStoreStub cloud(Path data) throws IOException {
		CloudStoreStub stub = new CloudStoreStub(URI.create(System.getenv("CLOUD_DICOM_ENDPOINT")).getPort(), data);
		stub.start();
		return stub;
	}

	/**
	 * Queues the command and runs the queue, as the start command does.
	 */
	public static Map<String, Integer> taskd(String... args) throws IOException {
		// The map is whatever Taskd.start returns; the tests treat its values as one return code
		// per task run.
		return new Taskd().start(args);
	}

	/**
	 * The tasks left in the queue, in queue order.
	 */
	public static List<IMProperties> queued() throws IOException {
		List<IMProperties> tasks = new ArrayList<IMProperties>();
		try (Stream<Path> files = Files.list(dir("TASKD_QUEUE"))) {
			// Only .task files count, and their name order is taken as queue order.
			for (Path p : files.filter(f -> f.toString().endsWith(".task")).sorted().collect(Collectors.toList())) {
				IMProperties prp = new IMProperties();
				prp.recReadFromString(Files.readString(p));
				tasks.add(prp);
			}
		}
		return tasks;
	}
}
