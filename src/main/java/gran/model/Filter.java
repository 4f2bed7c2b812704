package gran.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Id, name, ordering and id-based equality come from Named.
 */
public class Filter extends Named implements Serializable, Comparable {

	/**
	 * @hibernate.property
	 */
	private String description;
	/**
	 * @hibernate.property
	 */
	private Integer active;
	/**
	 * @hibernate.property
	 */
	private Integer priv;
	/**
	 * @hibernate.set lazy="true" batch-size="10"
	 * @hibernate.collection-key column="filter_id"
	 * @hibernate.collection-one-to-many class="gran.model.Subscriber"
	 */
	private Set subscriberSet;
	/**
	 * @hibernate.set lazy="true" batch-size="10"
	 * @hibernate.collection-key column="filter_id"
	 * @hibernate.collection-one-to-many class="gran.model.Notification"
	 */
	private Set notificationSet;
	/**
	 * @hibernate.set lazy="true" batch-size="10"
	 * @hibernate.collection-key column="filter_id"
	 * @hibernate.collection-one-to-many class="gran.model.Pruser"
	 */
	private Set pruserSet;
	/**
	 * @hibernate.set lazy="true" batch-size="10"
	 * @hibernate.collection-key column="filter_id"
	 * @hibernate.collection-one-to-many class="gran.model.Fvalue"
	 */
	private Set fvalueSet;
	/**
	 * @hibernate.set lazy="true" batch-size="10"
	 * @hibernate.collection-key column="filter_id"
	 * @hibernate.collection-one-to-many class="gran.model.Report"
	 */
	private Set reportSet;

	/**
	 * @hibernate.many-to-one
	 */
	private gran.model.Task task;
	/**
	 * @hibernate.many-to-one
	 */
	private User owner;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getActive() {
		return active;
	}

	public void setActive(Integer active) {
		this.active = active;
	}

	public Integer getPriv() {
		return priv;
	}

	public void setPriv(Integer priv) {
		this.priv = priv;
	}

	public gran.model.Task getTask() {
		return task;
	}

	public void setTask(gran.model.Task task) {
		this.task = task;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	/**
	 * @return Returns the subscriberSet.
	 */
	public Set getSubscriberSet() {
		return subscriberSet;
	}

	/**
	 * @param subscriberSet
	 *            The subscriberSet to set.
	 */
	public void setSubscriberSet(Set subscriberSet) {
		this.subscriberSet = subscriberSet;
	}

	/**
	 * @return Returns the pruserSet.
	 */
	public Set getPruserSet() {
		return pruserSet;
	}

	/**
	 * @param pruserSet
	 *            The pruserSet to set.
	 */
	public void setPruserSet(Set pruserSet) {
		this.pruserSet = pruserSet;
	}

	/**
	 * @return Returns the fvalueSet.
	 */
	public Set getFvalueSet() {
		return fvalueSet;
	}

	/**
	 * @param fvalueSet
	 *            The fvalueSet to set.
	 */
	public void setFvalueSet(Set fvalueSet) {
		this.fvalueSet = fvalueSet;
	}

	/**
	 * @return Returns the reportSet.
	 */
	public Set getReportSet() {
		return reportSet;
	}

	/**
	 * @param reportSet
	 *            The reportSet to set.
	 */
	public void setReportSet(Set reportSet) {
		this.reportSet = reportSet;
	}

	public Set getNotificationSet() {
		return notificationSet;
	}

	public void setNotificationSet(Set notificationSet) {
		this.notificationSet = notificationSet;
	}

	/**
	 * Every constructor gives a new filter empty sets, so callers can add to them without null
	 * checks. The setters may later replace them.
	 */
	private final void initSets() {
		subscriberSet = new HashSet();
		notificationSet = new HashSet();
		pruserSet = new HashSet();
		fvalueSet = new HashSet();
		reportSet = new HashSet();
	}

	public Filter(String id, String name, String description, Integer active,
			Integer priv, Task task, User owner) {
		initSets();
		this.id = id;
		this.name = name;
		this.description = description;
		this.active = active;
		this.priv = priv;
		this.task = task;
		this.owner = owner;
	}

	public Filter() {
		initSets();
	}

	/**
	 * Filter constructor. If you use it, you should explicity set all properties
	 * except object referenced by properties
	 * 
	 * @param task
	 * @param owner
	 */
	public Filter(String id, Task task, User owner) {
		// Only id and the two references are set. Name, description, active and priv stay null
		// until set explicitly.
		initSets();
		this.id = id;
		this.task = task;
		this.owner = owner;
	}

}
