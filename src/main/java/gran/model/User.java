/*
 * Maps an account row of gr_user on top of Named, which supplies the id and name that the
 * five-argument constructor sets. Besides the login, contact, locale and status columns, it links
 * a manager of the same type; the users that name it as manager are read back through childSet,
 * forming a tree. The other four collections are lazy inverse sets that Hibernate deletes along
 * with the user, while children are left in place. getDateFormatter builds a formatter from the
 * stored timezone and locale strings.
 */
package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Set;

/**
 * @hibernate.class table="gr_user"
 */
public class User extends Named implements Serializable {
	/**
	 * @hibernate.property column="user_login"
	 */
	private String login;
	/**
	 * @hibernate.property column="email"
	 */
	private String email;
	/**
	 * @hibernate.property column="tel"
	 */
	private String tel;
	/**
	 * @hibernate.property column="smsmail"
	 */
	private String smsmail;
	/**
	 * @hibernate.property column="company"
	 */
	private String company;
	/**
	 * @hibernate.property column="locale"
	 */
	private String locale;
	/**
	 * @hibernate.property column="timezone"
	 */
	private String timezone;
	/**
	 * @hibernate.property column="service"
	 */
	private String service;
	/**
	 * @hibernate.property column="user_password"
	 */
	private String password;
	/**
	 * @hibernate.property column="childallowed"
	 */
	private Integer childAllowed;
	/**
	 * @hibernate.property column="active"
	 */
	private Integer active;
	/**
	 * @hibernate.property column="expiredate"
	 */
	private Timestamp expireDate;
	/**
	 * @hibernate.property column="lastvisited"
	 */
	private Timestamp lastVisited;
	/**
	 * @hibernate.many-to-one column="manager_id"
	 */
	private User manager;
	/**
	 * @hibernate.many-to-one column="prstatus_id"
	 */
	private Prstatus prstatus;
	/**
	 * @hibernate.many-to-one column="emailtype_id"
	 */
	private EmailType emailType;
	/**
	 * @hibernate.many-to-one column="defaultproject_id"
	 */
	private Task defaultProject;
	/**
	 * @hibernate.set inverse="true" lazy="true"
	 * @hibernate.collection-key column="manager_id"
	 * @hibernate.collection-one-to-many class="gran.model.User"
	 */
	private Set childSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="user_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udfsource"
	 */
	private Set udfsourceSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="user_id"
	 * @hibernate.collection-one-to-many class="gran.model.Subscriber"
	 */
	private Set subscriberSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="user_id"
	 * @hibernate.collection-one-to-many class="gran.model.Notification"
	 */
	private Set notificationSet;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="user_id"
	 * @hibernate.collection-one-to-many class="gran.model.Pruser"
	 */
	private Set pruserSet;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getSmsmail() {
		return smsmail;
	}

	public void setSmsmail(String smsmail) {
		this.smsmail = smsmail;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getChildAllowed() {
		return childAllowed;
	}

	public void setChildAllowed(Integer childAllowed) {
		this.childAllowed = childAllowed;
	}

	public Integer getActive() {
		return active;
	}

	public void setActive(Integer active) {
		this.active = active;
	}

	public Timestamp getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Timestamp expireDate) {
		this.expireDate = expireDate;
	}

	public Timestamp getLastVisited() {
		return lastVisited;
	}

	public void setLastVisited(Timestamp lastVisited) {
		this.lastVisited = lastVisited;
	}

	public User getManager() {
		return manager;
	}

	/**
	 * The manager link alone decides a user's place in the tree. childSet is the inverse side of
	 * manager_id, so a child moves under a new manager only through this setter.
	 */
	public void setManager(User manager) {
		this.manager = manager;
	}

	public Prstatus getPrstatus() {
		return prstatus;
	}

	public void setPrstatus(Prstatus prstatus) {
		this.prstatus = prstatus;
	}

	public EmailType getEmailType() {
		return emailType;
	}

	public void setEmailType(EmailType emailType) {
		this.emailType = emailType;
	}

	public Task getDefaultProject() {
		return defaultProject;
	}

	public void setDefaultProject(Task defaultProject) {
		this.defaultProject = defaultProject;
	}

	/**
	 * Lazy and without cascade: reading it outside an open Hibernate session fails, and deleting
	 * this user does not delete the users below it.
	 */
	public Set getChildSet() {
		return childSet;
	}

	public void setChildSet(Set childSet) {
		this.childSet = childSet;
	}

	/**
	 * Cascade delete: removing the user removes each of its Udfsource rows and, through their own
	 * cascades, the fields and values they hold.
	 */
	public Set getUdfsourceSet() {
		return udfsourceSet;
	}

	public void setUdfsourceSet(Set udfsourceSet) {
		this.udfsourceSet = udfsourceSet;
	}

	/**
	 * Like the udfsource, notification and pruser sets, this one is keyed by user_id, inverse, and
	 * deleted along with the user.
	 */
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

	public Set getPruserSet() {
		return pruserSet;
	}

	public void setPruserSet(Set pruserSet) {
		this.pruserSet = pruserSet;
	}

	/**
	 * A formatter for this user's timezone and locale.
	 */
	public gran.tools.formatter.DateFormatter getDateFormatter() {
		// Builds a new formatter on each call from whatever getTimezone and getLocale hold, nulls
		// included, so a caller formatting many dates can keep one instance.
		return new gran.tools.formatter.DateFormatter(getTimezone(), getLocale());
	}

	public User() {
	}

	/**
	 * id and name are fields inherited from Named and are set directly here; the collections and
	 * the remaining columns stay null.
	 */
	public User(String id, String login, String name, Prstatus prstatus, User manager) {
		this.id = id;
		this.login = login;
		this.name = name;
		this.prstatus = prstatus;
		this.manager = manager;
	}
}
