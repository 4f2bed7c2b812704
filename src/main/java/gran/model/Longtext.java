/*
 * Maps gr_longtext rows that can point to another Longtext through reference_id, each with an
 * order number and a value of at most 2000 characters. The referenced row sees the rows that point
 * to it in its lazy chunkSet, and deleting it through Hibernate deletes them too. Ids are assigned
 * by the application and alone decide equality.
 */
package gran.model;

import java.io.Serializable;
import java.util.Set;

/**
 * @hibernate.class table="gr_longtext"
 */
public class Longtext implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="longtext_order"
	 */
	private Integer order;
	/**
	 * @hibernate.property column="longtext_value" length="2000"
	 */
	private String value;
	/**
	 * @hibernate.many-to-one column="reference_id"
	 */
	private Longtext reference;
	/**
	 * @hibernate.set inverse="true" lazy="true" cascade="delete"
	 * @hibernate.collection-key column="reference_id"
	 * @hibernate.collection-one-to-many class="gran.model.Longtext"
	 */
	private Set chunkSet;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Longtext getReference() {
		return reference;
	}

	public void setReference(Longtext reference) {
		this.reference = reference;
	}

	/**
	 * This set is the inverse of reference, so adding a Longtext here alone writes nothing; that
	 * row's setReference must name this row for its reference_id to be saved.
	 */
	public Set getChunkSet() {
		return chunkSet;
	}

	public void setChunkSet(Set chunkSet) {
		this.chunkSet = chunkSet;
	}

	public boolean equals(Object o) {
		return (o instanceof Longtext) && getId().equals(((Longtext) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Longtext() {
	}

	public Longtext(String id, Longtext reference, Integer order, String value) {
		this.id = id;
		this.reference = reference;
		this.order = order;
		this.value = value;
	}
}
