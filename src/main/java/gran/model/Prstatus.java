/*
 * Maps a gr_prstatus row, named through Named, with a User link and three lazy inverse sets of
 * Rolestatus, Cprstatus and Mprstatus rows keyed by prstatus_id. Deleting a Prstatus through
 * Hibernate deletes all three kinds of rows by cascade.
 */
package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_prstatus"
 */
public class Prstatus extends Named implements Serializable {
	/**
	 * @hibernate.many-to-one column="user_id"
	 */
	private User user;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="prstatus_id"
	 * @hibernate.collection-one-to-many class="gran.model.Rolestatus"
	 */
	private Set rolestatusSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="prstatus_id"
	 * @hibernate.collection-one-to-many class="gran.model.Cprstatus"
	 */
	private Set cprstatusSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="prstatus_id"
	 * @hibernate.collection-one-to-many class="gran.model.Mprstatus"
	 */
	private Set mprstatusSet;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Set getRolestatusSet() {
		return rolestatusSet;
	}

	public void setRolestatusSet(Set rolestatusSet) {
		this.rolestatusSet = rolestatusSet;
	}

	public Set getCprstatusSet() {
		return cprstatusSet;
	}

	public void setCprstatusSet(Set cprstatusSet) {
		this.cprstatusSet = cprstatusSet;
	}

	/**
	 * MprstatusCacheManager.find caches the types of these rows for each prstatus and message
	 * type, so after they change, find may keep returning the old list until invalidate is called.
	 */
	public Set getMprstatusSet() {
		return mprstatusSet;
	}

	public void setMprstatusSet(Set mprstatusSet) {
		this.mprstatusSet = mprstatusSet;
	}

	public Prstatus() {
	}

	public Prstatus(String id, String name, User user) {
		this.id = id;
		this.name = name;
		this.user = user;
	}
}
