package gran.tools;

import gran.app.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip file holding one entry, export.xml.
 */
public class Zip {

	/** The content is written in the configured encoding, the one its XML header declares. */
	public static void compress(String content, String zipFilePath) throws IOException {
		// A file already at the path is overwritten.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));
		try {
			out.putNextEntry(new ZipEntry("export.xml"));
			// A different charset here would contradict the encoding named in the XML header.
			out.write(content.getBytes(Config.getInstance().getEncoding()));
			out.closeEntry();
		} finally {
			// Closing writes the zip's central directory, and it releases the file even after a
			// failure.
			out.close();
		}
	}
}
