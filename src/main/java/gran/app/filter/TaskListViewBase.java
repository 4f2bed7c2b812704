/*
 * Renders a filtered task list as HTML table rows. The constructor reads the user's rights and the
 * context task's UDF values once. getHeaderLine and getTaskLine then emit cells in the same fixed
 * order, each gated by the FValue.USE list of the filter. The budget, actual budget and subtask
 * count cells are also gated by the ACL view right, so every header cell lines up with its row
 * cells. The abstract methods give the markup of cells, links, delete controls and message rows.
 * The static helpers wrap text in the shared colours and fonts.
 */
package gran.app.filter;

import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.Null;
import gran.tools.formatter.DateFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A task list as HTML rows. The base builds the header row and one row per task from the columns
 * the filter lists under FValue.USE; the subclasses give the cells, links and message rows their
 * markup (TaskListViewWeb for the web pages, TaskListViewEmail for mail).
 */
public abstract class TaskListViewBase {
    protected static Logger log = new Logger("gran.app.filter.TaskListViewBase");

    /**
     * These colours and font settings are read by the static helpers below; all views share them.
     */
    protected static String TH_BG_COLOR = "#4F76C4";
    protected static String TD_BG_COLOR = "#E6ECF8";
    protected static String DTABLE_BG_COLOR = "#0047BE";
    protected static String FORE_COLOR = "#FFFFFF";
    protected static String LTABLE_BG_COLOR = "#F5F7FC";
    protected static String LITTLE_FONT_SIZE = "1";
    protected static String LITTLE_FONT_FAMILY = "Tahoma, Arial";

    /** the context task: the list shows (sub)tasks of it */
    protected String taskid;
    /**
     * The rights, the I18n texts and the id passed to the message list are taken from this user.
     */
    protected User user;
    protected FValue fValue;
    /**
     * This is the ACL view right on the context task. It gates the budget, actual budget and
     * subtask count columns in both the header and the rows.
     */
    protected boolean vABACL;
    protected boolean taskView;
    /**
     * With MESSAGEVIEW listed under USE, this right adds the message row below each task.
     */
    protected boolean messageView;
    protected boolean subtasksView;
    protected boolean uploadView;
    protected boolean messageDelete;
    protected boolean showDeleteFlag;
    /**
     * True only when the user may view task UDFs and the context task has at least one. Otherwise
     * udfColumns is empty and no UDF column appears.
     */
    protected boolean taskUDFView;
    /** the UDF columns: the UDF values of the context task */
    protected HashMap udfcol;

    /** header text on the header colour */
    protected static String _THFONT(String str) {
        // "Name" becomes <font color="#FFFFFF" size="2" face="Tahoma, Arial"><b>Name</b></font>.
        return new StringBuffer("<font color=\"").append(FORE_COLOR).append("\" size=\"2\" face=\"").append(LITTLE_FONT_FAMILY).append("\"><b>").append(str).append("</b></font>").toString();
    }

    protected static String _TDFONT(String str) {
        return new StringBuffer("<font size=\"2\" face=\"").append(LITTLE_FONT_FAMILY).append("\">").append(str).append("</font>").toString();
    }

    /**
     * Builds a whole cell on the cell background, ended by a newline.
     */
    protected static String _TD2(String str) {
        return new StringBuffer("<td bgcolor=\"").append(TD_BG_COLOR).append("\">").append(str).append("</td>\n").toString();
    }

    protected static String _TD2FONT(String str) {
        return new StringBuffer("<font color=\"").append(DTABLE_BG_COLOR).append("\" size=\"2\" face=\"").append(LITTLE_FONT_FAMILY).append("\">").append(str).append("</font>").toString();
    }

    /**
     * Uses LITTLE_FONT_SIZE "1", smaller than the size 2 of the other helpers.
     */
    protected static String _FONT(String str) {
        return new StringBuffer("<font color=\"").append(DTABLE_BG_COLOR).append("\" size=\"").append(LITTLE_FONT_SIZE).append("\" face=\"").append(LITTLE_FONT_FAMILY).append("\">").append(str).append("</font>\n").toString();
    }

