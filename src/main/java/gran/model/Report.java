/*
 * Maps a gr_report row, named through Named, that holds an Integer priv value and a params string
 * of at most 2000 characters. It links to an Rtype, a Filter, a Task and an owning User. Task
 * lists its reports with delete cascade, so they go with their task.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_report"
 */
public class Report extends Named implements Serializable {
	/**
	 * @hibernate.property column="priv"
	 */
	private Integer priv;
	/**
	 * @hibernate.property column="params" length="2000"
	 */
	private String params;
	/**
	 * @hibernate.many-to-one column="rtype_id"
	 */
	private Rtype rtype;
	/**
	 * @hibernate.many-to-one column="filter_id"
	 */
	private Filter filter;
	/**
	 * @hibernate.many-to-one column="task_id"
	 */
	private Task task;
	/**
	 * @hibernate.many-to-one column="owner_id"
	 */
	private User owner;

	public Integer getPriv() {
		return priv;
	}

	public void setPriv(Integer priv) {
		this.priv = priv;
	}

	/**
	 * params is stored as one string, and this class does no parsing of it.
	 */
	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public Rtype getRtype() {
		return rtype;
	}

	public void setRtype(Rtype rtype) {
		this.rtype = rtype;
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

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Report() {
	}

	/**
	 * Sets every mapped field except params, which stays null until setParams is called.
	 */
	public Report(String id, String name, Integer priv, Rtype rtype, Filter filter, Task task, User owner) {
		this.id = id;
		this.name = name;
		this.priv = priv;
		this.rtype = rtype;
		this.filter = filter;
		this.task = task;
		this.owner = owner;
	}
}
