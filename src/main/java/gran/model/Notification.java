/*
 * Maps a gr_notification row that ties a User to a Filter and a Task through three many-to-one
 * columns; Task deletes its notifications by cascade, and equality and hashing use only the
 * assigned id.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_notification"
 */
public class Notification implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.many-to-one column="user_id"
	 */
	private User user;
	/**
	 * @hibernate.many-to-one column="filter_id"
	 */
	private Filter filter;
	/**
	 * @hibernate.many-to-one column="task_id"
	 */
	private Task task;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public boolean equals(Object o) {
		return (o instanceof Notification) && getId().equals(((Notification) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Notification() {
	}

	/**
	 * Sets all four mapped fields; because Hibernate does not generate the id, the caller must
	 * pass one that is unique in gr_notification.
	 */
	public Notification(String id, User user, Filter filter, Task task) {
		this.id = id;
		this.user = user;
		this.filter = filter;
		this.task = task;
	}
}
