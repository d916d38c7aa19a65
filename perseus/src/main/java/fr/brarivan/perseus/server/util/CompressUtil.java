package fr.brarivan.perseus.server.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Utils for different compression methods. Currently, only GZIP is handled
 */
public class CompressUtil {

	private static final int BUFFER_SIZE = 1024 * 1024;

	/**
	 * Decompress the bytes
	 * 
	 * @throws  IOException  if the method fails to decompress the bytes from the buffer
	 */
	public static byte[] ungzip(InputStream compressed) throws IOException {
		try (
			final GZIPInputStream zin = new GZIPInputStream(compressed);
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		) {
			byte[] buf = new byte[BUFFER_SIZE];
			int n = -1;
			while ((n = zin.read(buf)) != -1) {
				bout.write(buf, 0, n);
			}
			return bout.toByteArray();
		}
	}
	
	public static byte[] ungzip(List<byte[]> compressedBuffers) throws IOException {
		InputStream compressed = null;
		for (byte[] buffer : compressedBuffers) {
			if (compressed == null) {
				compressed = new ByteArrayInputStream(buffer);
			} else {
				compressed = new SequenceInputStream(compressed, new ByteArrayInputStream(buffer));
			}
		}
		return ungzip(compressed);
	}
}
