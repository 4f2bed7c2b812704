/*
 * Declares the operations a status kernel adapter must provide: create, copy, rename, delete, list
 * a user's statuses, group roles for display and replace role links. PrstatusAdapterManager calls
 * each registered implementation in turn.
 */
package gran.app.adapter.kernel.prstatus;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;
import gran.model.User;

import java.util.Collection;
import java.util.HashMap;

public interface PrstatusAdapter extends KernelAdapter {
	public String createPrstatusImpl(String name, String userId, String prstatusId) throws GranException;
	public String copyPrstatusImpl(String id, User user) throws GranException;
	public void updatePrstatusImpl(String statusObjId, String name) throws GranException;
	public void deletePrstatusImpl(String[] statusObjId, String uid) throws GranException;
	public Collection getPrstatusCollectionImpl(String userid, Collection c) throws GranException;
	public HashMap getRoleMapImpl(String statusId, String currValId, HashMap rMap) throws GranException;
	public void setRolesImpl(String statusObjId, String[] roles) throws GranException;
}
