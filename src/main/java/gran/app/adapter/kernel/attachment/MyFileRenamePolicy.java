package gran.app.adapter.kernel.attachment;

import com.oreilly.servlet.multipart.FileRenamePolicy;

import gran.app.Config;

import java.io.File;

public class MyFileRenamePolicy implements FileRenamePolicy {
	public MyFileRenamePolicy() {
	}

	public String getTempFile() {
		return Config.getInstance().getUploadDir() + "/temp_file";
	}

	/**
	 * Every upload goes to the same temp_file path, whatever name f had.
	 */
	public File rename(File f) {
	  return new File(getTempFile());
	}
}
