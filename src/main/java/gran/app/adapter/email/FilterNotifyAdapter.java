/*
 * Contract for one link in the notification chain: each *Impl getter receives the previous
 * adapter's result (in, subjectIn, out) and returns its own, and sendMsgImpl performs delivery.
 */
package gran.app.adapter.email;

import gran.app.adapter.Adapter;
import gran.exception.GranException;

public interface FilterNotifyAdapter extends Adapter {


    String getMsgTextImpl(final String operId, final String filterValueId, final String userId, final String taskId, final String in) throws GranException;

    String getMsgSubjectImpl(final String taskId, final String userId, final String subject, final String subjectIn) throws GranException;

    String getMsgTypeImpl(final String userId, final String out) throws GranException;


    void sendMsgImpl(final String operId, final String filterValueId, final String userId, final String taskId) throws GranException;
}