    /**
     * Items are matched whole: with USE "name;status", use("status") is true but use("stat") is
     * false. With no USE value, every optional column is off.
     */
    private boolean use(String key) {
        return fValue.hasListValue(FValue.USE, key);
    }

    /**
     * The UDF columns in their natural order, those the filter lists under FValue.USE.
     */
    private Collection udfColumns() {
        ArrayList result = new ArrayList();
        if (taskUDFView) {
            // The TreeSet sorts the UDF values by their natural order, so the header and every row
            // list the columns alike. Values that compare equal keep only one column.
            for (Iterator it = new TreeSet(udfcol.values()).iterator(); it.hasNext(); ) {
                UDFValue udfv = (UDFValue) it.next();
                // The column key is FValue.UDF plus the udf id, the same form TaskComparator
                // reads.
                if (use(FValue.UDF + udfv.getUdf().getId())) {
                    result.add(udfv);
                }
            }
        }
        return result;
    }

    /**
     * The header row; its cells match those of getTaskLine.
     */
    public String getHeaderLine() throws GranException {
        StringBuffer sb = new StringBuffer("<tr>");
        // The delete and navigator headers come first, matching addDeleteLink and
        // taskLinkNavigator at the start of getTaskLine.
        sb.append(addDeleteHeader());
        sb.append(taskHeaderNavigator());
        if (use(FValue.TASKNUMBER)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.TASKNUMBER"), 5));
        if (use(FValue.CATEGORY)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.CATEGORY"), 10));
        if (use(FValue.STATUS)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.STATUS"), 10));
        if (use(FValue.RESOLUTION)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.RESOLUTION"), 10));
        if (use(FValue.SUBMITTER)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.SUBMITTER"), 10));
        if (use(FValue.SUBMITTERSTATUS)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.SUBMITTERSTATUS"), 10));
        if (use(FValue.HANDLER)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.HANDLER"), 10));
        if (use(FValue.HANDLERSTATUS)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.HANDLERSTATUS"), 10));
        if (use(FValue.DEADLINE)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.DEADLINE"), 10));
        if (use(FValue.SUBMITDATE)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.SUBMIT_DATE"), 10));
        if (use(FValue.UPDATEDATE)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.UPDATE_DATE"), 10));
        if (use(FValue.CLOSEDATE)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.CLOSE_DATE"), 10));
        // These three columns need both the ACL right and USE, the same conditions getTaskLine
        // uses. Without that match, the header and the rows would misalign.
        if (vABACL && use(FValue.BUDGET)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.BUDGET"), 5));
        if (vABACL && use(FValue.ABUDGET)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.ABUDGET"), 5));
        if (vABACL && use(FValue.CHILDCOUNT)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.SUBTASKS"), 5));
        if (use(FValue.MESSAGECOUNT)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.MESSAGES"), 5));
        if (use(FValue.PRIORITY)) sb.append(th(I18n.getString(user, "TaskListViewHTML.java.PRIORITY"), 5));
        for (Iterator it = udfColumns().iterator(); it.hasNext(); ) {
            sb.append(th(Null.stripNullInput(((UDFValue) it.next()).getUdf().getCaption()), 10));
        }
        // The name column has no USE check and always appears.
        sb.append(th(I18n.getString(user, "TaskListViewHTML.java.NAME"), 30));
        if (use(FValue.DESCRIPTION)) sb.append(th(I18n.getString(user, "Messages.inc.DESCRIPTION"), 30));
        sb.append("</tr>\n");
        return sb.toString();
    }

    /**
     * One task row, followed by a row with its messages when the filter lists MESSAGEVIEW.
     *
     * @param absoluteroot the prefix of the links (the context path)
     * @param parenttask   the task the shown subtask path starts below when the filter has
     *                     SUBTASK; empty or null for the context task
     */
    public String getTaskLine(String absoluteroot, DateFormatter df, TaskCacheItem prs, String parenttask) throws GranException {
        StringBuffer sb = new StringBuffer("<tr>");
        sb.append(addDeleteLink(prs, absoluteroot));
        sb.append(taskLinkNavigator(prs, absoluteroot));
        // The cells must follow the order and conditions of getHeaderLine, so a new column goes
        // into both methods at the same position.
        if (use(FValue.TASKNUMBER)) sb.append(td(taskLink(prs, absoluteroot)));
        if (use(FValue.CATEGORY)) sb.append(td(Null.stripNullInput(prs.getCategory() != null ? prs.getCategory().getName() : null)));
        if (use(FValue.STATUS)) sb.append(tdStatus(Null.stripNullInput(prs.getStatus() != null ? prs.getStatus().getName() : null), LTABLE_BG_COLOR));
        if (use(FValue.RESOLUTION)) sb.append(td(Null.stripNullInput(prs.getResolution() != null ? prs.getResolution().getName() : null)));
        if (use(FValue.SUBMITTER)) sb.append(td(Null.stripNullInput(prs.getSubmitter() != null ? prs.getSubmitter().getName() : null)));
        if (use(FValue.SUBMITTERSTATUS)) sb.append(td(Null.stripNullInput(prs.getSubmitter() != null ? prs.getSubmitter().getPrstatus().getName() : null)));
        if (use(FValue.HANDLER)) sb.append(td(Null.stripNullInput(prs.getHandler() != null ? prs.getHandler().getName() : null)));
        if (use(FValue.HANDLERSTATUS)) sb.append(td(Null.stripNullInput(prs.getHandler() != null ? prs.getHandler().getPrstatus().getName() : null)));
        // Dates go through the DateFormatter df, so every date cell follows its format.
        if (use(FValue.DEADLINE)) sb.append(td(Null.stripNull(df.parse(prs.getTask().getDeadline()))));
        if (use(FValue.SUBMITDATE)) sb.append(td(Null.stripNull(df.parse(prs.getTask().getSubmitdate()))));
        if (use(FValue.UPDATEDATE)) sb.append(td(Null.stripNull(df.parse(prs.getLastUpdateDate()))));
        if (use(FValue.CLOSEDATE)) sb.append(td(Null.stripNull(df.parse(prs.getTask().getClosedate()))));
        if (vABACL && use(FValue.BUDGET)) sb.append(td(Null.stripNull(prs.getBudgetFmt(I18n.getString(user, "Messages.inc.FORMAT")))));
        if (vABACL && use(FValue.ABUDGET)) sb.append(td(Null.stripNull(prs.getActualBudgetFmt(user, "html"))));
        if (vABACL && use(FValue.CHILDCOUNT)) sb.append(td(prs.getTotalChildrenCount()));
        if (use(FValue.MESSAGECOUNT)) sb.append(td(prs.getMessageCount()));
        if (use(FValue.PRIORITY)) sb.append(td(Null.stripNullInput(prs.getPriority() != null ? prs.getPriority().getName() : null)));
        for (Iterator it = udfColumns().iterator(); it.hasNext(); ) {
            UDFValue column = (UDFValue) it.next();
            // The column comes from the context task, but the value is looked up by udf id among
            // this row task's own UDF values. A task without that udf hands null to
            // stripNullInput.
            UDFValue value = (UDFValue) prs.getUDFValues().get(column.getUdf().getId());
            sb.append(td(Null.stripNullInput(value != null ? value.getString(df, prs) : null)));
        }

        StringBuffer name = new StringBuffer();
        // Any SUBTASK value, even an empty one, turns on the path, because the check is on
        // presence rather than on use().
        if (fValue.get(FValue.SUBTASK) != null) {
            // The chain starts at parenttask when it is given and not empty, otherwise at the
            // context task.
            String root = (parenttask != null && parenttask.length() > 0) ? parenttask : taskid;
            Collection chain = AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(root, prs.getTask().getId());
            if (chain != null) {
                for (Iterator it = chain.iterator(); it.hasNext(); ) {
                    TaskCacheItem tp = (TaskCacheItem) it.next();
                    // The row's own task is skipped here, because taskLinkSimple appends it right
                    // after the path links.
                    if (!tp.getTask().getId().equals(prs.getTask().getId())) {
                        taskLinkSubtasks(name, tp, absoluteroot);
                    }
                }
            }
        }
        taskLinkSimple(name, prs, absoluteroot);
        sb.append(td(name.toString()));
        if (use(FValue.DESCRIPTION)) sb.append(tdLight(Null.stripNullInput(prs.getDescription())));
        sb.append(addTaskId(prs.getTask().getId()));
        sb.append("</tr>\n");

        // The messages are fetched once per task row, and only when the user has MESSAGE_VIEW and
        // the filter lists MESSAGEVIEW.
        if (messageView && use(FValue.MESSAGEVIEW)) {
            Collection messages = AdapterManager.getInstance().getMessageAdapterManager().getMessageList(prs.getTask().getId(), user.getId(), fValue);
            if (messages != null && !messages.isEmpty()) {
                // colspan 40 lets the message table span the row whatever number of columns is
                // shown. The table opened by messageTable is closed by the literal
                // "</table></td></tr>".
                sb.append("<tr><td colspan=\"40\">");
                sb.append(messageTable());
                sb.append(messageHeader());
                for (Iterator it = messages.iterator(); it.hasNext(); ) {
                    sb.append(taskMessage((MessageCacheItem) it.next(), df));
                }
                sb.append("</table></td></tr>\n");
            }
        }
        return sb.toString();
    }

    abstract String th(String value, int width);

    abstract String thLight(String value, int width);

    abstract String tdStatus(Object value, String color);

    abstract String td(Object value);

    abstract String tdLight(Object value);

    abstract String addDeleteHeader() throws GranException;

    abstract String addDeleteLink(TaskCacheItem prs, String absoluteroot) throws GranException;

    abstract String addTaskId(String id);

    abstract void taskLinkSimple(StringBuffer buf, TaskCacheItem prs, String absoluteroot) throws GranException;

    abstract String taskLinkNavigator(TaskCacheItem prs, String absoluteroot) throws GranException;

    abstract String taskLink(TaskCacheItem prs, String absoluteroot) throws GranException;

    abstract void taskLinkSubtasks(StringBuffer buf, TaskCacheItem prs, String absoluteroot) throws GranException;

    abstract String messageHeader() throws GranException;

    abstract String messageTable();

    abstract String taskHeaderNavigator() throws GranException;

    public abstract String taskMessage(MessageCacheItem msg, DateFormatter df) throws GranException;

    public abstract String addMsgForm(String taskId, Collection mstatuses, String root, String skinPath) throws GranException;

    /**
     * The rights are read once here, for the user on the context task.
     */
    public TaskListViewBase(User user, String taskid, FValue fValue) throws GranException {
        // Any failure is wrapped in GranException, including a NullPointerException when the user
        // has no cache item.
        try {
            this.user = user;
            this.taskid = taskid;
            this.fValue = fValue;
            UserCacheItem uci = UserCacheManager.getInstance().find(user.getId());
            // The ACL right is read for the context task only, and every row reuses it.
            this.vABACL = AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(taskid, user.getId());
            this.taskView = uci.canAction("TASK_VIEW");
            this.messageView = uci.canAction("MESSAGE_VIEW");
            this.subtasksView = uci.canAction("TASK_LIST");
            this.uploadView = uci.canAction("UPLOAD_VIEW");
            this.messageDelete = uci.canAction("MESSAGE_DELETE");
            this.showDeleteFlag = uci.canAction("TASK_DELETE");
            // The context task's UDF values define the UDF columns for every row.
            this.udfcol = TaskCacheManager.getInstance().find(taskid).getUDFValues();
            this.taskUDFView = uci.canAction("TASKUDF_VIEW") && udfcol.size() > 0;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * urs is not used; the rights are read as with the other constructor.
     */
    public TaskListViewBase(User user, String taskid, FValue fValue, Collection urs) throws GranException {
        // Delegates to the three-argument constructor, so the rights are read the same way.
        this(user, taskid, fValue);
    }
}
