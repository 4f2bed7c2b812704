/*
 * Maps a gr_pruser row that links a User to a Task, with an optional Filter and an Integer acl
 * value, and lists its Message rows lazily through the Pruser_Id column. Task deletes its Pruser
 * rows by cascade, and each Pruser deletes its messages in turn, so deleting a Task through
 * Hibernate removes them too.
 */
package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_pruser"
 */
public class Pruser implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="acl"
	 */
	private Integer acl;
	/**
	 * @hibernate.many-to-one column="task_id"
	 */
	private Task task;
	/**
	 * @hibernate.many-to-one column="user_id"
	 */
	private User user;
	/**
	 * @hibernate.many-to-one column="filter_id"
	 */
	private Filter filter;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="Pruser_Id"
	 * @hibernate.collection-one-to-many class="gran.model.Message"
	 */
	private Set messageSet;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getAcl() {
		return acl;
	}

	public void setAcl(Integer acl) {
		this.acl = acl;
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

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Set getMessageSet() {
		return messageSet;
	}

	public void setMessageSet(Set messageSet) {
		this.messageSet = messageSet;
	}

	/**
	 * Equality goes by the assigned id only, so two rows for the same user and task with different
	 * ids are not equal.
	 */
	public boolean equals(Object o) {
		return (o instanceof Pruser) && getId().equals(((Pruser) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Pruser() {
	}

	/**
	 * Leaves acl and filter null; callers that need them must set them before saving.
	 */
	public Pruser(String id, Task task, User user) {
		this.id = id;
		this.task = task;
		this.user = user;
	}
}
