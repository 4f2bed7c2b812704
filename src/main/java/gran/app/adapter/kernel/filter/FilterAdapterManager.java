/*
 * Fans each filter, subscription and notification call out to every adapter in the injected
 * collection, in that collection's iteration order. Query and create methods thread one value
 * through the chain: they start with null, or false or an empty list, pass it to each adapter's
 * Impl method and return whatever the last adapter gave back. Mutating methods call every adapter
 * with the same arguments and return nothing. A GranException from any adapter ends the loop, so
 * later adapters are skipped and changes made by earlier ones stay. With an empty collection the
 * chained methods return their starting value unchanged.
 */
package gran.app.adapter.kernel.filter;

import gran.exception.GranException;
import gran.model.Subscriber;
import gran.model.User;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class FilterAdapterManager 
{
    /**
     * Must be non-null before any method runs; every method iterates it without a check.
     */
    private Collection adapters = null;


    /**
     * Returns the last adapter's collection, or null when there are no adapters.
     */
    public Collection listFilters(String taskId, String userId) throws GranException
    {
        Collection value1=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value1=adapter.listFiltersImpl(taskId, userId, value1);
        }
        return value1;
    }

    /**
     * Each adapter may return the value it got, a replacement, or null; the final adapter's choice
     * wins.
     */
    public gran.app.filter.FValue getFValue(String key) throws gran.exception.GranException
    {
        gran.app.filter.FValue value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.getFValueImpl(key, value);
        }
        return value;
    }
    
    /**
     * The same fvalue object goes to every adapter, so an adapter that changes it affects what
     * later adapters see.
     */
    public void setFValue(String key,gran.app.filter.FValue fvalue) 
    	throws gran.exception.GranException
    {
    	Iterator it = adapters.iterator();
    	while(it.hasNext()){
    		FilterAdapter adapter = (FilterAdapter)it.next();
    		adapter.setFValueImpl(key,fvalue);
    	}        
    }
    
    /**
     * A later adapter can replace or clear a subscriber found by an earlier one, because only the
     * last return is kept.
     */
    public gran.model.Subscriber getSubscribe(String userId,String filterId,String taskId) throws gran.exception.GranException
    {
        Subscriber value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.getSubscribeImpl(userId, filterId, taskId, value);
        }
        return value;
    }
    public void subscribe(String filterId, gran.model.Subscriber subscriber) throws gran.exception.GranException
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            adapter.subscribeImpl(filterId, subscriber);
        }
    }
    public void unSubscribe(String userId, String filterId, String taskId) throws gran.exception.GranException
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            adapter.unSubscribeImpl(userId,filterId,taskId);
        }
    }
    /**
     * The subscriber built so far is handed along, so adapters can fill in or wrap one object
     * instead of each building its own.
     */
    public gran.model.Subscriber createSubscriber(String id, String userId, String filterId, String taskId, java.sql.Timestamp startDate, java.sql.Timestamp stopDate, java.sql.Timestamp nextRun, Integer interval) throws gran.exception.GranException
    {
        Subscriber subscriber=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            subscriber=adapter.createSubscriberImpl(id,userId,filterId,taskId,startDate,stopDate,nextRun,interval,subscriber);
        }
        return subscriber;
    }


    /**
     * The new filter id from one adapter reaches the next as its previous argument.
     */
    public String createFilter(String name, String description, Integer active, Integer priv, String taskId, String userId) throws gran.exception.GranException
    {
        String value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.createFilterImpl(name, description, active, priv, taskId, userId, value);
        }
        return value;
    }

    /**
     * Each adapter returns its own copy id and earlier ids are discarded, so only the last
     * adapter's id reaches the caller.
     */
    public String copyFilter(String filterId, String taskId, User owner) 
    	throws gran.exception.GranException
    {
        String value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.copyFilterImpl(filterId, taskId, owner);
        }
        return value;
    }


    public void updateFilter(String filterId, String name, String description, Integer priv) throws gran.exception.GranException
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            adapter.updateFilterImpl(filterId,name,description,priv);
        }
    }

    public void deleteFilters(String[] filterIds) throws gran.exception.GranException
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            adapter.deleteFiltersImpl(filterIds);
        }
    }


    /**
     * Returns null unless some adapter sets an id; the last adapter's value wins.
     */
    public String getFilter(String taskId, String userId) throws gran.exception.GranException
    {
        String value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.getFilterImpl(taskId, userId, value);
        }
        return value;
    }

    /**
     * Like getFilter, but also passes the filter id to select.
     */
    public String setFilter(String taskId, String userId, String filterId) throws gran.exception.GranException
    {
        String value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.setFilterImpl(taskId, userId, filterId, value);
        }
        return value;
    }


    public String getNotification(String filterId, String userId, String taskId) throws gran.exception.GranException
    {
        String value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.getNotificationImpl(filterId, userId, taskId, value);
        }
        return value;
    }

    /**
     * Starts from false; with no adapters the answer is false.
     */
    public boolean hasParentNotification(String filterId, String userId, String taskId) throws gran.exception.GranException
    {
        boolean value=false;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.hasParentNotificationImpl(filterId, userId, taskId, value);
        }
        return value;
    }

    public void addNotification(String filterId, String userId, String taskId) throws gran.exception.GranException
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            adapter.addNotificationImpl(filterId,userId,taskId);
        }
    }

    public void deleteNotification(String filterId, String userId, String taskId) throws gran.exception.GranException
    {
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            adapter.deleteNotificationImpl(filterId,userId,taskId);
        }
    }

    public Collection listNotifications(String taskId) throws gran.exception.GranException
    {
        Collection value=null;
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.listNotificationsImpl(taskId, value);
        }
        return value;
    }

    /**
     * Starts with an empty list instead of null, so with no adapters the caller still gets a
     * non-null list.
     */
    public LinkedList findNotification(String taskId,  String userId) throws gran.exception.GranException
    {
        LinkedList value = new LinkedList();
        Iterator it = adapters.iterator();
        while(it.hasNext()){
            FilterAdapter adapter = (FilterAdapter)it.next();
            value=adapter.findNotificationImpl( taskId,  userId,value);
        }
        return value;
    }


    /**
     * Only ever used by the constructor, just before a new collection is assigned.
     */
    private final void clearAdapters(){
        this.adapters=null;
    }


    /**
     * Stores the collection itself, so later changes to that collection change which adapters are
     * called.
     */
    public FilterAdapterManager(Collection adapters) {
        clearAdapters();
        this.adapters = adapters;
    }
}
