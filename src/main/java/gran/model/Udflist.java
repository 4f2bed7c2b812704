/*
 * Maps one entry of a list-type user field in gr_udflist: its text, its position among the field's
 * entries, and the owning Udf. Values that chose this entry point to it, and Hibernate deletes
 * those values together with the entry.
 */
package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_udflist"
 */
public class Udflist implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="val"
	 */
	private String val;
	/**
	 * @hibernate.property column="udflist_order"
	 */
	private Integer order;
	/**
	 * @hibernate.many-to-one column="udf_id"
	 */
	private Udf udf;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="udflist_id"
	 * @hibernate.collection-one-to-many class="gran.model.Udfval"
	 */
	private Set udfvalSet;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public Udf getUdf() {
		return udf;
	}

	public void setUdf(Udf udf) {
		this.udf = udf;
	}

	/**
	 * Lazy inverse set keyed by udflist_id. Deleting the entry cascades to these Udfval rows,
	 * while the link itself is stored from Udfval.udflist.
	 */
	public Set getUdfvalSet() {
		return udfvalSet;
	}

	public void setUdfvalSet(Set udfvalSet) {
		this.udfvalSet = udfvalSet;
	}

	public boolean equals(Object o) {
		return (o instanceof Udflist) && getId().equals(((Udflist) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Udflist() {
	}

	/**
	 * The id is assigned rather than generated, so it must be unique before saving; udfvalSet
	 * stays null here.
	 */
	public Udflist(String id, String val, Integer order, Udf udf) {
		this.id = id;
		this.val = val;
		this.order = order;
		this.udf = udf;
	}
}
