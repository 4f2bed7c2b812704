package gran.app.task;

import java.io.File;
import java.io.Serializable;

/**
 * A file attached to a task (a file in the task's upload folder).
 */
public class Attachment implements Serializable {
	private File file;

	/**
	 * The file must not be null; getName reads from it.
	 */
	public Attachment(File file) {
		this.file = file;
	}

	/**
	 * The file name, without its folder.
	 */
	public String getName() {
		return file.getName();
	}
}
