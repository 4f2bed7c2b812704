/*
 * Persistent message holding a description, time, hours, deadline and budget, plus links to the
 * handler, status, priority, Pruser, long text and resolution, under an assigned string id.
 * Messages are ordered by time, and ties are broken by id, so distinct messages at the same
 * instant stay distinct in sorted collections.
 */
package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * @hibernate.class
 */

public class Message implements Serializable, Comparable{
/**
	 * @hibernate.id generator-class="assigned"
	 */
	private String id;

	/**
	 * @hibernate.property
	 */
	private java.lang.String description;
/**
	 * @hibernate.property
	 */
	private Timestamp time;
	/**
	 * @hibernate.property
	 */
	private Double hrs;
	
	/**
	 * @hibernate.property
	 */
	private Timestamp deadline;
	
	/**
	 * @hibernate.property
	 */
	private Double budget;
	/**
	 * @hibernate.many-to-one
	 */
	private gran.model.User handler;
	/**
	 * @hibernate.many-to-one
	 * @hibernate.column name="Mstatusid"
	 */
	private gran.model.Mstatus mstatus;
	/**
	 * @hibernate.many-to-one
	 * @hibernate.column name="Priority_Id"
	 */
	private gran.model.Priority priority;
	
	/**
	 * @hibernate.many-to-one
	 * @hibernate.column name="Pruser_Id" 
	 */
	private gran.model.Pruser pruser;
	
	/**
	 * @hibernate.many-to-one
	 */
	private gran.model.Longtext longtext;

	/**
	 * @hibernate.many-to-one
	 */
	private Resolution resolution;
	
	public gran.model.Longtext getLongtext() {
		return longtext;
	}

	public void setLongtext(gran.model.Longtext longtext) {
		this.longtext = longtext;
	}

	public java.lang.String getId() {
		return id;
	}

	public void setId(java.lang.String id) {
		this.id = id;
	}

	public java.lang.String getDescription() {
		return description;
	}

	public void setDescription(java.lang.String description) {
		this.description = description;
	}

	public gran.model.Pruser getPruser() {
		return pruser;
	}

	public void setPruser(gran.model.Pruser pruser) {
		this.pruser = pruser;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public gran.model.Mstatus getMstatus() {
		return mstatus;
	}

	public void setMstatus(gran.model.Mstatus mstatus) {
		this.mstatus = mstatus;
	}

	/**
	 * @return Returns the hrs.
	 */
	public Double getHrs() {
		return hrs;
	}

	/**
	 * @param hrs
	 *            The hrs to set.
	 */
	public void setHrs(Double hrs) {
		this.hrs = hrs;
	}

	/**
	 * @return Returns the handler.
	 */
	public gran.model.User getHandler() {
		return handler;
	}

	/**
	 * @param handler
	 *            The handler to set.
	 */
	public void setHandler(gran.model.User handler) {
		this.handler = handler;
	}

	/**
	 * @return Returns the priority.
	 */
	public Priority getPriority() {
		return priority;
	}

	/**
	 * @param priority The priority to set.
	 */
	public void setPriority(Priority priority) {
		this.priority = priority;
	}
	
	public Timestamp getDeadline() {
		return deadline;
	}

	public void setDeadline(Timestamp deadline) {
		this.deadline = deadline;
	}

	public Double getBudget() {
		return budget;
	}

	public void setBudget(Double budget) {
		this.budget = budget;
	}

	/**
	 * @return Returns the resolution.
	 */
	public Resolution getResolution() {
		return resolution;
	}

	/**
	 * @param resolution The resolution to set.
	 */
	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}
	public int compareTo(Object o) {
		// Both messages must have a non-null time and o must be a Message, or this throws.
		int result = time.compareTo(((Message) o).getTime());
		// On a tie, time.toString() is the same on both sides, so comparing the time+id strings
		// comes down to comparing the ids as strings: ids "10" and "9" put "10" first because '1'
		// sorts before '9'.
		if (result == 0) {
			return (new StringBuffer().append(time.toString()).append(id).toString()
					.compareTo(
							new StringBuffer().append(((Message) o).getTime().toString())
									.append(((Message) o).getId()).toString()));
		} else {
			return result;
		}
	}
	/**
	 * Full constructor; description and longtext are not among its parameters and stay null until
	 * set.
	 */
	public Message(String id, Pruser pruser, Timestamp time, Mstatus mstatus, Double hrs, User handler, Resolution resolution, Priority priority, Timestamp deadline, Double budget) {
		this.id = id;
		this.pruser = pruser;
		this.time = time;
		this.mstatus = mstatus;
		this.hrs = hrs;
		this.handler = handler;
		this.resolution = resolution;
		this.priority = priority;
		this.deadline = deadline;
		this.budget = budget;
	}
	
	/**
	 * Leaves every field null, giving the no-argument constructor that Hibernate loading relies
	 * on.
	 */
	public Message() {
		
	}
	
	/**
	 * Sets only id, pruser and mstatus; time stays null, so compareTo throws for such a message
	 * until setTime is called.
	 */
	public Message(String id, Pruser pruser, Mstatus mstatus) {
		this.id = id;
		this.pruser = pruser;
		this.mstatus = mstatus;
	}
}
