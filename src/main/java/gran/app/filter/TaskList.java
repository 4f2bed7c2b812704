/*
 * Decides which child tasks of one parent task match a saved filter and returns them sorted.
 * getTaskList fetches the children the user may see and keeps those that pass both the field
 * filter and the optional full-text index search, then sorts them with TaskComparator. pass checks
 * each built-in field through SortAndFilter in a fixed chain that stops at the first failure. It
 * then can require at least one message to match through MessageList, and finally checks
 * user-defined fields. The taskid and userid given to the constructor are shared by every call:
 * they pick the children, the filter's field definitions and the user handed to the user and
 * message tests.
 */
package gran.app.filter;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class TaskList {
    private static Logger log = new Logger("gran.task.TaskList");

    /**
     * Parent task whose allowed children are listed; its cache entry also supplies the filter's
     * user-defined field definitions, and it is passed on to each MessageList.
     */
    private String taskid;
    /**
     * User whose access limits the listed children; also passed to the handler and submitter user
     * tests and to MessageList.
     */
    private String userid;

    /**
     * Checks task fields and user-defined fields only; testMessages is false, which makes
     * isMsgFilterEmpty true, so message conditions are skipped.
     */
    public boolean passTask(TaskCacheItem item, FValue fValue, boolean checkUDF) throws GranException {
        return pass(item, fValue, checkUDF, false);
    }

    /**
     * Like passTask, but when the filter uses any message condition a task also needs at least one
     * matching message; getTaskList uses this variant.
     */
    public boolean passTaskAndMessages(TaskCacheItem item, FValue fValue, boolean checkUDF) throws GranException {
        return pass(item, fValue, checkUDF, true);
    }


    /**
     * Each test below runs only while isPassed is still true, so the first failing condition
     * decides the result and later getters are not reached. Whether fValue constrains a given key
     * is decided inside SortAndFilter.
     */
    public boolean pass(TaskCacheItem item, FValue fValue, boolean checkUDF, boolean testMessages) throws GranException {
        boolean isPassed = true;

        // Tasks without a number skip the number condition entirely, so they pass it whatever
        // range the filter holds.
        if (item.getTask().getNumber() != null) {
            isPassed = SortAndFilter.testInteger(fValue, FValue.TASKNUMBER, new Integer(item.getTask().getNumber()));
        }

        if (isPassed) {
            isPassed = SortAndFilter.testString(fValue, FValue.NAME, item.getTask().getName());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testCheckBox(fValue, FValue.HASBUDGET, item.hasBudget());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testCheckBox(fValue, FValue.HASTIME, item.hasTime());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testTimestamp(fValue, FValue.UPDATEDATE, item.getLastUpdateDate());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testTimestamp(fValue, FValue.SUBMITDATE, item.getTask().getSubmitdate());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testTimestamp(fValue, FValue.CLOSEDATE, item.getTask().getClosedate());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testTimestamp(fValue, FValue.DEADLINE, item.getTask().getDeadline());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testFloat(fValue, FValue.BUDGET, item.getTask().getBudget());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testFloat(fValue, FValue.ABUDGET, item.getActualBudget());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testUser(fValue, FValue.HANDLER, (item.getHandler() != null) ? item.getHandler().getId() : null, userid);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.PRIORITY, (item.getPriority() != null) ? item.getPriority().getId() : null);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testInteger(fValue, FValue.MESSAGECOUNT, item
                    .getMessageCount());
        }

        if (isPassed) {
            isPassed = SortAndFilter.testInteger(fValue, FValue.CHILDCOUNT, item
                    .getTotalChildrenCount());
        }

        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.CATEGORY, item.getCategory().getId());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.STATUS, (item.getStatus() != null) ? item.getStatus().getId() : null);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.RESOLUTION, (item.getResolution() == null) ? null : item.getResolution().getId());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testUser(fValue, FValue.SUBMITTER, (item.getSubmitter() != null) ? item.getSubmitter().getId() : null, userid);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.SUBMITTERSTATUS, (item.getSubmitter() != null) ? item.getSubmitter().getPrstatus().getId() : null);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testList(fValue, FValue.HANDLERSTATUS, (item.getHandler() != null) ? item.getHandler().getPrstatus().getId()
                    : null);
        }
        if (isPassed) {
            isPassed = SortAndFilter.testCheckBox(fValue, FValue.OVERBUDGET, item.isOverbudget());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testCheckBox(fValue, FValue.OVERTIME, item.isOvertime());
        }
        if (isPassed) {
            isPassed = SortAndFilter.testString(fValue, FValue.DESCRIPTION, item.getDescription());
        }

        // isMsgFilterEmpty is true when messages are not tested or when none of the seven message
        // keys is in FValue.USE. The first parenthesised group ORs the three view/tool flags with
        // their joint absence, so it is true in every case and only the message keys decide the
        // result. Example: testMessages true and USE holding DATEMSG gives false, so the messages
        // are scanned.
        if (isPassed) {
//search in all filters depends on message conditions
            boolean isMsgFilterEmpty = !testMessages || ((fValue.hasListValue(FValue.USE, FValue.MESSAGEVIEW) || fValue
                    .hasListValue(FValue.USE, FValue.BULKPROCESSINGTOOL) || fValue.hasListValue(FValue.USE, FValue.MESSAGEFILTER)
                    || (!fValue.hasListValue(FValue.USE, FValue.MESSAGEVIEW) &&
                    !fValue.hasListValue(FValue.USE, FValue.BULKPROCESSINGTOOL) &&
                    !fValue.hasListValue(FValue.USE, FValue.MESSAGEFILTER)))
                    && !fValue.hasListValue(FValue.USE, FValue.MSGSUBMITTER)
                    && !fValue.hasListValue(FValue.USE, FValue.DATEMSG)
                    && !fValue.hasListValue(FValue.USE, FValue.TYPEMSG)
                    && !fValue.hasListValue(FValue.USE, FValue.MSGHANDLER)
                    && !fValue.hasListValue(FValue.USE, FValue.RESOLUTIONMSG)
                    && !fValue.hasListValue(FValue.USE, FValue.BUDGETMSG)
                    && !fValue.hasListValue(FValue.USE, FValue.TEXTMSG));
            boolean isMsgTestesSuccess = isMsgFilterEmpty;
            // Scans messages until one passes MessageList.pass; a task with no messages, or with
            // none matching, leaves the flag false and is rejected.
            if (testMessages && !isMsgTestesSuccess) {
                //проверить мессаги ,,только если в настройках фильтра какие либо из настроек списка сообщений
                for (Iterator it = item.getMessages().iterator(); it.hasNext(); ) {
                    MessageCacheItem mItem = (MessageCacheItem) it.next();
                    // A new MessageList is built for every message, each with the same taskid and
                    // userid.
                    MessageList mList = new MessageList(taskid, userid);
                    isMsgTestesSuccess = mList.pass(mItem, fValue);
                    if (isMsgTestesSuccess) {
                        break;
                    }
                }
            }
            // isPassed is already true inside this block, so this just copies the message result
            // into it.
            if (isPassed) {
                if (isMsgTestesSuccess) {
                    isPassed = true;
                } else {
                    isPassed = false;
                }
            }
            // The field definitions come from the parent task's cache entry, not from the tested
            // item. With checkUDF false, udf stays null and the whole step is skipped.
            if (isPassed) {
                HashMap udf = null;
                if (checkUDF) {
                    TaskCacheItem taskItem = TaskCacheManager.getInstance().find(taskid);
                    udf = taskItem.getFilterUDFValues();
                }
                if (udf != null) {
                    HashMap taskUDF = item.getUDFValues();
                    for (Iterator it = udf.values().iterator(); it.hasNext(); ) {
                        UDFValue filteredValue = (UDFValue) it.next();
                        // A field is tested only when its key, FValue.UDF followed by the field
                        // id, is listed in FValue.USE.
                        if (fValue.hasListValue(FValue.USE, FValue.UDF + filteredValue.getUdf().getId())) {
                            // проверяем; если есть значение, то фильтруем.
                            UDFValue taskValue = (UDFValue) taskUDF.get(filteredValue.getUdf().getId());
                            int type = filteredValue.getUdf().getType();
                            Object itemValue = null;
                            if (taskValue != null) {
                                // List fields read getList and every other type reads getValue.
                                // The result is cast below by type: String for MEMO and STRING,
                                // then Integer, Double or Timestamp, and uncast for LIST.
                                if (type == UDFValue.LIST) {
                                    itemValue = taskValue.getList(item);
                                } else {
                                    itemValue = taskValue.getValue(item);
                                }
                            }
                            if (type == UDFValue.MEMO || type == UDFValue.STRING) {
                                if (isPassed) {
                                    isPassed = SortAndFilter.testString(fValue, FValue.UDF + filteredValue.getUdf().getId(), (String) itemValue);
                                }
                            }
                            if (type == UDFValue.INTEGER) {
                                if (isPassed) {
                                    isPassed = SortAndFilter.testInteger(fValue, FValue.UDF + filteredValue.getUdf().getId(), (Integer) itemValue);
                                }
                            }
                            if (type == UDFValue.FLOAT) {
                                if (isPassed) {
                                    isPassed = SortAndFilter.testFloat(fValue, FValue.UDF + filteredValue.getUdf().getId(), (Double) itemValue);
                                }
                            }
                            if (type == UDFValue.DATE) {
                                if (isPassed) {
                                    isPassed = SortAndFilter.testTimestamp(fValue, FValue.UDF + filteredValue.getUdf().getId(), (Timestamp) itemValue);
                                }
                            }
                            if (type == UDFValue.LIST) {
                                if (isPassed) {
                                    isPassed = SortAndFilter.testList(fValue, FValue.UDF + filteredValue.getUdf().getId(), itemValue);
                                }
                            }
                            // Stops at the first failing field.
                            if (!isPassed) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isPassed;
    }

    /**
     * Lists direct children only, with no index search URL.
     */
    public Collection getTaskList(FValue fValue, boolean checkUDF
    ) throws GranException {
        return getTaskList(fValue, checkUDF, false, null);

    }

    /**
     * Same as the four-argument form, with searchURL null.
     */
    public Collection getTaskList(FValue fValue, boolean checkUDF, boolean fromSubtask) throws GranException {
        return getTaskList(fValue, checkUDF, fromSubtask, null);
    }

    /**
     * Any exception, including a GranException from the calls below, is rethrown wrapped in a new
     * GranException.
     */
    public Collection getTaskList(FValue fValue, boolean checkUDF, boolean fromSubtask, String searchURL) throws GranException {

        try {
            log.debug("getTaskList called");
            ArrayList result = new ArrayList();

            Collection collTask = null;
            // A SUBTASK filter value or fromSubtask switches to the source that also includes
            // subtasks; both sources are limited by taskid and userid.
            if (fValue.get(FValue.SUBTASK) != null || fromSubtask) {
                collTask = AdapterManager.getInstance().
                        getTaskAdapterManager().allowedChildsWithSubtasks(taskid, userid);
            } else {
                collTask = AdapterManager.getInstance().
                        getTaskAdapterManager().allowedChilds(taskid, userid);
            }


            // A null result means no text-search restriction. Otherwise only tasks whose id is in
            // this list are kept.
            ArrayList searchList = AdapterManager.getInstance().
                    getIndexAdapterManager().search(fValue.get(FValue.SEARCH), searchURL);
            for (Iterator it = collTask.iterator(); it.hasNext(); ) {

                TaskCacheItem item = (TaskCacheItem) it.next();
                // The filter runs first, and the id lookup runs only for tasks that passed it;
                // contains is a linear scan of the ArrayList.
                if (passTaskAndMessages(item, fValue, checkUDF) && (searchList == null || searchList.contains(item.getTask()
                                                                                                                  .getId()))) {
                    result.add(item);
                }
            }

            // The same field definitions that pass used are loaded again so TaskComparator can
            // sort by user-defined fields; they stay null when checkUDF is false.
            HashMap udf = null;
            if (checkUDF) {
                TaskCacheItem taskItem = TaskCacheManager.getInstance().find(taskid);
                udf = taskItem.getFilterUDFValues();
            }

            log.debug("start sorting");
            // Sorts result in place using the filter's SORTORDER value.
            Collections.sort(result, new TaskComparator(fValue.get(FValue.SORTORDER), checkUDF, udf));
            log.debug("finished sorting");
            return result;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Only stores the parent task and user; nothing is loaded until a list or pass method is
     * called.
     */
    public TaskList(String taskid, String userid) {
        this.taskid = taskid;
        this.userid = userid;

    }


}
