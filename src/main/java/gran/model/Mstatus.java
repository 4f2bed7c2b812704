/*
 * Maps a gr_mstatus row, named through Named, with a default flag stored as an Integer and a link
 * to a Workflow; its Resolution rows are listed lazily by mstatus_id, with no delete cascade.
 */
package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_mstatus"
 */
public class Mstatus extends Named implements Serializable {
	/**
	 * @hibernate.property column="isdefault"
	 */
	private Integer isdefault;
	/**
	 * @hibernate.many-to-one column="workflow_id"
	 */
	private Workflow workflow;
	/**
	 * @hibernate.set inverse="true" lazy="true"
	 * @hibernate.collection-key column="mstatus_id"
	 * @hibernate.collection-one-to-many class="gran.model.Resolution"
	 */
	private Set resolutionSet;

	public Integer getIsdefault() {
		return isdefault;
	}

	public void setIsdefault(Integer isdefault) {
		this.isdefault = isdefault;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public Set getResolutionSet() {
		return resolutionSet;
	}

	public void setResolutionSet(Set resolutionSet) {
		this.resolutionSet = resolutionSet;
	}

	/**
	 * Reads the Integer flag as a boolean: null and 0 give false, and any other value, such as 1
	 * or -1, gives true.
	 */
	public boolean isDefault() {
		return isdefault != null && isdefault.intValue() != 0;
	}

	public Mstatus() {
	}
}
