package gran.cache;

import gran.app.Config;
import gran.exception.GranException;
import gran.model.Message;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

import org.apache.jcs.JCS;

/**
 * Messages live in the JCS region "messageCache": each item in the group "MessageCacheItem",
 * keyed by message id, and each task's list of items in the group "TaskMessages", keyed by task
 * id.
 */
public class MessageCacheManager {

	/**
	 * One logger for the manager.
	 */
	private static Logger log = new Logger("gran.cache.MessageCacheManager");
	private static MessageCacheManager instance;
	private final static String GROUP = "MessageCacheItem";
	private final static String TASK_GROUP = "TaskMessages";
	/**
	 * Static, and set by the constructor.
	 */
	private static JCS messageCache;

	public static synchronized MessageCacheManager getInstance() throws GranException {
		if (instance == null) {
			instance = new MessageCacheManager();
		}
		return instance;
	}

	/**
	 * The messages of the task, oldest first. A list not cached is read from the database.
	 */
	public Collection listMessages(String taskId) throws GranException {
		List items = (List) messageCache.getFromGroup(taskId, TASK_GROUP);
		if (items == null) {
			items = new ArrayList();
			try {
				Session s = Config.getInstance().getSessionFactory().openSession();
				try {
					List messages = s.find("select m from m in class gran.model.Message, p in class gran.model.Pruser where m.pruser=p.id and p.task=?", taskId, Hibernate.STRING);
					// Sorted by Message's natural order before caching, so the cached list keeps
					// that order.
					Collections.sort(messages);
					for (Iterator i = messages.iterator(); i.hasNext();) {
						MessageCacheItem item = new MessageCacheItem((Message) i.next());
						// Each message is also cached by id, so find hits after a list has been
						// read.
						messageCache.putInGroup(item.getMessage().getId(), GROUP, item);
						items.add(item);
					}
				} finally {
					s.close();
				}
				// The list is stored only after every item has been built and the session has
				// closed; a failure stores no list for the task.
				messageCache.putInGroup(taskId, TASK_GROUP, items);
			} catch (GranException e) {
				// A GranException is passed on unchanged; any other exception is wrapped.
				throw e;
			} catch (Exception e) {
				throw new GranException(e);
			}
		}
		// A copy, so callers cannot change the cached list.
		return new ArrayList(items);
	}

	/**
	 * The message with the id; one not cached is read from the database.
	 */
	public MessageCacheItem find(String messageId) throws GranException {
		if (messageId == null) {
			// A null id returns null without a cache or database lookup.
			return null;
		}
		MessageCacheItem item = (MessageCacheItem) messageCache.getFromGroup(messageId, GROUP);
		if (item == null) {
			try {
				Session s = Config.getInstance().getSessionFactory().openSession();
				try {
					// The item is built before the session closes, as MessageCacheItem requires.
					item = new MessageCacheItem((Message) s.load(Message.class, messageId));
				} finally {
					s.close();
				}
				messageCache.putInGroup(messageId, GROUP, item);
			} catch (GranException e) {
				throw e;
			} catch (Exception e) {
				throw new GranException(e);
			}
		}
		return item;
	}

	/**
	 * Drops the task's list and every cached message of the task.
	 */
	public void invalidateForTask(String taskId) throws GranException {
		log.call("invalidateForTask");
		try {
			messageCache.remove(taskId, TASK_GROUP);
			// The keys are copied before the loop, because the removals change the group.
			for (Iterator i = new ArrayList(messageCache.getGroupKeys(GROUP)).iterator(); i.hasNext();) {
				Object key = i.next();
				MessageCacheItem item = (MessageCacheItem) messageCache.getFromGroup(key, GROUP);
				// Items with no task id are never removed here.
				if (item != null && taskId != null && taskId.equals(item.getTaskId())) {
					messageCache.remove(key, GROUP);
				}
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Drops every message, because a workflow change can change their message types.
	 */
	public void invalidateWhenChangeWorkflow() throws GranException {
		log.call("invalidateWhenChangeWorkflow");
		// Both groups, since each cached list holds message items.
		messageCache.invalidateGroup(GROUP);
		messageCache.invalidateGroup(TASK_GROUP);
	}

	private MessageCacheManager() throws GranException {
		try {
			messageCache = JCS.getInstance("messageCache");
		} catch (Exception e) {
			// When the region cannot be obtained, getInstance leaves instance null, so the next
			// call tries again.
			throw new GranException("Message JCS cache initialization failed");
		}
	}
}
