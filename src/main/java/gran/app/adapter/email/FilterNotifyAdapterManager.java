/*
 * Runs a fixed collection of FilterNotifyAdapters in iteration order. Each getter passes the
 * previous adapter's result to the next and returns the last one, so it returns null for an empty
 * collection. sendMsg calls every adapter's send in turn.
 */
package gran.app.adapter.email;

import gran.exception.GranException;

import java.util.Collection;
import java.util.Iterator;

public class FilterNotifyAdapterManager {

    /**
     * Set only by the constructor. If it is null, every method throws NullPointerException when it
     * starts iterating.
     */
    private Collection adapters = null;

    public String getMsgText(final String operId, final String filterValueId, final String userId, final String taskId) throws GranException {

        String text = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) i.next();
            text = adapter.getMsgTextImpl(operId, filterValueId, userId, taskId, text);
        }
        return text;
    }

    /**
     * subj is passed unchanged to every adapter, while subject carries the chained result.
     */
    public String getMsgSubject(final String taskId, final String userId, final String subj) throws GranException {

        String subject = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) i.next();
            subject = adapter.getMsgSubjectImpl(taskId, userId, subj, subject);
        }
        return subject;
    }

    public String getMsgType(String userId) throws GranException {
        String type = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) i.next();
            type = adapter.getMsgTypeImpl(userId, type);
        }
        return type;
    }

    public void sendMsg(String operId, final String filterValueId, final String userId, final String taskId) throws GranException {
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            FilterNotifyAdapter adapter = (FilterNotifyAdapter) i.next();
            adapter.sendMsgImpl(operId, filterValueId, userId, taskId);
        }
    }

    private void clearAdapters() {
        adapters = null;
    }


    /**
     * The collection is kept by reference, so later changes to it alter the chain.
     */
    public FilterNotifyAdapterManager(Collection adapters) {
        clearAdapters();
        this.adapters = adapters;
    }
}
