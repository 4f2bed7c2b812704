/*
 * Declares the user-defined field operations supplied by each adapter in UDFAdapterManager. They
 * cover finding a field source, adding, updating and deleting fields, setting and reading values,
 * and adding, updating and deleting UL entries by id.
 */
package gran.app.adapter.kernel.udf;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Kernel operations on user-defined fields. The mode tells whose fields are meant: 0 the
 * udfsource itself, 1/3 a task, 2/4 a user, 5/6 a workflow (3, 4 and 6 visible fields only).
 */
public interface UDFAdapter extends KernelAdapter {

	/**
	 * desc receives the source id returned by the previous adapter, null for the first, when
	 * called from UDFAdapterManager.getUDFSource.
	 */
	public String getUDFSourceImpl(String owner, int mode, String desc) throws GranException;

	public String addUDFImpl(String udfsource, String caption, String order, String value, String required,
			String type, String visible, String wm, String formula, String val) throws GranException;

	public void deleteUDFsImpl(String[] ids) throws GranException;

	/**
	 * user_task_wf is the owner id, read according to mode.
	 */
	public void setUDFValueImpl(String udf, String user_task_wf, int mode, String value, Integer type)
			throws GranException;

	public Collection listUDFImpl(String owner, int mode, Collection udfsources) throws GranException;

	public HashMap getUDFValuesImpl(String owner, int mode, Collection udfList, HashMap v) throws GranException;

	public void updateUDFImpl(String id, String caption, String order, String value, String required,
			String visible, String wm, String formula) throws GranException;

	public void updateULImpl(String id, String val) throws GranException;

	public void deleteULsImpl(String[] ids) throws GranException;

	public void addULImpl(String id, String val) throws GranException;
}
