/*
 * Renders the sections of a notification body in one format. BaseFilterNotifyAdapter appends the
 * intro, task header, subtasks and messages in that order.
 */
package gran.app.adapter.email;

import gran.cache.TaskCacheItem;
import gran.exception.GranException;

import java.util.Collection;

public interface MsgFormat {

    String getIText(String operId)
            throws GranException;

    String getTaskHeader(TaskCacheItem ti)
            throws GranException;

    String getSubtasks(Collection subtasks)
            throws GranException;

    String getMessages(Collection msg, boolean paramsFormMailNotification, TaskCacheItem ti)
            throws GranException;

}
