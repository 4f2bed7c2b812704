/*
 * Maps a gr_priority row, named through Named, with an Integer default flag and a Workflow link;
 * unlike Mstatus, it offers no boolean isDefault reading.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_priority"
 */
public class Priority extends Named implements Serializable {
	/**
	 * @hibernate.property column="isdefault"
	 */
	private Integer isdefault;
	/**
	 * @hibernate.many-to-one column="workflow_id"
	 */
	private Workflow workflow;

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

	public Priority() {
	}
}
