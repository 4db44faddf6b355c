package cloudstub;

import com.erad.cloud.pacs.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import imagemed.dicom.DicomCache;
import imagemed.dicom.DicomElement;
import imagemed.dicom.DicomItem;
import imagemed.dicom.DicomParser;
import imagemed.dicom.DicomTags;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the cloud Healthcare API DICOMweb store and for the cloud services the task daemon
 * posts to. Started as "java -cp ... cloudstub.CloudStoreStub port dataFolder", or from a test.
 * It answers from the Part 10 files under dataFolder/storePath (any names, parsed on every call):
 * <ul>
 * <li>GET /storePath/dicomWeb/studies?StudyInstanceUID=s: the study, in DICOM JSON, or [];</li>
 * <li>GET /storePath/dicomWeb/studies/s/instances[?SOPInstanceUID=i][&amp;includefield=ggggeeee]: its
 * instances (study, series, SOP class and instance UIDs, and the fields asked for that they have);</li>
 * <li>GET /storePath/dicomWeb/studies/s/series/e/instances/i: the Part 10 file; DELETE removes it
 * (200, 403 when its file is read-only, or 404 when there is no such instance); a store folder that
 * is not there gives 404.</li>
 * <li>POST .../dhos/publish/object_delete (the delete notification) and POST .../router/forward
 * (the on-prem router's forward request, a JSON object with study, device, rules, routerId and
 * keepSendingUpdates): answers 200, logs the body and the Authorization header to stdout and keeps
 * them (received()). Any POST under /fail answers 500.</li>
 * </ul>
 */
public class CloudStoreStub {
	private static final String DICOMWEB = "/dicomWeb/";

	/**
	 * A request the stub took: its path, Authorization header and body.
	 */
	public static class Received {
		public final String path;
		public final String authorization;
		public final String body;

		Received(String path, String authorization, String body) {
			this.path = path;
			this.authorization = authorization;
			this.body = body;
		}
	}

	private final Path data;
	private final HttpServer server;
	private final List<Received> received = new CopyOnWriteArrayList<Received>();

