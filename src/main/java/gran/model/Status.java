package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_status"
 */
public class Status extends Named implements Serializable {
	/**
	 * @hibernate.property column="isstart"
	 */
	private Integer isstart;
	/**
	 * @hibernate.property column="isfinish"
	 */
	private Integer isfinish;
	/**
	 * @hibernate.many-to-one column="workflow_id"
	 */
	private Workflow workflow;

	/**
	 * May be null; isStart treats null like 0.
	 */
	public Integer getIsstart() {
		return isstart;
	}

	public void setIsstart(Integer isstart) {
		this.isstart = isstart;
	}

	/**
	 * May be null; isFinish treats null like 0.
	 */
	public Integer getIsfinish() {
		return isfinish;
	}

	public void setIsfinish(Integer isfinish) {
		this.isfinish = isfinish;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	/**
	 * True when isstart is set and not 0.
	 */
	public boolean isStart() {
		return isstart != null && isstart.intValue() != 0;
	}

	/**
	 * True when isfinish is set and not 0, as the HQL "s.isfinish=0 or s.isfinish is null" counts open.
	 */
	public boolean isFinish() {
		return isfinish != null && isfinish.intValue() != 0;
	}

	public Status() {
	}
}
