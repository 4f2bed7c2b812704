/*
 * Maps a gr_category row to an object that takes its id and name from Named and links to one
 * Workflow and one Task through many-to-one columns. It also holds four lazy inverse sets of rows
 * that point back at it. Deleting a Category through Hibernate cascades the delete to its
 * Cprstatus, Catrelation and MailImport rows, including the Catrelation rows where it is the
 * child.
 */
package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_category"
 */
public class Category extends Named implements Serializable {
	/**
	 * @hibernate.property column="isproject"
	 */
	private Integer isproject;
	/**
	 * @hibernate.many-to-one column="workflow_id"
	 */
	private Workflow workflow;
	/**
	 * @hibernate.many-to-one column="task_id"
	 */
	private Task task;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="category_id"
	 * @hibernate.collection-one-to-many class="gran.model.Cprstatus"
	 */
	private Set cprstatusSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="category_id"
	 * @hibernate.collection-one-to-many class="gran.model.Catrelation"
	 */
	private Set catrelationSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="child_id"
	 * @hibernate.collection-one-to-many class="gran.model.Catrelation"
	 */
	private Set childCatrelationSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="category_id"
	 * @hibernate.collection-one-to-many class="gran.model.MailImport"
	 */
	private Set mailImportSet;

	/**
	 * isproject is a nullable Integer column, and this class gives no boolean reading of it, so
	 * callers interpret the value themselves.
	 */
	public Integer getIsproject() {
		return isproject;
	}

	public void setIsproject(Integer isproject) {
		this.isproject = isproject;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Set getCprstatusSet() {
		return cprstatusSet;
	}

	public void setCprstatusSet(Set cprstatusSet) {
		this.cprstatusSet = cprstatusSet;
	}

	/**
	 * These are Catrelation rows whose category_id is this category; the same class is mapped
	 * again in childCatrelationSet through child_id, so a row with category_id A and child_id B
	 * appears in A's catrelationSet and in B's childCatrelationSet.
	 */
	public Set getCatrelationSet() {
		return catrelationSet;
	}

	public void setCatrelationSet(Set catrelationSet) {
		this.catrelationSet = catrelationSet;
	}

	public Set getChildCatrelationSet() {
		return childCatrelationSet;
	}

	public void setChildCatrelationSet(Set childCatrelationSet) {
		this.childCatrelationSet = childCatrelationSet;
	}

	public Set getMailImportSet() {
		return mailImportSet;
	}

	public void setMailImportSet(Set mailImportSet) {
		this.mailImportSet = mailImportSet;
	}

	public Category() {
	}

	/**
	 * Leaves the four sets null; only a Category loaded by Hibernate has them filled.
	 */
	public Category(String id, String name, Workflow workflow, Task task, Integer isproject) {
		this.id = id;
		this.name = name;
		this.workflow = workflow;
		this.task = task;
		this.isproject = isproject;
	}
}
