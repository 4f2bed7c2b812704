/*
 * Maps one row of gr_transition for Hibernate: a transition links a start Status to a finish
 * Status and belongs to one Mstatus through mstatus_id. The 32-character id is assigned by the
 * application, and equality and hashing use only that id.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_transition"
 */
public class Transition implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.many-to-one column="start_id"
	 */
	private Status start;
	/**
	 * @hibernate.many-to-one column="finish_id"
	 */
	private Status finish;
	/**
	 * @hibernate.many-to-one column="mstatus_id"
	 */
	private Mstatus mstatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Status getStart() {
		return start;
	}

	public void setStart(Status start) {
		this.start = start;
	}

	public Status getFinish() {
		return finish;
	}

	public void setFinish(Status finish) {
		this.finish = finish;
	}

	public Mstatus getMstatus() {
		return mstatus;
	}

	public void setMstatus(Mstatus mstatus) {
		this.mstatus = mstatus;
	}

	/**
	 * Needs an assigned id, because with a null id both equals and hashCode throw
	 * NullPointerException.
	 */
	public boolean equals(Object o) {
		return (o instanceof Transition) && getId().equals(((Transition) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Transition() {
	}
}
