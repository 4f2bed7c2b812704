package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_role"
 */
public class Role extends Named implements Serializable {
	/**
	 * @hibernate.property column="groupname"
	 */
	private String groupName;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Transient flag, not mapped: whether the role is set for the prstatus being shown.
	 */
	private boolean set;

	public boolean isSet() {
		return set;
	}

	/**
	 * Not saved; a newly built Role starts with false.
	 */
	public void setSet(boolean set) {
		this.set = set;
	}

	public Role() {
	}
}
