package gran.app.adapter.kernel.attachment;

import com.oreilly.servlet.multipart.FileRenamePolicy;

import gran.app.Config;

import java.io.File;
import java.util.UUID;

public class MyFileRenamePolicy implements FileRenamePolicy {
	public MyFileRenamePolicy() {
	}

	public String getTempFile() {
		return Config.getInstance().getUploadDir() + "/temp_file";
	}

	/**
	 * Each file part goes to its own temp_file path, whatever name f had.
	 */
	public File rename(File f) {
	  return new File(getTempFile() + '_' + UUID.randomUUID());
	}
}
