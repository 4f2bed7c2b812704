package gran.app.adapter.kernel.step;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;

import java.util.Collection;

/**
 * gran kernel's adapter 
 * that implements workflow logic aka mstatuses, resolutions, handlers, tranisitons, ACLs, notifications
 */
public interface StepAdapter extends KernelAdapter
{
	
	/**
	 * Performs the transition named by mstatusId on the task; nextHandlerId and resolutionId may
	 * be null.
	 */
	public void stepImpl(String mstatusId, String taskId, String userId, String nextHandlerId, String resolutionId) throws GranException;
		
	/** Prstatus of the user is used for selecting the MPRStatus */
	public Collection listMessagesImpl(String taskId, String userId, Collection parent) throws GranException;

	/** Prstatus of the user is used for selecting the MPRStatus */
	public Collection getAllowedMsgRecepientImpl(String taskId, String mstatusId, Collection parent) throws GranException;


	/**
	 * Sends filter notifications for the task; messageId may be null.
	 */
	public void sendNotificationImpl(String messageId, String taskId, String userId, boolean edit) throws GranException;
	
	public Collection availableMstatusImpl(String taskId, String userId, Collection parent) throws GranException;
	
	public Collection getHandlerListForTaskImpl(String taskId, Collection parent) throws GranException;
}
