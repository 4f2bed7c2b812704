/*
 * Runs each message operation on every adapter in the collection given at construction, in
 * iteration order. addMessage and getMessageList pass the previous adapter's result to the next
 * adapter and return the last result, or null if there are no adapters. deleteMessages calls each
 * adapter with the same ids.
 */
package gran.app.adapter.kernel.message;

import gran.app.filter.FValue;
import gran.exception.GranException;
import gran.model.Message;

import java.util.Collection;
import java.util.Iterator;

public class MessageAdapterManager {

    private Collection adapters;

    public Message addMessage(String taskid, String uid, String ms, String message, String fromhours,
            String fromminutes, String assignto, String resolution, String priority, String deadline,
            String bhours, String bminutes) throws GranException {
        // Starts at null, so the first adapter receives no earlier message.
        Message msg = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MessageAdapter ad = (MessageAdapter) i.next();

            msg = ad.addMessageImpl(taskid, uid, ms, message, fromhours, fromminutes, assignto, resolution,
                    priority, deadline, bhours, bminutes, msg);
        }
        return msg;
    }

    public void deleteMessages(String[] messages) throws GranException {
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MessageAdapter ad = (MessageAdapter) i.next();
            ad.deleteMessagesImpl(messages);
        }
    }

    public Collection getMessageList(String taskId, String uid, FValue filter) throws GranException {
        // Starts at null, so the first adapter receives no earlier result.
        Collection coll = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            MessageAdapter ad = (MessageAdapter) i.next();
            coll = ad.getMessageListImpl(taskId, uid, filter, coll);
        }
        return coll;
    }

    private final void initFields() {
        adapters = null;
    }

    /**
     * The collection is stored as given, and initFields only resets the field first.
     */
    public MessageAdapterManager(Collection adapters) {
        initFields();
        this.adapters = adapters;
    }
}
