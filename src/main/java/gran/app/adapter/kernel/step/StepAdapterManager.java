package gran.app.adapter.kernel.step;

import gran.exception.GranException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Chain of StepAdapter as parent-provides-child model
 */
public class StepAdapterManager
{
	/**
	 * The adapters, in the order they are called.
	 */
	private Collection adapters;
	
	/**
	 * @param mstatus id
	 * @param task id
	 * @param user id
	 * @param next hadnler id (can be null)
	 * @param resolution id (can be null)
	 * 
	 * @see gran.app.adapter.kernel.step.StepAdapter#stepImpl(String, String, String, String, String)
	 */
	public void step(String mstatusId, String taskId, String userId, String nextHandlerId, String resolutionId) throws GranException
	{
		// Every adapter's stepImpl runs in order. An exception stops the chain, and later adapters
		// are not called.
		for(Iterator i = adapters.iterator(); i.hasNext(); ((StepAdapter)i.next()).stepImpl(mstatusId, taskId, userId, nextHandlerId, resolutionId));
	}

	
	/**
	 * @param task id
	 * @param user id
	 * 
	 * @see gran.app.adapter.kernel.step.StepAdapter#listMessagesImpl(String, String, Collection)
	 */
	public Collection listMessages(String taskId, String userId) throws GranException
	{
		// Each adapter gets the previous adapter's result as parent, and the last result is
		// returned. With no adapters the result is null.
		Collection parent = null;
		for(Iterator i = adapters.iterator(); i.hasNext();)
			parent = ((StepAdapter)i.next()).listMessagesImpl(taskId, userId, parent);

		return parent;
	}
	
	/**
	 * @param task id
	 * @param mestatus id (can be null)
	 * 
	 * @see gran.app.adapter.kernel.step.StepAdapter#getAllowedMsgRecepientImpl(String, String, Collection)
	 */
	public Collection getAllowedMsgRecepient(String taskId, String mstatusId) throws GranException
	{
		Collection parent = null;
		for(Iterator i = adapters.iterator(); i.hasNext();)
			parent = ((StepAdapter)i.next()).getAllowedMsgRecepientImpl(taskId, mstatusId, parent);

		return parent;
	}
	
	/**
	 * @param message id (can be null)
	 * @param task id
	 * @param user id
	 * 
	 * @see gran.app.adapter.kernel.step.StepAdapter#sendNotificationImpl(String, String, String, boolean)
	 */
	public void sendNotification(String messageId, String taskId, String userId, boolean edit) throws GranException
	{
		// Every adapter is called in order; nothing is passed between them.
		for(Iterator i = adapters.iterator(); i.hasNext(); ((StepAdapter)i.next()).sendNotificationImpl(messageId, taskId, userId, edit));
	}
	
	/**
	 * @param task id
	 * @param user id
	 * 
	 * @see gran.app.adapter.kernel.step.StepAdapter#availableMstatusImpl(String, String, Collection)
	 */
	public Collection availableMstatus(String taskId, String userId) throws GranException
	{
		Collection parent = null;
		for(Iterator i = adapters.iterator(); i.hasNext();)
			parent = ((StepAdapter)i.next()).availableMstatusImpl(taskId, userId, parent);

		return parent;
	}
	
	/**
	 * @param task id
	 * 
	 * @see gran.app.adapter.kernel.step.StepAdapter#getHandlerListForTaskImpl(String, Collection)
	 */
	public Collection getHandlerListForTask(String taskId) throws GranException
	{
		Collection parent = null;
		for(Iterator i = adapters.iterator(); i.hasNext();)
			parent = ((StepAdapter)i.next()).getHandlerListForTaskImpl(taskId, parent);

		return parent;
	}
	
	private final void reset()
	{
		adapters = null;
	}
	
	/**
	 * The given collection is kept as is, not copied, and sets the call order.
	 */
	public StepAdapterManager(Collection adapters) { 
		reset(); 
		this.adapters = adapters;
	}
}
