package gran.app;

import gran.exception.GranException;
import gran.tools.Logger;

import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;

/**
 * Hands out task numbers. Task.number is a String, so the highest number in use is found by
 * value, not by text.
 */
public class TaskNumerator {
	private static Logger log = new Logger("gran.app.TaskNumerator");
	private static TaskNumerator instance;
	/**
	 * The last number handed out or found in the database.
	 */
	private int lastNumber = 0;

	public static synchronized TaskNumerator getInstance() {
		if (instance == null) {
			instance = new TaskNumerator();
		}
		return instance;
	}

	/**
	 * Finds the highest task number in the database. AppClass.init runs this for every new HTTP
	 * session, so the counter only ever moves up: numbers already handed out are not given
	 * again. Numbers that are not numeric are ignored.
	 * @throws GranException if the database cannot be read
	 */
	public synchronized void initTaskNumbers() throws GranException {
		log.call("initTaskNumbers");
		int max = 0;
		try {
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				// Every number is read and compared as an int, because as text "9" sorts above
				// "10".
				List numbers = s.find("select t.number from gran.model.Task t");
				for (Iterator i = numbers.iterator(); i.hasNext();) {
					String number = (String) i.next();
					if (number == null) {
						continue;
					}
					try {
						// Surrounding blanks are allowed: " 12 " gives 12, while "A-12" is
						// skipped.
						int n = Integer.parseInt(number.trim());
						if (n > max) {
							max = n;
						}
					} catch (NumberFormatException e) {
						log.debug("Task number is not numeric: " + number);
					}
				}
			} finally {
				s.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
		// The counter is never lowered, even when the database holds a smaller maximum.
		if (max > lastNumber) {
			lastNumber = max;
		}
	}

	public synchronized int getNextTaskNumber() {
		// The increment is under the instance lock, so concurrent callers get distinct numbers.
		return ++lastNumber;
	}

	private TaskNumerator() {
	}
}
