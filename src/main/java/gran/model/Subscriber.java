/*
 * Maps a gr_subscriber row that ties a User to a Filter and a Task and holds a start date, a stop
 * date, a next-run time and an Integer interval. The class only stores these values and computes
 * no schedule; nothing in it advances nextrun. Task deletes its subscribers by cascade, and
 * equality and hashing use only the assigned id.
 */
package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * @hibernate.class table="gr_subscriber"
 */
public class Subscriber implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="startdate"
	 */
	private Timestamp startdate;
	/**
	 * @hibernate.property column="stopdate"
	 */
	private Timestamp stopdate;
	/**
	 * @hibernate.property column="nextrun"
	 */
	private Timestamp nextrun;
	/**
	 * @hibernate.property column="subscriber_interval"
	 */
	private Integer interval;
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

	public Timestamp getStartdate() {
		return startdate;
	}

	public void setStartdate(Timestamp startdate) {
		this.startdate = startdate;
	}

	public Timestamp getStopdate() {
		return stopdate;
	}

	public void setStopdate(Timestamp stopdate) {
		this.stopdate = stopdate;
	}

	public Timestamp getNextrun() {
		return nextrun;
	}

	public void setNextrun(Timestamp nextrun) {
		this.nextrun = nextrun;
	}

	/**
	 * interval is kept as given, null included, and this class enforces no unit or range on it.
	 */
	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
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
		return (o instanceof Subscriber) && getId().equals(((Subscriber) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Subscriber() {
	}

	/**
	 * The three Timestamps come in the order startdate, stopdate, nextrun; swapping two of them
	 * still compiles, so check the order at each call site.
	 */
	public Subscriber(String id, User user, Filter filter, Task task, Timestamp startdate, Timestamp stopdate, Timestamp nextrun, Integer interval) {
		this.id = id;
		this.user = user;
		this.filter = filter;
		this.task = task;
		this.startdate = startdate;
		this.stopdate = stopdate;
		this.nextrun = nextrun;
		this.interval = interval;
	}
}
