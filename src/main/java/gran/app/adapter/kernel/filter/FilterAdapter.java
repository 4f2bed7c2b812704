/*
 * Declares the filter, subscription and notification operations that each kernel adapter provides,
 * with FilterAdapterManager calling every adapter in turn. Methods whose last parameter has the
 * same type as their return value get the previous adapter's result and return the value passed to
 * the next adapter. Methods without such a parameter receive identical arguments on every adapter.
 */
package gran.app.adapter.kernel.filter;

import gran.app.adapter.kernel.KernelAdapter;
import gran.app.filter.FValue;
import gran.exception.GranException;
import gran.model.Subscriber;
import gran.model.User;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedList;

public interface FilterAdapter extends KernelAdapter
{
    /**
     * filters is the collection returned by the previous adapter, or null for the first adapter in
     * the chain.
     */
    public Collection listFiltersImpl(String taskId, String userId, Collection filters) throws GranException;

    public FValue getFValueImpl(String name, FValue fvalue) throws GranException;
    
    public void setFValueImpl(String name, FValue fvalue) throws GranException;
        
    public Subscriber getSubscribeImpl(String userId, String filterId, String taskId, Subscriber subscriber ) throws GranException;

    public void subscribeImpl(String filterId, Subscriber subscriber) throws GranException;

    public void unSubscribeImpl(String userId, String filterId, String taskId) throws GranException;

    public Subscriber createSubscriberImpl( String id, String userId, String filterId, String taskId, 
    		Timestamp startDate, Timestamp stopDate, Timestamp nextRun, Integer interval, Subscriber subscriber) throws GranException;

    public void deleteFiltersImpl( String[] filterIds ) throws GranException;

    public String createFilterImpl( String name, String description, Integer active, Integer priv, 
    		String taskId, String userId, String previous ) throws GranException;

    /**
     * Takes no earlier result, so in the manager only the last adapter's returned id survives.
     */
    public String copyFilterImpl(String filterId,  String taskId, User owner) throws GranException;

    public void updateFilterImpl(String filterId, String name, String description, Integer priv) throws GranException;

	/**
	 * previous is the filter id from the preceding adapter, null for the first.
	 */
	public String getFilterImpl(String taskId, String userId, String previous ) throws GranException;

	public String setFilterImpl(String taskId, String userId, String filterId, String previous) throws GranException;


	public String getNotificationImpl(String filterId, String userId, String taskId, String ns) throws GranException;

	/**
	 * has is the previous adapter's answer, false for the first, so an adapter can keep or
	 * override it.
	 */
	public boolean hasParentNotificationImpl(String filterId, String userId, String taskId, boolean has) throws GranException;

	public void deleteNotificationImpl(String filterId, String userId, String taskId) throws GranException;

	public void addNotificationImpl(String filterId, String userId,	String taskId) throws GranException;

	public Collection listNotificationsImpl(String taskId, Collection ns) throws GranException;

	/**
	 * Unlike the other chained methods, the first adapter gets an empty list, not null.
	 */
	public LinkedList findNotificationImpl(String taskId,  String userId, LinkedList list) throws GranException;

}
