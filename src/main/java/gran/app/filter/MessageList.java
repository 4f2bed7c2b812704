/*
 * Filters the messages of one task for one user. getMessageList takes the messages
 * StepAdapterManager.listMessages returns for the task and user given to the constructor, and
 * keeps each one pass accepts. pass runs the message conditions of the filter as a chain through
 * SortAndFilter. A condition that holds no value passes every message.
 */
package gran.app.filter;

import gran.app.adapter.AdapterManager;
import gran.cache.MessageCacheItem;
import gran.exception.GranException;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The messages of one task that the user may see and that pass the message conditions of a
 * filter.
 */
public class MessageList {
    private static Logger log = new Logger("gran.app.filter.MessageList");

    private String taskid;
    private String userid;

    /**
     * Each test runs only while the earlier ones passed, so the first failing condition decides. A
     * missing mstatus, handler or resolution is handed on as null; that fails the condition when
     * the filter sets one and passes when it doesn't. userid lets the id "me" in MSGSUBMITTER or
     * MSGHANDLER match the current user.
     */
    public boolean pass(MessageCacheItem item, FValue fValue) throws GranException {
        boolean isPassed = SortAndFilter.testUser(fValue, FValue.MSGSUBMITTER, item.getPruser().getUser().getId(), userid);
        if (isPassed) {
            isPassed = SortAndFilter.testTimestamp(fValue, FValue.DATEMSG, item.getMessage().getTime());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.TYPEMSG, (item.getMstatus() != null) ? item.getMstatus().getId() : null);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testUser(fValue, FValue.MSGHANDLER, (item.getHandler() != null) ? item.getHandler().getId() : null, userid);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.RESOLUTIONMSG, (item.getResolution() != null) ? item.getResolution().getId() : null);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testFloat(fValue, FValue.BUDGETMSG, item.getMessage().getBudget());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testString(fValue, FValue.TEXTMSG, item.getDescription());
        }
        return isPassed;
    }

    /**
     * Returns the MessageCacheItems of the task visible to the user that pass the filter, in the
     * order StepAdapterManager.listMessages gives them.
     */
    public Collection getMessageList(FValue fValue) throws GranException {
        log.debug("getMessageList called");
        ArrayList result = new ArrayList();
        // Which messages the user may see is decided by listMessages; this loop only narrows that
        // collection and keeps its order.
        Collection messages = AdapterManager.getInstance().getStepAdapterManager().listMessages(taskid, userid);
        for (Iterator it = messages.iterator(); it.hasNext(); ) {
            MessageCacheItem item = (MessageCacheItem) it.next();
            if (pass(item, fValue)) {
                result.add(item);
            }
        }
        return result;
    }

    public MessageList(String taskid, String userid) {
        this.taskid = taskid;
        this.userid = userid;
    }
}
