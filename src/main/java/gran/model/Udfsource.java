/*
 * Maps a gr_udfsource row that ties user-defined fields and their values to a task, a user or a
 * workflow through three many-to-one links. Both collections are lazy and inverse. Deleting the
 * source deletes its Udf definitions and Udfval values through Hibernate cascades.
 */
package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_udfsource"
 */
public class Udfsource implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.many-to-one column="task_id"
	 */
	private Task task;
	/**
	 * @hibernate.many-to-one column="user_id"
	 */
	private User user;
	/**
	 * @hibernate.many-to-one column="workflow_id"
	 */
	private Workflow workflow;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="udfsource_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udf"
	 */
	private Set udfSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="udfsource_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udfval"
	 */
	private Set udfvalSet;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	/**
	 * The set is inverse, so the link is stored from Udf.udfsource; set it there to attach a field
	 * to this source.
	 */
	public Set getUdfSet() {
		return udfSet;
	}

	public void setUdfSet(Set udfSet) {
		this.udfSet = udfSet;
	}

	public Set getUdfvalSet() {
		return udfvalSet;
	}

	public void setUdfvalSet(Set udfvalSet) {
		this.udfvalSet = udfvalSet;
	}

	public boolean equals(Object o) {
		return (o instanceof Udfsource) && getId().equals(((Udfsource) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Udfsource() {
	}

	/**
	 * Stores the three owners as given, with no check on how many of them are set; both sets stay
	 * null until they are loaded or set.
	 */
	public Udfsource(String id, Task task, User user, Workflow workflow) {
		this.id = id;
		this.task = task;
		this.user = user;
		this.workflow = workflow;
	}
}