	public CloudStoreStub(int port, Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		new CloudStoreStub(Integer.parseInt(args[0]), Paths.get(args[1])).start();
		System.out.println("Cloud store stand-in on port " + args[0] + ", data in " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The posts taken whose path ends with the given one, in the order they came.
	 */
	public List<Received> received(String pathEnd) {
		return received.stream().filter(r -> r.path.endsWith(pathEnd)).collect(Collectors.toList());
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		int status;
		try {
			status = "POST".equals(x.getRequestMethod()) ? post(x, path) : dicomWeb(x, path);
		} catch (Exception e) {
			e.printStackTrace();
			status = answer(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status);
		x.close();
	}

	private int post(HttpExchange x, String path) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.startsWith("/fail")) {
			return answer(x, 500, null, null);
		} else if (path.endsWith("/router/forward")) {
			Object request;
			try {
				request = Json.parse(body);
			} catch (IOException e) {
				request = null;
			}
			if (!(request instanceof Map) || !((Map<?, ?>) request).containsKey("study")
					|| !((Map<?, ?>) request).containsKey("device")) {
				return answer(x, 400, null, null);
			}
		} else if (!path.endsWith("/dhos/publish/object_delete")) {
			return answer(x, 404, null, null);
		}
		String authorization = x.getRequestHeaders().getFirst("Authorization");
		received.add(new Received(path, authorization, body));
		System.out.println("Received " + path + " Authorization: " + authorization + " Body: " + body);
		return answer(x, 200, null, null);
	}

	private int dicomWeb(HttpExchange x, String path) throws IOException {
		int at = path.indexOf(DICOMWEB);
		Path store = at < 0 ? null : data.resolve(path.substring(1, at));
		if (store == null || !Files.isDirectory(store)) {
			return answer(x, 404, null, null);
		}
		String[] p = path.substring(at + DICOMWEB.length()).split("/");
		Map<String, List<String>> query = query(x.getRequestURI().getRawQuery());
		List<Object> found = new ArrayList<Object>();
		// No request is checked for an Authorization header or token, unlike the cloud DICOMweb
		// store, which refuses requests without valid credentials.
		if (p.length == 1 && "studies".equals(p[0]) && "GET".equals(x.getRequestMethod())) {
			String study = first(query, "StudyInstanceUID");
			Map<String, Object> studies = new LinkedHashMap<String, Object>();
			for (DicomItem o : objects(store).values()) {
				String uid = o.getElementValue(DicomTags.StudyInstanceUID);
				if (uid != null && (study == null || study.equals(uid))) {
					// Each study match carries only Study Instance UID and Patient Name, where a
					// DICOMweb study search returns further study attributes as well.
					studies.putIfAbsent(uid, json(o, List.of("0020000D", "00100010")));
				}
			}
			found.addAll(studies.values());
		} else if (p.length == 3 && "instances".equals(p[2]) && "GET".equals(x.getRequestMethod())) {
			String sop = first(query, "SOPInstanceUID");
			Set<String> fields = new LinkedHashSet<String>(List.of("0020000D", "0020000E", "00080016", "00080018"));
			for (String f : query.getOrDefault("includefield", List.of())) {
				fields.addAll(Arrays.asList(f.toUpperCase().split(",")));
			}
			for (DicomItem o : objects(store).values()) {
				if (p[1].equals(o.getElementValue(DicomTags.StudyInstanceUID))
						&& (sop == null || sop.equals(o.getElementValue(DicomTags.SopInstanceUID)))) {
					found.add(json(o, fields));
				}
			}
		} else if (p.length == 6 && "series".equals(p[2]) && "instances".equals(p[4])) {
			for (Map.Entry<Path, DicomItem> o : objects(store).entrySet()) {
				DicomItem ds = o.getValue();
				if (p[1].equals(ds.getElementValue(DicomTags.StudyInstanceUID))
						&& p[3].equals(ds.getElementValue(DicomTags.SeriesInstanceUID))
						&& p[5].equals(ds.getElementValue(DicomTags.SopInstanceUID))) {
					if ("DELETE".equals(x.getRequestMethod())) {
						if (!Files.getPosixFilePermissions(o.getKey()).contains(PosixFilePermission.OWNER_WRITE)) {
							return answer(x, 403, null, null);
						}
						Files.delete(o.getKey());
						return answer(x, 200, null, null);
					}
					return answer(x, 200, "application/dicom", Files.readAllBytes(o.getKey()));
				}
			}
			return answer(x, 404, null, null);
		} else {
			return answer(x, 400, null, null);
		}
		return answer(x, 200, "application/dicom+json", found.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The DICOM objects of the store folder, by file.
	 */
	private static Map<Path, DicomItem> objects(Path store) throws IOException {
		Map<Path, DicomItem> objects = new LinkedHashMap<Path, DicomItem>();
		try (Stream<Path> files = Files.walk(store)) {
			for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				DicomParser parser = DicomCache.parseDicomObject(f.toString());
				if (parser != null) {
					objects.put(f, parser.getDataset());
				}
			}
		}
		return objects;
	}

	/**
	 * The fields asked for, as a DICOM JSON object (text values, names by their
	 * alphabetic form); the JSON text is what toString gives.
	 */
	private static StringBuilder json(DicomItem o, Collection<String> fields) {
		StringBuilder sb = new StringBuilder();
		for (String key : fields) {
			DicomElement e = o.getElement(Integer.parseInt(key.substring(0, 4), 16), Integer.parseInt(key.substring(4), 16));
			if (e == null) {
				// a field asked for that the object lacks comes back empty, as DICOMweb answers it
				sb.append(sb.length() == 0 ? "{" : ",").append('"').append(key).append("\":{\"vr\":\"UN\"}");
				continue;
			}
			sb.append(sb.length() == 0 ? "{" : ",").append('"').append(key).append("\":{\"vr\":\"").append(e.getVR()).append('"');
			if (e.getValue() != null && !e.getValue().isEmpty()) {
				List<String> values = new ArrayList<String>();
				for (String v : e.getValue().split("\\\\")) {
					// Every value is quoted as text, unlike DICOM JSON, which writes numeric VRs
					// such as US, UL or FD as JSON numbers.
					values.add("PN".equals(e.getVR()) ? "{\"Alphabetic\":" + Json.quote(v) + "}" : Json.quote(v));
				}
				sb.append(",\"Value\":[").append(String.join(",", values)).append(']');
			}
			sb.append('}');
		}
		return sb.append(sb.length() == 0 ? "{}" : "}");
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<String>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static String first(Map<String, List<String>> query, String key) {
		return query.containsKey(key) ? query.get(key).get(0) : null;
	}

	private static int answer(HttpExchange x, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			x.getResponseHeaders().set("Content-Type", type);
		}
		x.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		}
		return status;
	}
}
