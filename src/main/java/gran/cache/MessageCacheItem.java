package gran.cache;

import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.Message;
import gran.model.Mstatus;
import gran.model.Priority;
import gran.model.Pruser;
import gran.model.Resolution;
import gran.model.User;

import java.io.Serializable;

import net.sf.hibernate.Hibernate;

/**
 * A message as the caches keep it. Its message type, handler, resolution, priority and author
 * are loaded while the session is open, so they can be read after it has closed.
 */
public class MessageCacheItem implements Serializable {
	private Message message;
	private Mstatus mstatus;
	private User handler;
	private Resolution resolution;
	private Priority priority;
	private Pruser pruser;
	/**
	 * Id of the task the message belongs to.
	 */
	private String taskId;
	/**
	 * Id of the message's long text, or null.
	 */
	private String longtextId;
	/**
	 * Read on first use.
	 */
	private String description;

	/**
	 * Must be called while the session that loaded the message is open.
	 */
	MessageCacheItem(Message message) throws GranException {
		// Any failure, a lazy load included, comes out as GranException.
		try {
			this.message = message;
			mstatus = message.getMstatus();
			handler = message.getHandler();
			resolution = message.getResolution();
			priority = message.getPriority();
			pruser = message.getPruser();
			// Loads each lazy link now; a proxy left uninitialized cannot be loaded once the
			// session has closed.
			initialize(mstatus);
			initialize(handler);
			initialize(resolution);
			initialize(priority);
			initialize(pruser);
			if (pruser != null) {
				// The author's user is loaded as well, since it is read through pruser.
				initialize(pruser.getUser());
				// The task and long text are kept as plain ids, so invalidateForTask and
				// getDescription need no session.
				taskId = pruser.getTask() != null ? pruser.getTask().getId() : null;
			}
			longtextId = message.getLongtext() != null ? message.getLongtext().getId() : null;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	private static void initialize(Object o) throws Exception {
		if (o != null) {
			Hibernate.initialize(o);
		}
	}

	public Message getMessage() {
		return message;
	}

	public Mstatus getMstatus() {
		return mstatus;
	}

	public User getHandler() {
		return handler;
	}

	public Resolution getResolution() {
		return resolution;
	}

	public Priority getPriority() {
		return priority;
	}

	public Pruser getPruser() {
		return pruser;
	}

	String getTaskId() {
		return taskId;
	}

	/**
	 * The text of the message: the long text when it has one, else its description.
	 */
	public synchronized String getDescription() throws GranException {
		if (description == null) {
			if (longtextId != null) {
				description = AdapterManager.getInstance().getLongtextAdapterManager().getLongtext(longtextId);
			} else {
				description = message.getDescription();
			}
		}
		return description;
	}
}
