/*
 * Builds HTML fragments for a web view of the task list: header and cell strings, per-task delete
 * checkboxes and icon links, a rendered table for one message, and an editable form for adding a
 * message to a task. Most helpers return a String for the caller to join together. taskLinkSimple
 * and taskLinkSubtasks instead append into a buffer the caller passes in. Inherited fields such as
 * user, log, showDeleteFlag, taskView, messageView, uploadView, subtasksView and messageDelete
 * decide which parts appear, and user also selects the translated labels. Task and user data come
 * from the cache managers, while category, ACL and workflow lookups go through AdapterManager.
 */
package gran.app.filter;

import gran.app.Config;
import gran.app.Defaults;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.task.MstatusHandlerResolutionListItem;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Category;
import gran.model.Priority;
import gran.model.Resolution;
import gran.model.User;
import gran.tools.Null;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A view of the task list in HTML format with HTML layout widgets.
 */
public class TaskListViewWeb
    extends TaskListViewBase
{
    /**
     * Starts false and is set to true by addMsgForm whenever it emits a form. No code in this
     * class sets it back, so once true it stays true for later calls on the same instance.
     */
    public boolean addMsg = false;

    /**
     * Header cell whose width is a percentage of the table. For example th("Name", 5) gives <th
     * width="5%">Name</th>. The value is inserted as given, so callers pass finished text or
     * markup.
     */
    String th(String value, int width) {
        return new StringBuffer()
            .append("<th width=\"").append(width).append("%\">")
            .append(value)
            .append("</th>")
            .toString();
    }

    /**
     * Gives the same markup as th. The message table and the message form use it for their inner
     * header rows.
     */
    String thLight(String value, int width) {
        return new StringBuffer()
            .append("<th width=\"").append(width).append("%\">")
            .append(value)
            .append("</th>")
            .toString();
    }

    /**
     * Builds a centred, bold, bordered cell whose background is the given CSS colour string. Both
     * arguments are inserted as given, and mstatusName goes in through its string form.
     */
    String tdStatus(Object mstatusName, String mstatusColor) {
        return new StringBuffer()
            .append("<td style=\"background-color: ")
            .append(mstatusColor)
            .append(";border: #0047BE 1px solid; font-weight: bolder; margin-left: 12px; margin-right: 12px\" ><center>")
            .append(mstatusName)
            .append("</center></td>")
            .toString();
    }

    /**
     * Wraps the string form of any object in a cell. Through StringBuffer.append, a null value
     * becomes the text null.
     */
    String td(Object value) {
        return new StringBuffer()
            .append("<td>")
            .append(value)
            .append("</td>")
            .toString();
    }

    /**
     * Gives the same output as td. It is used for the cells of the light inner tables in
     * taskMessage and addMsgForm.
     */
    String tdLight(Object value) {
        return new StringBuffer()
            .append("<td>")
            .append(value)
            .append("</td>")
            .toString();
    }

    /**
     * Replaces <, >, &, the double quote and the single quote with entity forms, so names and
     * descriptions show as text in element content and in quoted attributes. For example a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;. A null input gives an empty string rather than an
     * exception.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "";
        // Sixteen spare characters are reserved because each replacement makes the output longer.
        // The buffer still grows past that if needed.
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Returns a delete column header only while showDeleteFlag is set, and otherwise an empty
     * string, just as addDeleteLink does for each row, so header and rows keep the same column
     * count. The checkbox passes group name delete1 to selectAllCheckboxes, and that name matches
     * the quickCheckboxSelectGroup attribute on every row's DELTASK checkbox.
     */
    String addDeleteHeader()
        throws GranException
    {
        if (showDeleteFlag) {
            return new StringBuffer()
                .append("<th width='3%' nowrap style=\"white-space:nowrap\">")
                .append(I18n.getString(user, "TaskListViewHTML.java.DELETE"))
                .append(" <input type=\"checkbox\" onClick=\"selectAllCheckboxes(this, 'delete1')\"></th>")
                .toString();
        } else
            return "";
    }

    /**
     * Emits one hidden TASKIDS input. A form holding several of these sends every id under the
     * same parameter name.
     */
    String addTaskId(String id) {
        return new StringBuffer()
            .append("<input type=\"hidden\" name=\"TASKIDS\" value=\"").append(id).append("\">")
            .toString();
    }

    /**
     * Returns collection with only Ids in it
     */
    private final Collection getIdFromCategories(Collection categories) {
        // Null or empty input gives an empty list, never null, so addDeleteLink can call contains
        // on the result directly. Otherwise each Category adds its id in iteration order, and
        // duplicates are kept.
        Collection ids = new ArrayList();
        if ( categories == null || categories.isEmpty()){
            return ids;
        }

        for ( Iterator it = categories.iterator(); it.hasNext(); ) {
            Category category = (Category)it.next();
            ids.add(category.getId());
        }
        return ids;
    }


    /**
     * With showDeleteFlag off this returns an empty string, matching addDeleteHeader. Otherwise it
     * asks the category adapter which categories this user may delete for the task. A DELTASK
     * checkbox appears only if the task has no subtasks and its own category id is in that list;
     * other rows get a blank cell so columns stay aligned. The lookup runs on every call, so once
     * per rendered row.
     */
    String addDeleteLink(TaskCacheItem prs, String absoluteroot)
        throws GranException
    {
        if (showDeleteFlag) {
            Collection ids = getIdFromCategories(AdapterManager.getInstance().getCategoryAdapterManager().listDeletableCategories(user.getId(), prs.getTask().getId()) );
            if ( !prs.hasSubtasks() && ids.contains(prs.getCategory().getId())) {
                return new StringBuffer()
                    .append("<td><center><input type=\"checkbox\" name=\"DELTASK\" quickCheckboxSelectGroup=\"delete1\" value=\"")
                    .append(prs.getTask().getId())
                    .append("\"></center></td>")
                    .toString();
            } else
                return "<td>&nbsp;</td>";
        } else
            return "";
    }

    /**
     * Appends a div that carries the item's arrow id and holds a link built by getLink from the
     * root and the taskView and messageView flags. The task name passes through Null.stripNull and
     * then escapeHtml before it is inserted.
     */
    void taskLinkSimple(StringBuffer buf, TaskCacheItem prs, String absoluteroot)
        throws GranException
    {
        buf.append(new StringBuffer()
                   .append("<div class=patharrow id=").append(prs.getArrowId()).append(">")
                   .append("<a href=\"").append(prs.getLink(absoluteroot, taskView, messageView)).append("\">")
                   .append(escapeHtml(Null.stripNull(prs.getTask().getName())))
                   .append("</a>")
                   .toString()
                   );
        buf.append("</div>");
    }

    /**
     * Builds one cell of up to four icon links in a fixed order: subtasks, task view, messages,
     * uploads, each preceded by a non-breaking space. The subtasks icon needs only subtasksView
     * and existing subtasks. The other three also need the ACL to allow viewing and their own view
     * flag, and the uploads icon also needs at least one attachment. When no icon qualifies, the
     * result is an empty cell.
     */
    String taskLinkNavigator(TaskCacheItem prs, String absoluteroot)
        throws GranException
    {
        // Checked first because every link below dereferences prs.
        log.assertVal(prs != null, "prs1 is null");
        String skinPath = Config.getInstance().getSkinPath(user);
        String s = "";
        // The ACL answer is fetched once and reused by the three icons that depend on it.
        boolean viewAllowed = AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(prs.getTask().getId(), user.getId());
        if (subtasksView && prs.hasSubtasks())
            s = new StringBuffer()
                .append(s)
                .append("&nbsp;<a href=\"").append(absoluteroot).append(prs.getSubtasksLink()).append("\">")
                .append("<img border=0 src=\"")
                .append(absoluteroot).append(skinPath).append("/images/subtasks.gif\" alt=\"")
                .append(I18n.getString(user, "TaskTabs.inc.SUBTASKS"))
                .append("\" title=\"")
                .append(I18n.getString(user, "TaskTabs.inc.SUBTASKS"))
                .append("\"></a>")
                .toString();
        if (viewAllowed && taskView)
            s = new StringBuffer()
                .append(s)
                .append("&nbsp;<a href=\"").append(absoluteroot).append(prs.getTaskLink()).append("\">")
                .append("<img border=0 src=\"")
                .append(absoluteroot).append(skinPath).append("/images/task.gif\" alt=\"")
                .append(I18n.getString(user, "TaskTabs.inc.VIEW"))
                .append("\" title=\"")
                .append(I18n.getString(user, "TaskTabs.inc.VIEW"))
                .append("\"></a>")
                .toString();
        if (viewAllowed && messageView)
            s = new StringBuffer()
                .append(s)
                .append("&nbsp;<a href=\"").append(absoluteroot).append(prs.getMessagesLink()).append("\">")
                .append("<img border=0 src=\"")
                .append(absoluteroot).append(skinPath).append("/images/messages.gif\" alt=\"")
                .append(I18n.getString(user, "TaskTabs.inc.MESSAGE"))
                .append("\" title=\"")
                .append(I18n.getString(user, "TaskTabs.inc.MESSAGE"))
                .append("\"></a>")
                .toString();
        if (viewAllowed && uploadView  && !prs.getAttachments().isEmpty())
            s = new StringBuffer()
                .append(s)
                .append("&nbsp;<a href=\"").append(absoluteroot).append(prs.getUploadLink()).append("\">")
                .append("<img border=0 src=\"")
                .append(absoluteroot).append(skinPath).append("/images/uploads.gif\" alt=\"")
                .append(I18n.getString(user, "TaskTabs.inc.UPLOADS"))
                .append("\" title=\"")
                .append(I18n.getString(user, "TaskTabs.inc.UPLOADS"))
                .append("\"></a>")
                .toString();
        return td(s);
    }

    /**
     * Returns the task number, linked to the task page only when the ACL allows viewing and
     * taskView is on. Otherwise it returns the bare number, so the value is never empty. Unlike
     * taskLinkNavigator, the result has no cell wrapper.
     */
    String taskLink(TaskCacheItem prs, String absoluteroot)
        throws GranException
    {
        String s = "";
        boolean viewAllowed = AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(prs.getTask().getId(), user.getId());
        if (viewAllowed && taskView)
            s = new StringBuffer()
                .append(s)
                .append("<a href=\"").append(absoluteroot).append(prs.getTaskLink()).append("\">")
                .append(prs.getTaskNumber())
                .append("</a>")
                .toString();
        else
            s = new StringBuffer()
                .append(s)
                .append(prs.getTaskNumber())
                .toString()
                ;
        return s;
    }

    /**
     * Works like taskLinkSimple, but the link always points to the subtasks page for this task id
     * whatever the view flags are, and the closing div is added in the same piece.
     */
    void taskLinkSubtasks(StringBuffer buf, TaskCacheItem prs, String absoluteroot)
        throws GranException
    {
        buf.append(new StringBuffer()
                   .append("<div class=patharrow id=").append(prs.getArrowId()).append(">")
                   .append("<a href=\"").append(absoluteroot).append("/jsp/task/subtasks/Subtasks.jsp")
                   .append("?ID=").append(prs.getTask().getId()).append("\">")
                   .append(escapeHtml(Null.stripNull(prs.getTask().getName())))
                   .append("</a>")
                   .append("</div>")
                   .toString()
                   );
    }

    /**
     * Returns one header row with two translated columns, info and description, matching the two
     * cells that taskMessage puts in each message row.
     */
    String messageHeader()
        throws GranException
    {
        String result = "";
        result = new StringBuffer()
            .append(result)
            .append("<tr>")
            .toString();
        result = new StringBuffer()
            .append(result)
            .append("<th>")
            .append(I18n.getString(user, "Messages.inc.INFO"))
            .append("</th>\n")
            .toString();
        result = new StringBuffer()
            .append(result)
            .append("<th>")
            .append(I18n.getString(user, "Messages.inc.DESCRIPTION"))
            .append("</th>\n")
            .toString();
        result = new StringBuffer()
            .append(result)
            .append("</tr>\n")
            .toString();
        return result;
    }

    /**
     * Opens the outer table for the message list. The returned string has no closing tag.
     */
    String messageTable() {
        return "<table  class=\"parentab\" width=\"100%\">\n";
    }

    /**
     * Header for the navigator column filled by taskLinkNavigator, set to 5 percent of the width.
     */
    String taskHeaderNavigator()
        throws GranException
    {
        return th(I18n.getString(user, "TaskListViewHTML.java.NAVIGATOR"), 5);
    }

    /**
     * Renders one message as a table row. A left header cell holds the formatted time and the
     * author name. A right cell holds an inner table of eight columns (type, handler, resolution,
     * priority, deadline, budget, hours, delete) and then a full-width row with the description. A
     * missing handler, resolution, priority or budget, null or zero hours, or messageDelete off
     * each give an empty cell, so the eight columns stay aligned. Any exception is printed and
     * rethrown wrapped in GranException.
     */
    public String taskMessage(MessageCacheItem msg, DateFormatter dateFormatter)
        throws GranException
    {

        log.debug("taskMessage called");
        log.assertVal(msg != null, "msg is null");
        log.assertVal(dateFormatter != null, "dateFormatter is null");
        try {
            StringBuffer res_buf = new StringBuffer(1024);
            res_buf.append("<tr>\n");
            res_buf.append("<th rowspan=1 valign=\"top\">\n");
            // The message time is asserted present before the passed dateFormatter formats it.
            log.assertVal(msg.getMessage().getTime() != null, "msg.getTime is null");
            res_buf.append(new StringBuffer()
                           .append("<nobr>")
                           .append(Null.stripNull(dateFormatter.parse(msg.getMessage().getTime())))
                           .append("</nobr>\n")
                           .toString()
                           );
            log.assertVal(msg.getPruser() != null, "pruser is null");
            log.assertVal(msg.getPruser().getUser() != null, "pruser.user is null");
            String username = escapeHtml(Null.stripNull(msg.getPruser().getUser().getName()));
            res_buf.append(new StringBuffer()
                           .append("<br><nobr>")
                           .append(username)
                           .append("</nobr><br></th>\n")
                           .toString()
                           );

            res_buf.append("<th>\n");
            // inserting each message in a messageTable
            res_buf.append("<table class=\"simpletab\" width=\"100%\">\n");
            res_buf.append("<tr>\n");
            res_buf.append(thLight(I18n.getString(user, "Messages.inc.MESSAGE_TYPE"), 20));
            res_buf.append(thLight(I18n.getString(user, "Messages.inc.HANDLER"), 15));
            res_buf.append(thLight(I18n.getString(user, "Messages.inc.RESOLUTION"), 10));
            res_buf.append(thLight(I18n.getString(user, "TaskTitle.inc.PRIORITY"), 10));
            res_buf.append(thLight(I18n.getString(user, "TaskTitle.inc.DEADLINE"), 20));
            res_buf.append(thLight(I18n.getString(user, "TaskTitle.inc.BUDGET"), 10));
            res_buf.append(thLight(I18n.getString(user, "Messages.inc.HOURS"), 10));
            res_buf.append(thLight(I18n.getString(user, "Messages.inc.DELETE"), 5));
            res_buf.append("</tr>\n");

            res_buf.append("<tr>\n");
            log.assertVal(msg.getMstatus() != null, "mstatus is null");
            res_buf.append(tdLight(escapeHtml(Null.stripNull(msg.getMstatus().getName()))));
            if (msg.getHandler() != null)
                res_buf.append(tdLight(escapeHtml(Null.stripNull(msg.getHandler().getName()))));
            else
                res_buf.append(tdLight(""));
            if (msg.getResolution() != null)
                res_buf.append(tdLight(escapeHtml(Null.stripNull(msg.getResolution().getName()))));
            else
                res_buf.append(tdLight(""));
            if (msg.getPriority() != null)
                res_buf.append(tdLight(escapeHtml(Null.stripNull(msg.getPriority().getName()))));
            else
                res_buf.append(tdLight(""));
            // The deadline goes through the user's own date formatter, not the dateFormatter
            // argument used for the time, and has no presence assertion.
            res_buf.append(tdLight(Null.stripNull(user.getDateFormatter().parse(msg.getMessage().getDeadline()))));
            // The budget is shown as hours, then the translated HH label, then minutes and the MM
            // label, separated by spaces. Each part comes from its own HourFormatter over the same
            // float value.
            if (msg.getMessage().getBudget() != null)
                res_buf.append(tdLight(new StringBuffer()
                                   .append(new HourFormatter(msg.getMessage().getBudget().floatValue()).getHours())
                                   .append(' ')
                                   .append(I18n.getString(user, "TaskInfo.inc.HH"))
                                   .append(' ')
                                   .append(new HourFormatter(msg.getMessage().getBudget().floatValue()).getMinutes())
                                   .append(' ')
                                   .append(I18n.getString(user, "TaskInfo.inc.MM"))
                                   .toString()
                                   ));
            else
                res_buf.append(tdLight(""));
            // Null hours and hours equal to a Double zero both give an empty cell. Any other value
            // is formatted with the translated FORMAT pattern and kept on one line.
            if (msg.getMessage().getHrs() != null && !msg.getMessage().getHrs().equals(new Double(0))) {
                res_buf.append(tdLight("<nobr>" + Null.stripNull(HourFormatter.format(msg.getMessage().getHrs(), I18n.getString(user, "Messages.inc.FORMAT"))) + "</nobr>"));
            } else {
                res_buf.append(tdLight(""));
            }
            // Each DELMESSAGE checkbox carries its message id, so a submitted form lists every
            // ticked message under that one name.
            if (messageDelete) {
                res_buf.append(tdLight(new StringBuffer()
                                   .append("<center><INPUT type=\"checkbox\" name=\"DELMESSAGE\" value=\"")
                                   .append(msg.getMessage().getId())
                                   .append("\"></center>")
                                   .toString()));
            } else {
                res_buf.append(tdLight(""));
            }
            res_buf.append("</tr>\n");
            res_buf.append("<tr>\n");
            // Spans all eight columns of the inner header row above.
            res_buf.append("<td colspan=8>\n");
            String desc = msg.getDescription();
            // The description is escaped and placed in a pre block, which keeps its stored line
            // breaks and spacing.
            res_buf.append(new StringBuffer()
                           .append("<div><pre>")
                           .append(escapeHtml(Null.stripNull(desc)))
                           .append("</pre></div>\n")
                           .toString()
                           );
            res_buf.append("</td>\n");
            // Closes the inner table, the right header cell and the outer row opened at the start.
            res_buf.append("</tr></table></th></tr>");
            log.debug("taskMessage done");
            return res_buf.toString();
        } catch (Exception e) {
            // The trace is printed to standard error and also carried inside the GranException.
            e.printStackTrace();
            throw new GranException(e);
        }

    }

    /**
     * Builds the add-message form for one task as a row spanning 40 columns. It returns an empty
     * string when there are no statuses or the user lacks MESSAGE_CREATE. Every field name ends
     * with taskId, and status-specific selects also carry the status id, so forms for several
     * tasks can share one page and one submission. Users with MESSAGE_SCHEDULER first get
     * priority, deadline and budget inputs prefilled from the cached task. Then one radio row per
     * status follows, with handler and resolution selects, hour and minute inputs, and a note
     * textarea.
     */
    public String addMsgForm(String taskId, Collection mstatuses, String root, String skinPath)
        throws GranException
    {
        log.debug("addMsgForm called");
        try {
            StringBuffer buf = new StringBuffer(1024);
            // The cached task supplies the current priority, deadline, budget, handler and
            // workflow used to prefill the form.
            TaskCacheItem prs = TaskCacheManager.getInstance().find(taskId);

            log.assertVal(mstatuses != null, "Mstatus collection is null");
            // Both conditions are checked before anything is written, so the result is either a
            // whole form or nothing.
            if (mstatuses.size() > 0 && UserCacheManager.getInstance().find(user.getId()).canAction("MESSAGE_CREATE")) {
                addMsg = true;
                buf.append("<tr><td colspan='40'><table class='parentab' width='100%'><tr><th>");
                buf.append(escapeHtml(Null.stripNull(user.getName())));
                buf.append("</th><th style='text-align:left;'>");
                if (UserCacheManager.getInstance().find(user.getId()).canAction("MESSAGE_SCHEDULER")) {
                    buf.append("<table class='simpletab' width='100%'>");
                    buf.append("<tr>");
                    buf.append(thLight(I18n.getString(user, "TaskTitle.inc.PRIORITY"), 35));
                    buf.append(thLight(I18n.getString(user, "TaskTitle.inc.DEADLINE"), 35));
                    buf.append(thLight(I18n.getString(user, "TaskTitle.inc.BUDGET"), 30));
                    buf.append(new StringBuffer()
                               .append("</tr>\n<tr><td><select name='PRIORITY").append(taskId).append("'>")
                               .toString()
                               );
                    // PRIORITY
                    // process Priority list
                    Collection priorities =
                        AdapterManager.getInstance().getWorkflowAdapterManager()
                        .getPriorityList(prs.getCategory().getWorkflow().getId());
                    // An empty selPriId means the task has no priority yet. The loop then
                    // preselects the first priority in the workflow's list. For a list High,
                    // Normal and no task priority, High gets selected; if the task has Normal,
                    // Normal does.
                    String selPriId = (prs.getPriority() != null) ? prs.getPriority().getId() : "";
                    for ( Iterator it = priorities.iterator(); it.hasNext(); ) {
                        Priority pri = (Priority)it.next();
                        if (prs.getPriority() == null && selPriId.length() == 0)
                            // Executed once, to set the default priority (the first one in the list)
                            selPriId = pri.getId();
                        buf.append(new StringBuffer()
                                   .append("<option value='").append(pri.getId()).append("' ")
                                   .append((pri.getId().equals(selPriId)) ? "selected" : "")
                                   .append('>').append(escapeHtml(pri.getName())).append("</option>")
                                   .toString()
                                   );
                    }
                    buf.append("</select></td>");
                    // The date pattern goes into the alt attribute as date(pattern), and the
                    // calendar icon passes the same pattern to setDateField, so the text box and
                    // the picker use one format.
                    buf.append(new StringBuffer()
                               .append("\n<td><input type='text' name='DEADLINE").append(taskId).append("' ")
                               .append("value='").append(Null.stripNullInput(user.getDateFormatter().parse(prs.getTask().getDeadline()))).append("' ")
                               .append("alt='date(").append(user.getDateFormatter().getPattern()).append(")' ")
                               .append("size='18' ")
                               .append("maxlength='40'>")
                               .toString()
                               );
                    buf.append(new StringBuffer()
                               .append("&nbsp;<img src=\"").append(root).append(skinPath).append("/images/ico.calendar.gif\" ")
                               .append("BORDER=0 ALT=\"").append(I18n.getString(user, "TaskInfo.inc.SELECT_DATE")).append("\" ")
                               .append("TITLE=\"").append(I18n.getString(user, "TaskInfo.inc.SELECT_DATE")).append("\" ")
                               .append("style=\"cursor: hand\" ")
                               .append("onClick=\"setDateField(document.forms['cform'].elements['DEADLINE").append(taskId).append("'],'")
                               .append(user.getDateFormatter().getPattern())
                               .append("'); top.newWin = window.open('").append(root).append("/html/calendar.html', 'cal', 'dependent=yes, width=210,   height=230, screenX=200, screenY=300, titlebar=yes')\"></td>\n")
                               .toString()
                               );

                    // The budget is edited in two boxes named BUDGET_HRS and BUDGET_MNS plus the
                    // task id, allowing four characters for hours and two for minutes.
                    buf.append(new StringBuffer()
                               .append("<td><nobr><input type=\"text\" name=\"BUDGET_HRS").append(taskId).append("\" value=\"")
                               .append(Null.stripNullInput(prs.getBudgetHours()))
                               .append("\" size='3' maxlength='4'>")
                               .append(I18n.getString(user, "TaskInfo.inc.HH"))
                               .append("&nbsp;<input type=\"text\" name=\"BUDGET_MNS").append(taskId).append("\" value=\"")
                               .append(Null.stripNullInput(prs.getBudgetMinutes()))
                               .append("\" size=2 maxlength=2>&nbsp;")
                               .append(I18n.getString(user, "TaskInfo.inc.MM"))
                               .append("</nobr></td></tr></table><br>\n")
                               .toString()
                               );
                }
                buf.append("<table class=\"simpletab\" width=\"100%\">");
                buf.append("<tr>");
                buf.append(thLight(I18n.getString(user, "Messages.inc.MESSAGE_TYPE"), 20));
                buf.append(thLight(I18n.getString(user, "Messages.inc.HANDLER"), 20));
                buf.append(thLight(I18n.getString(user, "Messages.inc.RESOLUTION"), 20));
                buf.append(thLight(I18n.getString(user, "Messages.inc.HOURS"), 20));
                buf.append("</tr>");
                Iterator mstatusIt = mstatuses.iterator();
                // firstMst and atLeastOneDefault together decide which status radio starts
                // checked.
                boolean firstMst = true;
                boolean atLeastOneDefault = false;
                MstatusHandlerResolutionListItem mstatusHnR = null;
                // Uses its own iterator and stops at the first default status. Afterwards
                // atLeastOneDefault is true only if some status is default. For A, B(default), C
                // the loop stops at B with true.
                for (Iterator z = mstatuses.iterator(); z.hasNext(); ) {
                    mstatusHnR = (MstatusHandlerResolutionListItem)z.next();
                    atLeastOneDefault = mstatusHnR.isDefault();
                    if (atLeastOneDefault)
                        break;
                }
                while (mstatusIt.hasNext()) {
                    mstatusHnR = (MstatusHandlerResolutionListItem)mstatusIt.next();
                    // process list of handlers
                    Collection handlers = null;
                    boolean isSet = false;
                    // isSet marks the initially checked status and decides whether its controls
                    // start enabled. For A, B(default), C only B is set. With no default, only the
                    // first status, A, is set. If several statuses are flagged default, each of
                    // them is set. Each radio calls disableControls on click and on keydown.
                    if (mstatusHnR.isDefault() || (!atLeastOneDefault && firstMst))
                        isSet = true;
                    log.assertVal(mstatusHnR != null, "MstatusHandlerResolutionListItem is null");
                    firstMst = false;
                    buf.append("<tr>");
                    buf.append(new StringBuffer()
                               .append("<td align=left bgcolor=#B1C5EA>")
                               .append("<input ").append(isSet ? "checked" : "")
                               .append(" id=").append(mstatusHnR.getId()).append(taskId)
                               .append(" class=\"checkbox\" type=\"radio\" name=\"MSTATUS").append(taskId).append("\" ")
                               .append("onclick=\"disableControls(this);\" ")
                               .append("onkeydown=\"disableControls(this);\" ")
                               .append("value=").append(mstatusHnR.getId()).append('>')
                               .append(escapeHtml(Null.stripNull(mstatusHnR.getName())))
                               .append("</th>")
                               .toString()
                               );
                    // output list of handlers
                    buf.append("<td>");
                    handlers = mstatusHnR.getHandlerList();
                    log.assertVal(handlers != null, "Handler collection is null");

                    // Handlers are keyed by name followed by id, so users with the same name stay
                    // separate and the select is ordered by name. A user id listed twice ends up
                    // as one option.
                    SortedMap sm = new TreeMap();
                    for (Iterator it = handlers.iterator(); it.hasNext(); ){
                        String userId = (String)it.next();
                        User prsU = UserCacheManager.getInstance().find(userId).getUser();
                        sm.put(new StringBuffer().append(prsU.getName()).append(prsU.getId()).toString(), prsU);
                    }
                    Iterator it = sm.values().iterator();
                    // Without handlers a hidden HANDLER field is emitted in place of the select,
                    // followed by a translated note, so the parameter still exists when the form
                    // is submitted.
                    if (it.hasNext()) {
                        buf.append(new StringBuffer()
                                   .append("<select name=\"HANDLER").append(mstatusHnR.getId()).append(taskId).append('"')
                                   .append((isSet) ? "" : " disabled").append('>')
                                   .toString()
                                   );
                    } else {
                        buf.append(new StringBuffer()
                                   .append("<input type=\"hidden\" name=\"HANDLER").append(mstatusHnR.getId()).append(taskId).append("\">")
                                   .append(I18n.getString(user, "Messages.inc.NO_HANDLERS"))
                                   .toString()
                                   );
                    }
                    // The option equal to the task's current handler is selected. If none has
                    // matched by the last option, the last one is selected. For Ann, Bob, Cid with
                    // handler Bob only Bob is selected; with handler Dan, Cid is selected.
                    boolean atLeastOneMatched = false;
                    for (; it.hasNext(); ) {
                        User prsU = (User)it.next();
                        boolean isMatched = false;
                        if (prs.getHandler() != null && prs.getHandler().equals(prsU))
                            isMatched = true;
                        if (isMatched && !atLeastOneMatched)
                            atLeastOneMatched = true;
                        if (!atLeastOneMatched && !it.hasNext())
                            isMatched = true;
                        buf.append(new StringBuffer()
                                   .append("<option value=").append(prsU.getId())
                                   .append(' ')
                                   .append((isMatched) ? "selected" : "")
                                   .append('>')
                                   .append(escapeHtml(Null.stripNull(prsU.getName())))
                                   .append("</option>")
                                   .toString()
                                   );

                    }
                    buf.append("</select>");
                    buf.append("</td>");
                    // Copying into a TreeSet orders the resolutions by their natural ordering and
                    // drops duplicates.
                    TreeSet resols = new TreeSet(mstatusHnR.getResolutionList());
                    log.assertVal(resols != null, "resolution collection is null");
                    if (resols.size() > 0) {
                        buf.append("<td>");
                        buf.append(new StringBuffer()
                                   .append("<select name=\"RESOLUTION").append(mstatusHnR.getId()).append(taskId).append("\" ")
                                   .append("style=\"width: 100px\" ")
                                   .append(isSet ? "" : "disabled").append('>')
                                   .toString());

                        // An option is selected when the resolution is flagged default, or when it
                        // is the first one and Defaults has no resolution for this status.
                        Resolution defaultRes = Defaults.getResolution(mstatusHnR.getId());
                        boolean isMatched = false;
                        boolean firstRes = true;
                        for (Iterator z = resols.iterator(); z.hasNext(); ){
                            Resolution resolution = (Resolution)z.next();
                            isMatched = (defaultRes == null && firstRes) || resolution.isDefault();
                            log.assertVal(resolution != null, "resolution is null");
                            buf.append(new StringBuffer()
                                       .append("<option ").append((isMatched) ? "selected" : "").append(" ")
                                       .append("value=").append(resolution.getId()).append('>')
                                       .append(escapeHtml(Null.stripNull(resolution.getName())))
                                       .append("</option>")
                                       .toString()
                                       );

                            firstRes = false;
                        }
                        buf.append("</select>");
                        buf.append("</td>");
                    } else {
                        buf.append("<td>&nbsp;</td>");
                    }
                    // The hour and minute inputs start empty. For statuses that are not set they
                    // are disabled and shown grey. Their names carry only the task id, unlike the
                    // handler and resolution selects, which also carry the status id.
                    buf.append(td(new StringBuffer()
                                  .append("<nobr><input ").append(isSet ? "" : "disabled").append(' ')
                                  .append("type=\"text\" style=\"font-size: 8pt; background-color:")
                                  .append(isSet ? "white" : "#d7d7d7")
                                  .append("\" name=\"HRS")
                                  .append(taskId)
                                  .append("\" value=\"\" size=3 maxLength=4  alt=\"numeric\">")
                                  .append(I18n.getString(user, "Messages.inc.HH"))
                                  .append(" ")
                                  .append("<input ").append(isSet ? "" : "disabled").append(" type=\"text\" name=\"MNS")
                                  .append(taskId)
                                  .append("\"  style=\"font-size: 8pt; background-color:")
                                  .append(isSet ? "white" : "#d7d7d7")
                                  .append("\" value=\"\" size=2 maxlength=2 alt=\"numeric\">")
                                  .append(I18n.getString(user, "Messages.inc.MM"))
                                  .append(" </nobr>")
                                  .toString()
                                  ));
                    buf.append(" </tr>");
                }
                buf.append("</table>");
                // One note textarea per task follows all the status rows, named BUGNOTE plus the
                // task id.
                buf.append(new StringBuffer()
                           .append("<br><textarea style=\"margin: 0px;padding: 0px\" rows=\"10\" ")
                           .append("  name=\"BUGNOTE").append(taskId)
                           .append("\"  cols=\"70\" ></textarea>")
                           .toString()
                           );

                // Closes the elements opened at the start of the form, after the user's name cell.
                buf.append("</th></tr></table></th></tr>");
            }
            return buf.toString();
        } catch (Exception e) {
            // Any failure, including one in a cache or adapter lookup, is wrapped in
            // GranException. Unlike taskMessage, nothing is printed first.
            throw new GranException(e);
        }
    }

    /**
     * Passes the user, task id, filter value and the extra collection straight to the base view.
     */
    public TaskListViewWeb(User user, String taskid, FValue fValue, Collection urs)
        throws GranException
    {
        super(user, taskid, fValue, urs);
    }

    /**
     * Same as the four-argument constructor but without the extra collection.
     */
    public TaskListViewWeb(User user, String taskid, FValue fValue)
        throws GranException
    {
        super(user, taskid, fValue);
    }

}
