/*
 * Maps one key and value pair of gr_fvalue that belongs to a Filter through filter_id. The id is
 * assigned by the application rather than generated, and equality and hashing go by that id alone.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_fvalue"
 */
public class Fvalue implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="fvalue_key"
	 */
	private String key;
	/**
	 * @hibernate.property column="fvalue_value" length="2000"
	 */
	private String value;
	/**
	 * @hibernate.many-to-one column="filter_id"
	 */
	private Filter filter;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	/**
	 * Two Fvalue objects with the same id are equal even if their key or value differ; the id must
	 * be set first, because getId().equals on a null id throws NullPointerException.
	 */
	public boolean equals(Object o) {
		return (o instanceof Fvalue) && getId().equals(((Fvalue) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Fvalue() {
	}

	public Fvalue(String id, Filter filter, String key, String value) {
		this.id = id;
		this.filter = filter;
		this.key = key;
		this.value = value;
	}
}
