/*
 * Maps a gr_task row, named through Named, that carries text fields, two Double budgets, four
 * Timestamps and a String number. It has many-to-one links to a parent Task, a Category, a Status,
 * a Priority, a Resolution, handler and submitter Users, and a Longtext. Ten lazy inverse sets
 * list the rows that point back at the task. Eight of them delete their members by cascade when
 * the task is deleted through Hibernate; child tasks and Users that have this task as their
 * default project are left in place.
 */
package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Set;

/**
 * @hibernate.class table="gr_task"
 */
public class Task extends Named implements Serializable {
	/**
	 * @hibernate.property column="shortname"
	 */
	private String shortname;
	/**
	 * @hibernate.property column="description" length="2000"
	 */
	private String description;
	/**
	 * @hibernate.property column="budget"
	 */
	private Double budget;
	/**
	 * @hibernate.property column="abudget"
	 */
	private Double abudget;
	/**
	 * @hibernate.property column="deadline"
	 */
	private Timestamp deadline;
	/**
	 * @hibernate.property column="submitdate"
	 */
	private Timestamp submitdate;
	/**
	 * @hibernate.property column="updatedate"
	 */
	private Timestamp updatedate;
	/**
	 * @hibernate.property column="closedate"
	 */
	private Timestamp closedate;
	/**
	 * @hibernate.property column="task_number"
	 */
	private String number;
	/**
	 * @hibernate.many-to-one column="parent_id"
	 */
	private Task parent;
	/**
	 * @hibernate.many-to-one column="category_id"
	 */
	private Category category;
	/**
	 * @hibernate.many-to-one column="status_id"
	 */
	private Status status;
	/**
	 * @hibernate.many-to-one column="priority_id"
	 */
	private Priority priority;
	/**
	 * @hibernate.many-to-one column="resolution_id"
	 */
	private Resolution resolution;
	/**
	 * @hibernate.many-to-one column="handler_id"
	 */
	private User handler;
	/**
	 * @hibernate.many-to-one column="submitter_id"
	 */
	private User submitter;
	/**
	 * @hibernate.many-to-one column="longtext_id"
	 */
	private Longtext longtext;
	/**
	 * @hibernate.set inverse="true" lazy="true"
	 * @hibernate.collection-key column="parent_id"
	 * @hibernate.collection-one-to-many class="gran.model.Task"
	 */
	private Set childSet;
	/**
	 * @hibernate.set inverse="true" lazy="true"
	 * @hibernate.collection-key column="defaultproject_id"
	 * @hibernate.collection-one-to-many class="gran.model.User"
	 */
	private Set defaultProjectSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udfsource"
	 */
	private Set udfsourceSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.Subscriber"
	 */
	private Set subscriberSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.Notification"
	 */
	private Set notificationSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.Report"
	 */
	private Set reportSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.Pruser"
	 */
	private Set pruserSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.MailImport"
	 */
	private Set mailImportSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.Filter"
	 */
	private Set filterSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="task_id"
	 * @hibernate.collection-one-to-many class="gran.model.Category"
	 */
	private Set categorySet;

	/**
	 * shortname is independent of name; getTaskNameCutted shortens name, not this field.
	 */
	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	/**
	 * description maps to a column of length 2000; this class does not cut longer text, so the
	 * limit is left to the database.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * budget and abudget are separate nullable Double columns, and this class neither adds nor
	 * compares them.
	 */
	public Double getBudget() {
		return budget;
	}

	public void setBudget(Double budget) {
		this.budget = budget;
	}

	public Double getAbudget() {
		return abudget;
	}

	public void setAbudget(Double abudget) {
		this.abudget = abudget;
	}

	/**
	 * deadline, submitdate, updatedate and closedate are plain Timestamp columns; this class sets
	 * none of them automatically, so callers stamp them.
	 */
	public Timestamp getDeadline() {
		return deadline;
	}

	public void setDeadline(Timestamp deadline) {
		this.deadline = deadline;
	}

	public Timestamp getSubmitdate() {
		return submitdate;
	}

	public void setSubmitdate(Timestamp submitdate) {
		this.submitdate = submitdate;
	}

	public Timestamp getUpdatedate() {
		return updatedate;
	}

	public void setUpdatedate(Timestamp updatedate) {
		this.updatedate = updatedate;
	}

	public Timestamp getClosedate() {
		return closedate;
	}

	public void setClosedate(Timestamp closedate) {
		this.closedate = closedate;
	}

