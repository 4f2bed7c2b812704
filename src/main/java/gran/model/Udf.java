/*
 * Maps one user-defined field row of gr_udf: its caption, order, default, type and flag columns,
 * the Udfsource it belongs to, and an optional formula stored as a Longtext. Its list entries and
 * stored values are lazy inverse collections that Hibernate deletes along with the field. A
 * transient map carries the entries' values for display, and equality and hashing use only the
 * assigned id.
 */
package gran.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * @hibernate.class table="gr_udf"
 */
public class Udf implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="caption"
	 */
	private String caption;
	/**
	 * @hibernate.property column="udf_order"
	 */
	private Integer order;
	/**
	 * @hibernate.property column="def" length="2000"
	 */
	private String def;
	/**
	 * @hibernate.property column="required"
	 */
	private Integer required;
	/**
	 * @hibernate.property column="udf_type"
	 */
	private Integer type;
	/**
	 * @hibernate.property column="visible"
	 */
	private Integer visible;
	/**
	 * @hibernate.property column="mail"
	 */
	private Integer mail;
	/**
	 * @hibernate.many-to-one column="udfsource_id"
	 */
	private Udfsource udfsource;
	/**
	 * @hibernate.many-to-one column="formulalongtext_id"
	 */
	private Longtext formulaLongtext;
	/**
	 * @hibernate.bag inverse="true" lazy="true" cascade="delete" order-by="udflist_order"
	 * @hibernate.collection-key column="udf_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udflist"
	 */
	private List UL;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="udf_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udfval"
	 */
	private Set udfvalSet;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

	public Integer getRequired() {
		return required;
	}

	public void setRequired(Integer required) {
		this.required = required;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getVisible() {
		return visible;
	}

	public void setVisible(Integer visible) {
		this.visible = visible;
	}

	public Integer getMail() {
		return mail;
	}

	public void setMail(Integer mail) {
		this.mail = mail;
	}

	public Udfsource getUdfsource() {
		return udfsource;
	}

	public void setUdfsource(Udfsource udfsource) {
		this.udfsource = udfsource;
	}

	public Longtext getFormulaLongtext() {
		return formulaLongtext;
	}

	public void setFormulaLongtext(Longtext formulaLongtext) {
		this.formulaLongtext = formulaLongtext;
	}

	/**
	 * Entries come back sorted by udflist_order, which is Udflist.order. The bag is inverse, so
	 * the link is written from Udflist.udf, and adding an entry to this list alone stores nothing.
	 */
	public List getUL() {
		return UL;
	}

	public void setUL(List UL) {
		this.UL = UL;
	}

	/**
	 * Keyed by udf_id with cascade delete, so deleting the field also deletes every stored value
	 * that points to it.
	 */
	public Set getUdfvalSet() {
		return udfvalSet;
	}

	public void setUdfvalSet(Set udfvalSet) {
		this.udfvalSet = udfvalSet;
	}

	/**
	 * Transient, not mapped: values of the list entries by id, filled when the fields are listed.
	 */
	private java.util.HashMap hashMap;

	public java.util.HashMap getHashMap() {
		return hashMap;
	}

	public void setHashMap(java.util.HashMap hashMap) {
		this.hashMap = hashMap;
	}

	/**
	 * True exactly when a formula Longtext is linked; the formula text itself is not inspected.
	 */
	public boolean hasFormula() {
		return formulaLongtext != null;
	}

	/**
	 * The id must be assigned before the object is compared or put in a set, since a null id
	 * throws NullPointerException.
	 */
	public boolean equals(Object o) {
		return (o instanceof Udf) && getId().equals(((Udf) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Udf() {
	}

	/**
	 * UL, udfvalSet and hashMap stay null here; Hibernate fills the collections on load, and the
	 * map stays null until setHashMap is called.
	 */
	public Udf(String id, String caption, Integer order, String def, Integer required, Integer type, Integer visible, Integer mail, Longtext formulaLongtext, Udfsource udfsource) {
		this.id = id;
		this.caption = caption;
		this.order = order;
		this.def = def;
		this.required = required;
		this.type = type;
		this.visible = visible;
		this.mail = mail;
		this.formulaLongtext = formulaLongtext;
		this.udfsource = udfsource;
	}
}
