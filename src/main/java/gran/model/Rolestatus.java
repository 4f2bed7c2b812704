/*
 * Maps a gr_rolestatus row that pairs one Role with one Prstatus; Prstatus deletes these rows by
 * cascade, and equality and hashing use only the assigned id.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_rolestatus"
 */
public class Rolestatus implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.many-to-one column="role_id"
	 */
	private Role role;
	/**
	 * @hibernate.many-to-one column="prstatus_id"
	 */
	private Prstatus prstatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public Prstatus getPrstatus() {
		return prstatus;
	}

	public void setPrstatus(Prstatus prstatus) {
		this.prstatus = prstatus;
	}

	public boolean equals(Object o) {
		return (o instanceof Rolestatus) && getId().equals(((Rolestatus) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Rolestatus() {
	}

	/**
	 * The argument order is prstatus, then role; nothing here checks for duplicates, so the same
	 * pair can be stored more than once under different ids.
	 */
	public Rolestatus(String id, Prstatus prstatus, Role role) {
		this.id = id;
		this.prstatus = prstatus;
		this.role = role;
	}
}
