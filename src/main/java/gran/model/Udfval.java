/*
 * Maps one stored value of a user-defined field in gr_udfval, held in a string, number or
 * timestamp column, with an optional link to the chosen Udflist entry. Each value also points to
 * its Udf and its Udfsource. Hibernate removes the value when any of those three owners is
 * deleted, because each of their udfvalSet mappings cascades deletes.
 */
package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * @hibernate.class table="gr_udfval"
 */
public class Udfval implements Serializable {
	/**
	 * @hibernate.id generator-class="assigned" column="id" length="32"
	 */
	private String id;
	/**
	 * @hibernate.property column="strval" length="2000"
	 */
	private String strval;
	/**
	 * @hibernate.property column="numval"
	 */
	private Double numval;
	/**
	 * @hibernate.property column="dateval"
	 */
	private Timestamp dateval;
	/**
	 * @hibernate.many-to-one column="udflist_id"
	 */
	private Udflist udflist;
	/**
	 * @hibernate.many-to-one column="udf_id"
	 */
	private Udf udf;
	/**
	 * @hibernate.many-to-one column="udfsource_id"
	 */
	private Udfsource udfsource;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The strval column is declared with length 2000, the only value column given a length.
	 */
	public String getStrval() {
		return strval;
	}

	public void setStrval(String strval) {
		this.strval = strval;
	}

	public Double getNumval() {
		return numval;
	}

	public void setNumval(Double numval) {
		this.numval = numval;
	}

	public Timestamp getDateval() {
		return dateval;
	}

	public void setDateval(Timestamp dateval) {
		this.dateval = dateval;
	}

	public Udflist getUdflist() {
		return udflist;
	}

	public void setUdflist(Udflist udflist) {
		this.udflist = udflist;
	}

	public Udf getUdf() {
		return udf;
	}

	public void setUdf(Udf udf) {
		this.udf = udf;
	}

	public Udfsource getUdfsource() {
		return udfsource;
	}

	public void setUdfsource(Udfsource udfsource) {
		this.udfsource = udfsource;
	}

	public boolean equals(Object o) {
		return (o instanceof Udfval) && getId().equals(((Udfval) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public Udfval() {
	}

	/**
	 * Copies all seven columns as given; nothing here checks which of the string, number and date
	 * slots are filled.
	 */
	public Udfval(String id, String strval, Double numval, Timestamp dateval, Udflist udflist, Udf udf, Udfsource udfsource) {
		this.id = id;
		this.strval = strval;
		this.numval = numval;
		this.dateval = dateval;
		this.udflist = udflist;
		this.udf = udf;
		this.udfsource = udfsource;
	}
}