	/**
	 * number is held as a String in task_number, so any comparison of it is textual; for example,
	 * "10" comes before "9".
	 */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * parent is another Task, which makes tasks a tree; childSet is the reverse side.
	 */
	public Task getParent() {
		return parent;
	}

	/**
	 * Changing parent here is what moves the task in the database, because childSet is inverse and
	 * its contents are not written.
	 */
	public void setParent(Task parent) {
		this.parent = parent;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public Resolution getResolution() {
		return resolution;
	}

	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}

	public User getHandler() {
		return handler;
	}

	public void setHandler(User handler) {
		this.handler = handler;
	}

	public User getSubmitter() {
		return submitter;
	}

	public void setSubmitter(User submitter) {
		this.submitter = submitter;
	}

	/**
	 * The Longtext linked here can own chunk rows through its chunkSet; no cascade is set on this
	 * link, so deleting the task does not delete it.
	 */
	public Longtext getLongtext() {
		return longtext;
	}

	public void setLongtext(Longtext longtext) {
		this.longtext = longtext;
	}

	/**
	 * These are the tasks whose parent_id is this task; no cascade is set, so deleting a task
	 * through Hibernate does not delete its children.
	 */
	public Set getChildSet() {
		return childSet;
	}

	public void setChildSet(Set childSet) {
		this.childSet = childSet;
	}

	/**
	 * These are the Users whose defaultproject_id is this task; they are not deleted with it.
	 */
	public Set getDefaultProjectSet() {
		return defaultProjectSet;
	}

	public void setDefaultProjectSet(Set defaultProjectSet) {
		this.defaultProjectSet = defaultProjectSet;
	}

	/**
	 * The sets from udfsourceSet through categorySet all use task_id with cascade=delete, so each
	 * member is deleted when the task is deleted through Hibernate.
	 */
	public Set getUdfsourceSet() {
		return udfsourceSet;
	}

	public void setUdfsourceSet(Set udfsourceSet) {
		this.udfsourceSet = udfsourceSet;
	}

	public Set getSubscriberSet() {
		return subscriberSet;
	}

	public void setSubscriberSet(Set subscriberSet) {
		this.subscriberSet = subscriberSet;
	}

	public Set getNotificationSet() {
		return notificationSet;
	}

	public void setNotificationSet(Set notificationSet) {
		this.notificationSet = notificationSet;
	}

	public Set getReportSet() {
		return reportSet;
	}

	public void setReportSet(Set reportSet) {
		this.reportSet = reportSet;
	}

	public Set getPruserSet() {
		return pruserSet;
	}

	public void setPruserSet(Set pruserSet) {
		this.pruserSet = pruserSet;
	}

	/**
	 * A MailImport row can belong to this task both directly and through a Category in
	 * categorySet, so one delete may reach the same row by two cascade paths.
	 */
	public Set getMailImportSet() {
		return mailImportSet;
	}

	public void setMailImportSet(Set mailImportSet) {
		this.mailImportSet = mailImportSet;
	}

	public Set getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(Set filterSet) {
		this.filterSet = filterSet;
	}

	/**
	 * These are the categories of this task; deleting the task deletes them, and each Category in
	 * turn deletes its Cprstatus, Catrelation and MailImport rows.
	 */
	public Set getCategorySet() {
		return categorySet;
	}

	public void setCategorySet(Set categorySet) {
		this.categorySet = categorySet;
	}

	/**
	 * The name cut to 30 characters, with "..." appended when cut; "" for a null name.
	 */
	public String getTaskNameCutted() {
		String n = (getName() != null) ? getName() : "";
		// For example, a 35-character name gives its first 30 characters plus "...", 33 characters
		// in all, while a name of exactly 30 characters is returned as it is.
		return (n.length() > 30) ? n.substring(0, 30) + "..." : n;
	}

	/**
	 * No-argument constructor that Hibernate needs to build loaded rows.
	 */
	public Task() {
	}

	/**
	 * Sets the id, the name and six links; shortname, description, the budgets, the dates, number,
	 * priority and longtext stay null, and every set stays null until Hibernate loads the task.
	 */
	public Task(String id, String name, Category category, Status status, Resolution resolution, User submitter, User handler, Task parent) {
		this.id = id;
		this.name = name;
		this.category = category;
		this.status = status;
		this.resolution = resolution;
		this.submitter = submitter;
		this.handler = handler;
		this.parent = parent;
	}
}
