/*
 * Maps a gr_resolution row with an Integer default flag and the Mstatus it belongs to; that
 * Mstatus lists it in its resolutionSet.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_resolution"
 */
public class Resolution extends Named implements Serializable {
	/**
	 * @hibernate.property column="isdefault"
	 */
	private Integer isdefault;
	/**
	 * @hibernate.many-to-one column="mstatus_id"
	 */
	private Mstatus mstatus;

	public Integer getIsdefault() {
		return isdefault;
	}

	public void setIsdefault(Integer isdefault) {
		this.isdefault = isdefault;
	}

	public Mstatus getMstatus() {
		return mstatus;
	}

	public void setMstatus(Mstatus mstatus) {
		this.mstatus = mstatus;
	}

	/**
	 * Null or 0 reads as false, and any other value reads as true.
	 */
	public boolean isDefault() {
		return isdefault != null && isdefault.intValue() != 0;
	}

	public Resolution() {
	}
}
