package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_workflow"
 */
public class Workflow extends Named implements Serializable {
	/**
	 * @hibernate.set inverse="true" lazy="true"
	 * @hibernate.collection-key column="workflow_id"
	 * @hibernate.collection-one-to-many class="gran.model.Mstatus"
	 */
	private Set mstatusSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="workflow_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udfsource"
	 */
	private Set udfsourceSet;

	/**
	 * No cascade here: deleting a workflow leaves its Mstatus rows. Its Udfsource rows are
	 * deleted, and with them their fields and values.
	 */
	public Set getMstatusSet() {
		return mstatusSet;
	}

	public void setMstatusSet(Set mstatusSet) {
		this.mstatusSet = mstatusSet;
	}

	public Set getUdfsourceSet() {
		return udfsourceSet;
	}

	public void setUdfsourceSet(Set udfsourceSet) {
		this.udfsourceSet = udfsourceSet;
	}

	public Workflow() {
	}
}
