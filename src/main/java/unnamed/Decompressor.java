package unnamed;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the .act files and the scripts, which are stored gzip-compressed.
 * java.util.zip is not part of CLDC; the desktop JVM under MicroEmulator provides it.
 */
public final class Decompressor {
	private Decompressor() {
	}

	/** Returns the gunzipped bytes, or null when data is null or not gzip. */
	public static byte[] decompress(byte[] data) {
		// Any failure, including null or truncated input, becomes null; callers must check for it.
		try {
			return GameUtil.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			return null;
		}
	}
}
