/*
 * Declares the message operations an adapter supplies: adding a message to a task with its time,
 * assignment, resolution, priority, deadline and budget fields all passed as strings, deleting
 * messages by id, and listing a task's messages through an FValue filter.
 */
package gran.app.adapter.kernel.message;

import gran.app.adapter.kernel.KernelAdapter;
import gran.app.filter.FValue;
import gran.exception.GranException;
import gran.model.Message;

import java.util.Collection;

/**
 * Kernel operations on the messages of a task.
 */
public interface MessageAdapter extends KernelAdapter {

	public Message addMessageImpl(String taskid, String uid, String ms, String message, String fromhours,
			String fromminutes, String assignto, String resolution, String priority, String deadline,
			String bhours, String bminutes, Message msg) throws GranException;

	public void deleteMessagesImpl(String[] messages) throws GranException;

	public Collection getMessageListImpl(String taskId, String uid, FValue filter, Collection coll)
			throws GranException;
}
