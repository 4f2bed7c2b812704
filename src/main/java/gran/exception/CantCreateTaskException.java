/*
 * Fixed message for a failed task creation; a passed cause is printed to standard error and then
 * dropped.
 */
package gran.exception;

public class CantCreateTaskException extends GranException {

	public String getMessage() {
		return new String("Can't create task. Cant send email notification or the parent task may be missing.");
	}

	public CantCreateTaskException() {
	}

	public CantCreateTaskException(Exception e) {
		e.printStackTrace();
	}
}
