/*
 * Sends every UDF operation to the adapters in one collection, in iteration order. getUDFSource,
 * listUDF and getUDFValues pass the running result on, starting from null. addUDF does not, so it
 * returns the id from the last adapter alone. With no adapters, queries return null and changes do
 * nothing, and an adapter that throws stops the rest.
 */
package gran.app.adapter.kernel.udf;

import gran.exception.GranException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Chains UDF adapters: query methods feed each adapter's result into the next and return the last
 * one; mutations go to every adapter.
 */
public class UDFAdapterManager {
	/**
	 * Elements must be UDFAdapter instances; the field holds the constructor's reference, not a
	 * copy.
	 */
	private Collection adapters;

	/**
	 * mode goes to every adapter unchanged, and the previous adapter's source id travels in
	 * getUDFSourceImpl's desc slot.
	 */
	public String getUDFSource(String owner, int mode) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			o = ad.getUDFSourceImpl(owner, mode, o);
		}
		return o;
	}

	public String addUDF(String udfsource, String caption, String order, String value, String required,
			String type, String visible, String wm, String formula, String val) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			o = ad.addUDFImpl(udfsource, caption, order, value, required, type, visible, wm, formula, val);
		}
		return o;
	}

	public void deleteUDFs(String[] ids) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			ad.deleteUDFsImpl(ids);
		}
	}

	/**
	 * owner lands in setUDFValueImpl's user_task_wf parameter, and every adapter receives
	 * identical arguments.
	 */
	public void setUDFValue(String udf, String owner, int mode, String value, Integer type) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			ad.setUDFValueImpl(udf, owner, mode, value, type);
		}
	}

	/**
	 * Returns Udf objects in a collection the caller may change.
	 */
	public Collection listUDF(String owner, int mode) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			o = ad.listUDFImpl(owner, mode, o);
		}
		return o;
	}

	/**
	 * Returns udf id to UDFValue, in a map the caller may change.
	 */
	public HashMap getUDFValues(String owner, int mode, Collection udfList) throws GranException {
		// The same udfList instance is handed to each adapter along with the growing map, so an
		// adapter that edits udfList changes the input of the adapters after it.
		HashMap o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			o = ad.getUDFValuesImpl(owner, mode, udfList, o);
		}
		return o;
	}

	public void updateUDF(String id, String caption, String order, String value, String required, String visible,
			String wm, String formula) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			ad.updateUDFImpl(id, caption, order, value, required, visible, wm, formula);
		}
	}

	public void updateUL(String id, String val) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			ad.updateULImpl(id, val);
		}
	}

	public void deleteULs(String[] ids) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			ad.deleteULsImpl(ids);
		}
	}

	public void addUL(String id, String val) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UDFAdapter ad = (UDFAdapter) i.next();
			ad.addULImpl(id, val);
		}
	}

	/**
	 * A null collection is not rejected here; it fails with NullPointerException on the first
	 * method call.
	 */
	public UDFAdapterManager(Collection adapters) {
		this.adapters = adapters;
	}
}
