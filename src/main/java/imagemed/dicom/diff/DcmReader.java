package imagemed.dicom.diff;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Compares DICOM objects.
 */
public class DcmReader {

	public static DcmCompareResult compare(Path incoming, Path stored) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}
}
