/*
 * Persistent link between an Mstatus and a Prstatus carrying a type string, with an assigned id.
 * Instances sort by type and then by id, and since equals is not overridden, ordering and equality
 * can disagree.
 */
package gran.model;

import java.io.Serializable;

public class Mprstatus implements Serializable, Comparable {
	/**
	 * @hibernate.id generator-class="assigned"
	 */
	private String id;
	/**
	 * @hibernate.property
	 */
	private String type;
	/**
	 * @hibernate.many-to-one
	 * @hibernate.column name="Mstatusid"
	 */
	private Mstatus mstatus;
	/**
	 * @hibernate.many-to-one
	 */
	private Prstatus prstatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public Mstatus getMstatus() {
		return mstatus;
	}

	public void setMstatus(Mstatus mstatus) {
		this.mstatus = mstatus;
	}

	public Prstatus getPrstatus() {
		return prstatus;
	}

	public void setPrstatus(Prstatus prstatus) {
		this.prstatus = prstatus;
	}

	public int compareTo(Object o) {
		// Needs a non-null type on both sides; an instance built with the three-argument
		// constructor has none until setType is called.
		int result = type.compareTo(((Mprstatus) o).getType());
		// With equal types, comparing type+id reduces to comparing ids as strings: type "T" with
		// ids "a1" and "b0" gives "Ta1" before "Tb0".
		if (result == 0) {
			return (new StringBuffer().append(type).append(id).toString()
					.compareTo(
							new StringBuffer().append(
									((Mprstatus) o).getType()).append(
									((Mprstatus) o).getId()).toString()));
		} else {
			return result;
		}

	}

	public Mprstatus(String id, String type, Mstatus mstatus, Prstatus prstatus) {
		this.id = id;
		this.type = type;
		this.mstatus = mstatus;
		this.prstatus = prstatus;
	}

	public Mprstatus() {

	}

	public Mprstatus(String id, Mstatus mstatus, Prstatus prstatus) {
		this.id = id;
		this.mstatus = mstatus;
		this.prstatus = prstatus;
	}

}
