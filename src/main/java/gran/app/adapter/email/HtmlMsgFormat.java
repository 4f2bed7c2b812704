/*
 * Builds the HTML body of a task notification email for one recipient. getTaskHeader renders a
 * two-level table with the task name, a linked path through its task chain and, when vABACL is
 * set, dates, workflow fields, description and mail-enabled custom fields. getSubtasks renders
 * subtasks and getMessages renders the message history. When showForms is set, getMessages hands
 * the closing of its table to addForms, which embeds a mailto form with a script that packs the
 * recipient's choices into a hidden subject field. Colours, font helpers and row renderers such as
 * _THFONT, _TDFONT, _TD2, getHeaderLine, getTaskLine, messageHeader and taskMessage come from
 * TaskListViewEmail, which also supplies user, taskid, taskView and messageView.
 */
package gran.app.adapter.email;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.filter.FValue;
import gran.app.filter.TaskListViewEmail;
import gran.app.task.MstatusHandlerResolutionListItem;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Priority;
import gran.model.Resolution;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.Null;
import gran.tools.formatter.DateFormatter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class extends the TaskListViewEmail class and allows you
 * subscribe to notification messages in complex html formats
 */
public class HtmlMsgFormat extends TaskListViewEmail implements MsgFormat {
    private static Logger log = new Logger("gran.app.adapter.email.HtmlMsgFormat");

    protected static String GRAY_COLOR = "#666666";
    /**
     * Created once per instance for the recipient, and used for every date written into the header
     * and message rows.
     */
    private DateFormatter df;

    /**
     * Wraps str in a header cell with the header background; str goes in as is, so callers escape
     * any user text first.
     */
    protected static String _TH(String str) {
        return new StringBuffer("<TH bgcolor=\"").append(TH_BG_COLOR).append("\">").append(str).append("</TH>\n").toString();
    }

    /**
     * Data cell with the data background; like the other cell helpers, it inserts its argument
     * without escaping.
     */
    protected static String _TD(String str) {
        return new StringBuffer("<TD bgcolor=\"").append(TD_BG_COLOR).append("\">").append(str).append("</TD>\n").toString();
    }

    /**
     * Header cell with the data-cell background; addForms uses it for the column titles inside the
     * form.
     */
    protected static String _TH2(String str) {
        return new StringBuffer("<TH bgcolor=\"").append(TD_BG_COLOR).append("\">").append(str).append("</TH>\n").toString();
    }

    /**
     * Left-aligned data cell; addForms uses it for the cell holding each transition's radio
     * button.
     */
    protected static String _TD3(String str) {
        return new StringBuffer("<TD align=left bgcolor=\"").append(TD_BG_COLOR).append("\">").append(str).append("</TD>\n").toString();
    }

    /**
     * Small-print font wrapper in DTABLE_BG_COLOR, used for the labels inside the form.
     */
    protected static String _FONT(String str) {
        return new StringBuffer("<font color=\"").append(DTABLE_BG_COLOR).append("\" size=\"").append(LITTLE_FONT_SIZE).append("\" face=\"").append(LITTLE_FONT_FAMILY).append("\">").append(str).append("</font>\n").toString();
    }

    /**
     * The superclass keeps user, taskid and the filter value; the formatter is built from the same
     * user so dates follow that recipient's settings.
     */
    public HtmlMsgFormat(User user, String taskid, FValue ft) throws GranException {
        super(user, taskid, ft);
        df = new DateFormatter(user);
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * through; null in gives null out. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     * The buffer starts at the input length and grows as entities expand it.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Wraps s in italic tags without escaping it.
     */
    public String getIText(String s) throws GranException {
        return new StringBuffer("<i>").append(s).append("</i>").toString();
    }
    /**
     * This method returns html formatted task header
     */
    public String getTaskHeader(TaskCacheItem taskItem) throws GranException {
        log.call("getTaskHeader");
        StringBuffer sb = new StringBuffer();

        // The outer one-cell table gives a coloured frame: its first row is the escaped task name,
        // and its second row holds an inner table of label/value rows that is closed at the end of
        // the method.
        sb.append(new StringBuffer("<table width=\"100%\" cellpadding=0 cellspacing=0 border=1 bgcolor=\"").append(DTABLE_BG_COLOR).append("\" bordercolor=\"").append(DTABLE_BG_COLOR).append("\">\n").toString());
        sb.append(new StringBuffer("<tr height=\"28\">\n<th>").append(_THFONT(escapeHtml(taskItem.getTask().getName()))).append("</th>\n</tr>\n").toString());
        sb.append(new StringBuffer("<tr>\n<td>\n<table width=\"100%\" cellpadding=4 cellspacing=2 border=0 bgcolor=\"").append(FORE_COLOR).append("\">\n").toString());
        sb.append(new StringBuffer("<tr><th width=\"20%\" bgcolor=\"").append(TH_BG_COLOR).append("\">").append(_THFONT(I18n.getString(user, "Notify.java.TASKNUMBER"))).append("</th>\n").toString());
        sb.append(_TD(_TDFONT(taskItem.getTaskNumber())));
        sb.append("</tr>\n");

        sb.append(new StringBuffer("<tr><th width=\"20%\" bgcolor=\"").append(TH_BG_COLOR).append("\">").append(_THFONT(I18n.getString(user, "Notify.java.PATH"))).append("</th>\n").toString());

        /* create links to parents */
        StringBuffer sb2 = new StringBuffer();
        // The chain comes from this.taskid rather than from taskItem, so the path belongs to the
        // task this formatter was built for. Each task in it becomes " => " plus a link, in the
        // order the chain is returned.
        Collection col = AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(null, this.taskid);
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            TaskCacheItem t = (TaskCacheItem) iter.next();
            String siteURL = Config.getInstance().getSiteURL();
            // Checked on every pass; a missing site URL fails the assertion before any link is
            // built.
            log.assertVal(siteURL != null, "trackstudio.siteURL should be specified");
            // The link target depends on the site URL and the view settings inherited from the
            // superclass.
            String url = t.getLink(siteURL, this.taskView, this.messageView);
            String link = new StringBuffer("<a href=\"").append(url).append("\">").append(escapeHtml(t.getTask().getName())).append("</a>").toString();
            sb2.append(new StringBuffer(" => ").append(link).append('\n').toString());
        }
        sb.append(_TD(_TDFONT(sb2.toString())));
        sb.append("</tr>\n");
        // Alias row appears only when the short name is neither null nor empty.
        if (taskItem.getTask().getShortname() != null && !taskItem.getTask().getShortname().equals("")) {
            sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.ALIAS")))).append(_TD(_TDFONT(escapeHtml(taskItem.getTask().getShortname())))).append("</tr>\n").toString());
        }

        // Every row from budget to custom fields depends on this flag; without it the header holds
        // only name, number, path and alias.
        if (vABACL) {
            // Rows appear only above a small threshold, so a budget of 0.005 is hidden while 0.02
            // is shown; actual budget uses the smaller 0.00001 cutoff.
            if (taskItem.getTask().getBudget() != null && taskItem.getTask().getBudget().floatValue() > 0.01) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.BUDGET")))).append(_TD(_TDFONT(new StringBuffer("<nobr>").append(taskItem.getBudgetFmt(I18n.getString(user, "Messages.inc.FORMAT"))).append("</nobr>").toString()))).append("</tr>\n").toString());
            }

            if (taskItem.getActualBudget() > 0.00001) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.ABUDGET")))).append(_TD(_TDFONT(new StringBuffer("<nobr>").append(taskItem.getActualBudgetFmt(user, "html")).append("</nobr>").toString()))).append("</tr>\n").toString());
            }

            // Each date row is written only when its value is set, and is formatted through df for
            // the recipient.
            if (taskItem.getTask().getSubmitdate() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.SUBMIT_DATE")))).append(_TD(_TDFONT(df.parse(taskItem.getTask().getSubmitdate())))).append("</tr>\n").toString());
            }

            if (taskItem.getLastUpdateDate() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.UPDATE_DATE")))).append(_TD(_TDFONT(df.parse(taskItem.getLastUpdateDate())))).append("</tr>\n").toString());
            }

            if (taskItem.getTask().getClosedate() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.CLOSE_DATE")))).append(_TD(_TDFONT(df.parse(taskItem.getTask().getClosedate())))).append("</tr>\n").toString());
            }

            if (taskItem.getTask().getDeadline() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.DEADLINE")))).append(_TD(_TDFONT(df.parse(taskItem.getTask().getDeadline())))).append("</tr>\n").toString());
            }

            if (taskItem.getPriority() != null) {
                // The priority name is read from the cache entry for this.taskid; the null check
                // just above is on taskItem.
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.PRIORITY")))).append(_TD(_TDFONT(TaskCacheManager.getInstance().find(this.taskid).getPriority().getName()))).append("</tr>\n").toString());
            }

            if (taskItem.getCategory() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.CATEGORY")))).append(_TD(_TDFONT(taskItem.getCategory().getName()))).append("</tr>\n").toString());
            }

            if (taskItem.getStatus() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.STATUS")))).append(_TD(_TDFONT(taskItem.getStatus().getName()))).append("</tr>\n").toString());
            }

            if (taskItem.getResolution() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.RESOLUTION")))).append(_TD(_TDFONT(taskItem.getResolution().getName()))).append("</tr>\n").toString());
            }

            if (taskItem.getSubmitter() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.SUBMITTER")))).append(_TD(_TDFONT(taskItem.getSubmitter().getName()))).append("</tr>\n").toString());
            }

            if (taskItem.getHandler() != null) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.HANDLER")))).append(_TD(_TDFONT(taskItem.getHandler().getName()))).append("</tr>\n").toString());
            }

            // A null or empty description is skipped. Otherwise it is escaped and placed in pre so
            // its line breaks survive in the mail.
            if (taskItem.getDescription() != null && !taskItem.getDescription().equals("")) {
                sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(I18n.getString(user, "Notify.java.DESCRIPTION")))).append(_TD2(new StringBuffer("<pre>").append(_TDFONT(escapeHtml(taskItem.getDescription()))).append("</pre>").toString())).append("</tr>\n").toString());
            }

            HashMap udfValues = taskItem.getUDFValues();
            // TreeSet orders the custom field values by UDFValue's natural ordering. Values that
            // compare equal collapse into one row.
            TreeSet<UDFValue> sorted = new TreeSet<UDFValue>(udfValues.values());
            for (UDFValue udfValue : sorted) {
                String val = udfValue.getString(df, taskItem);
                log.debug(new StringBuffer("UDF value=").append(val).toString());
                // A field is shown only when its mail flag equals 1 and it renders to a non-null
                // string; caption and value are inserted as returned.
                if (udfValue.getUdf().getMail() != null && udfValue.getUdf().getMail().intValue() == 1) {
                    if (val != null) {
                        sb.append(new StringBuffer("<tr>").append(_TH(_THFONT(udfValue.getUdf().getCaption()))).append(_TD(_TDFONT(val))).append("</tr>\n").toString());
                    }
                }
            }
        }

        // Closes the inner table, the outer cell and row, and the outer table opened above.
        sb.append("</table></td>\n</tr>\n</table><br>\n");
        return sb.toString();

    }

    /**
     * Starts with the inherited header row, then adds one row per subtask via getTaskLine with df
     * and empty strings as the first and last arguments. An empty collection yields a table
     * holding only the header row.
     */
    public String getSubtasks(Collection allSubtasks) throws GranException {
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"2\" border=\"1\" bgcolor=\"").append(FORE_COLOR).append("\">\n").toString());
        sb.append(getHeaderLine());
        Iterator i = allSubtasks.iterator();

        while (i.hasNext()) {
            TaskCacheItem subt = (TaskCacheItem) i.next();
            sb.append(getTaskLine("", df, subt, ""));
        }

        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Writes the title row first, and the column header row only when there is at least one
     * message. Each message row comes from taskMessage using df. Any exception, including those
     * from addForms, is rethrown wrapped in GranException.
     */
    public String getMessages(Collection messages, boolean showForms, TaskCacheItem taskItem) throws GranException {
        StringBuffer sb = new StringBuffer();

        try {
            Iterator n = messages.iterator();
            sb.append(new StringBuffer("<br><table width=\"100%\" cellpadding=\"0\" cellspacing=\"1\" border=\"0\" bgcolor=\"").append(DTABLE_BG_COLOR).append("\">\n").toString());
            sb.append(new StringBuffer("<tr height=\"28\">\n<th colspan=2>").append(_THFONT(I18n.getString(user, "Notify.java.MESSAGES"))).append("</th>\n</tr>\n").toString());

            if (n.hasNext()) {
                sb.append(messageHeader());
            }

            while (n.hasNext()) {
                MessageCacheItem tem = (MessageCacheItem) n.next();
                sb.append(taskMessage(tem, df));
                sb.append("\n");
            }

            // In the form branch the closing tags for this table come from the end of addForms
            // rather than from the else branch.
            if (showForms) {
                sb.append(addForms(taskid, user, taskItem));
            } else {
                sb.append("</table>\n");
            }

            // The body and html closing tags are appended after either branch.
            sb.append("</body></html>\n");
        } catch(Exception e) {
            throw new GranException(e);
        }

        return sb.toString();
    }

    /**
     * This method prints out information for sending mail. It prints out the
     * form which allows to change state of a task.
     *
     * @param tid task id to which sended this mail
     * @param user the user who will receive this mail
     * @param ti the task
     */
    private final String addForms(String tid, User user, TaskCacheItem ti) throws Exception {

        // Transitions the recipient may apply to the task; when there are none the method returns
        // an empty string.
        StringBuffer sb = new StringBuffer();
        Collection mstatuses = AdapterManager.getInstance().getStepAdapterManager().availableMstatus(tid, user.getId());
        if (mstatuses != null && !mstatuses.isEmpty()) {
            // disableControls disables every form element not marked NOT_DISABLED and greys text
            // inputs. It then re-enables the inputs and selects under the element three parents
            // above the clicked control. As a result, only the clicked radio's handler, resolution
            // and time fields stay active, next to the always-active scheduler fields.
            sb.append("<script type='text/javascript'>\n");
            sb.append("function disableControls(sender) {\n");
            sb.append("    var el = document.forms['formX'].elements;\n");
            sb.append("    for (var i = 0; i < el.length; i++)\n");
            sb.append("        if (el[i].className != 'NOT_DISABLED') {\n");
            sb.append("            el[i].disabled = true;\n");
            sb.append("            if (el[i].type == 'text')\n");
            sb.append("                 el[i].style.backgroundColor = '#d7d7d7';\n");
            sb.append("        }\n");

            sb.append("    var nde1 = sender.parentNode.parentNode.parentNode.getElementsByTagName('input');\n");
            sb.append("    var nde2 = sender.parentNode.parentNode.parentNode.getElementsByTagName('select');\n");

            sb.append("    for (var i = 0; i < nde1.length; i++) {\n");
            sb.append("        nde1[i].disabled = false;\n");
            sb.append("        if (nde1[i].type == 'text')\n");
            sb.append("            nde1[i].style.backgroundColor = 'white';\n");
            sb.append("    }\n");
            sb.append("    for (var i = 0; i < nde2.length; i++) {\n");
            sb.append("        nde2[i].disabled = false;\n");
            sb.append("    }\n");
            sb.append("}\n");
            sb.append("\n");
            // makeSubject is run on submit and joins eleven fields with '|' between
            // ***DO_NOT_EDIT*** markers: task, user, transition, hours, minutes, priority,
            // deadline, budget hours, budget minutes, handler and resolution.
            sb.append("function makeSubject() {\n");
            sb.append("    var el = document.forms['formX'].elements;\n");
            sb.append("    var taskId = el['task_id'].value;\n");
            sb.append("    var userId = el['user_id'].value;\n");
            sb.append("    var mstatus = ' ';\n");
            sb.append("    for (var i = 0; i < el['MSTATUS'].length; i++)\n");
            sb.append("        if (el['MSTATUS'][i].checked == true) {\n");
            sb.append("            mstatus = el['MSTATUS'][i].value;\n");
            sb.append("            break;\n");
            sb.append("        }\n");
            // Missing scheduler fields become a single space, while present but empty budget
            // fields become 00. For example, with no scheduler row, task 42, user 7, transition 3,
            // 2 hours, blank minutes, handler 5 and resolution 9, the subject is
            // ***DO_NOT_EDIT***42|7|3|2|00| | | | |5|9***DO_NOT_EDIT***.
            sb.append("    var priority = el['PRIORITY'] ? (el['PRIORITY'].value == '' ? ' ' : el['PRIORITY'].value) : ' ';\n");
            sb.append("    var deadline = el['DEADLINE'] ? (el['DEADLINE'].value == '' ? ' ' : el['DEADLINE'].value) : ' ';\n");
            sb.append("    var budgetHrs = el['BUDGET_HRS'] ? (el['BUDGET_HRS'].value == '' ? '00' : el['BUDGET_HRS'].value) : ' ';\n");
            sb.append("    var budgetMns = el['BUDGET_MNS'] ? (el['BUDGET_MNS'].value == '' ? '00' : el['BUDGET_MNS'].value) : ' ';\n");
            sb.append("    var hours = '00';\n");
            sb.append("    var min = '00';\n");
            sb.append("    var handler = ' ';\n");
            sb.append("    var resolution = ' ';\n");
            // The loop matches names by prefix, so HANDLER<id> and RESOLUTION<id> from any row
            // qualify. Disabled elements are skipped, so only the active row's values are kept; if
            // several match, the last one wins.
            sb.append("    for (var i = 0; i < el.length; i++) {\n");
            sb.append("        if (el[i].name.indexOf('HRS') == 0 && el[i].disabled == false && el[i].value != '')\n");
            sb.append("            hours = el[i].value;\n");
            sb.append("        if (el[i].name.indexOf('MNS') == 0 && el[i].disabled == false && el[i].value != '')\n");
            sb.append("            min = el[i].value;\n");
            sb.append("        if (el[i].name.indexOf('HANDLER') == 0 && el[i].disabled == false)\n");
            sb.append("            handler = el[i].value;\n");
            sb.append("        if (el[i].name.indexOf('RESOLUTION') == 0 && el[i].disabled == false)\n");
            sb.append("            resolution = el[i].value;\n");
            sb.append("    }\n");
            sb.append("    el['subject'].value = '***DO_NOT_EDIT***' + taskId + '|' + userId + '|' + mstatus + '|' + hours + '|' + min + '|' + priority + '|' + deadline + '|' + budgetHrs + '|' + budgetMns + '|' + handler + '|' + resolution + '***DO_NOT_EDIT***';\n");
            sb.append("}\n");
            sb.append("</script>\n");

            // The recipient's name heads a two-row span; the data cell beside it holds the form.
            sb.append(new StringBuffer("<tr><th align=\"center\" valign=\"middle\" bgcolor=\"").append(TH_BG_COLOR).append("\" rowspan=2>").toString());
            sb.append(new StringBuffer().append(_THFONT(user.getName())).append("</th>\n").toString());
            sb.append(new StringBuffer("<td bgcolor=\"").append(TD_BG_COLOR).append("\">\n").toString());
            // The form posts by mailto to the mail.from session property, so submitting opens a
            // mail to that address rather than an HTTP request.
            sb.append(new StringBuffer("\n<form onSubmit='makeSubject(); return true;' name='formX' action='mailto:").append(Config.getInstance().getSession().getProperty("mail.from")).append("'><table width=\"100%\" cellpadding=4 cellspacing=2 border=0 bgcolor=\"").append(FORE_COLOR).append("\">\n").toString());

            // Only users allowed MESSAGE_SCHEDULER get the priority, deadline and budget row. Its
            // fields are marked NOT_DISABLED so choosing a transition never greys them. This block
            // reads ti's category workflow, so ti must have a category here.
            if(UserCacheManager.getInstance().find(user.getId()).canAction("MESSAGE_SCHEDULER")) {
                // Pre-fills from the task; a missing priority gives an empty id, and
                // stripNullInput turns missing deadline and budget parts into input-ready strings.
                String priority_id = ti.getPriority() != null ? ti.getPriority().getId() : "";
                String deadline = Null.stripNullInput(user.getDateFormatter().parse(ti.getTask().getDeadline()));
                String budg_hrs = Null.stripNullInput(ti.getBudgetHours());
                String budg_mns = Null.stripNullInput(ti.getBudgetMinutes());
                sb.append(new StringBuffer("<tr><th bgcolor=\"").append(TD_BG_COLOR).append("\" colspan='2'>").append(_FONT(I18n.getString(user, "TaskTitle.inc.PRIORITY"))).append("</th>").toString());
                sb.append(_TH2(_FONT(I18n.getString(user, "TaskTitle.inc.DEADLINE"))));
                sb.append(_TH2(_FONT(I18n.getString(user, "TaskTitle.inc.BUDGET"))));
                sb.append(new StringBuffer("</tr><tr><td bgcolor=\"").append(LTABLE_BG_COLOR).append("\" colspan='2'><select class='NOT_DISABLED' name='PRIORITY'>").toString());
                Collection priorList = AdapterManager.getInstance().getWorkflowAdapterManager().getPriorityList(ti.getCategory().getWorkflow().getId());
                Iterator priorListIter = priorList.iterator();
                while(priorListIter.hasNext()) {
                    Priority priority = (Priority)priorListIter.next();
                    // The option matching the task's current priority id is preselected; with no
                    // current priority, no option is marked selected.
                    sb.append(new StringBuffer("<option value='").append(priority.getId()).append('\'').append(priority.getId().equals(priority_id) ? " selected" : "").append('>').append(priority.getName()).append("</option>").toString());
                }
                sb.append("</select></td>\n");
                sb.append(_TD2(new StringBuffer("<input class='NOT_DISABLED' type='text' name='DEADLINE' value='").append(deadline).append("' size='18' maxlength='40'>").toString()));
                sb.append(_TD2(new StringBuffer("<nobr><input class='NOT_DISABLED' type=\"text\" name=\"BUDGET_HRS\" value=\"").append(budg_hrs).append("\" size='3' maxlength='4'>").append(_FONT(I18n.getString(user, "TaskInfo.inc.HH"))).append("&nbsp;<input class='NOT_DISABLED' type=\"text\" name=\"BUDGET_MNS\" value=\"").append(budg_mns).append("\" size=2 maxlength=2>&nbsp;").append(_FONT(I18n.getString(user, "TaskInfo.inc.MM"))).append("</nobr>").toString()));
                sb.append("</tr>\n\n");
            }
            // Column titles for the transition rows: message type, handler, resolution and hours.
            sb.append("<tr>");
            sb.append(new StringBuffer().append(_TH2(_FONT(I18n.getString(user, "Notify.java.MESSAGE_TYPE")))).append(_TH2(_FONT(I18n.getString(user, "Notify.java.HANDLER")))).append(_TH2(_FONT(I18n.getString(user, "Notify.java.RESOLUTION")))).append(_TH2(_FONT(I18n.getString(user, "Notify.java.HOURS")))).toString());
            sb.append("</tr>\n");

            boolean first = true;

            // First pass only learns whether any transition is flagged default, because the second
            // pass needs that before it can decide to check the first row.
            boolean hasDefault = false;
            Iterator listIter = mstatuses.iterator();
            while(listIter.hasNext()) {
                MstatusHandlerResolutionListItem mlistItem = (MstatusHandlerResolutionListItem)listIter.next();
                hasDefault = mlistItem.isDefault();
                if(hasDefault) {
                    break;
                }
            }

            listIter = mstatuses.iterator();

            while(listIter.hasNext()) {
                MstatusHandlerResolutionListItem mtem = (MstatusHandlerResolutionListItem) listIter.next();
                boolean checked = false;
                // A row is checked when its transition is the default, or when none is the default
                // and it is the first row. For example, with three transitions and no default,
                // only the first radio starts checked.
                if(mtem.isDefault() || (!hasDefault && first)) {
                    checked = true;
                }
                // Radio id and value are the transition id; clicking it or pressing a key on it
                // runs disableControls.
                sb.append(new StringBuffer("<tr>").append(_TD3(_TDFONT(new StringBuffer("<input").append(!checked ? "" : " checked").append(" id=\"").append(mtem.getId()).append("\" class=\"NOT_DISABLED\" type=\"radio\" name=\"MSTATUS\" onClick=\"disableControls(this);\" onKeyDown=\"disableControls(this);\" value=\"").append(mtem.getId()).append("\">").append(mtem.getName()).toString()))).toString());
                String td2 = "";
                Collection users = mtem.getHandlerList();
                log.assertVal(users != null, "Handler collection is null");
                // Handler ids are resolved through the user cache into a TreeSet, so the options
                // follow User's natural ordering and users comparing equal appear once.
                SortedSet sortedListOfUsers = new TreeSet();
                Iterator iter = users.iterator();
                while (iter.hasNext()) {
                    String usr = (String) iter.next();
                    sortedListOfUsers.add(UserCacheManager.getInstance().find(usr).getUser());
                }
                Iterator usersIter = sortedListOfUsers.iterator();

                // An empty handler list shows the localised no-handlers text instead of a select,
                // since the iterator below then has nothing to render.
                if (users.size() == 0) {
                    td2 = new StringBuffer().append(td2).append(I18n.getString(user, "Messages.inc.NO_HANDLERS")).append('\n').toString();
                }

                if (usersIter.hasNext()) {
                    // Each row's select is named HANDLER plus the transition id and starts
                    // disabled unless its row is checked, which matches what disableControls later
                    // does.
                    td2 = new StringBuffer().append(td2).append("<select name='HANDLER").append(mtem.getId()).append('\'').append(!checked ? " disabled" : "").append(">\n").toString();

                    while (usersIter.hasNext()) {
                        User u = (User) usersIter.next();
                        // The task's current handler, when present, is the preselected option.
                        td2 = new StringBuffer().append(td2).append("<option value=").append(u.getId()).append(' ').append(ti.getHandler() != null && ti.getHandler().getId().equals(u.getId()) ? "selected" : "").append('>').append(u.getName()).append("</option>\n").toString();
                    }

                    td2 = new StringBuffer().append(td2).append("</select>\n").toString();
                }

                sb.append(_TD2(_TDFONT(td2)));
                td2 = "";
                // Resolutions are ordered by their natural ordering and rendered as a select named
                // RESOLUTION plus the transition id.
                SortedSet sSet = new TreeSet(mtem.getResolutionList());
                if (sSet.size() > 0) {
                    td2 = new StringBuffer().append(td2).append("<select name=\"RESOLUTION").append(mtem.getId()).append("\" style=\"width: 100px\" ").append(!checked ? "disabled" : "").append(">\n").toString();
                    Iterator resIter = sSet.iterator();
                    boolean resDefault = false;
                    while(resIter.hasNext()) {
                        Resolution r = (Resolution)resIter.next();
                        // resDefault latches once any default resolution has been seen. An option
                        // is selected when it is the default, or when it is the last one and no
                        // default came before it. For example, [A, B, C] with none default selects
                        // C, while [A, B default, C] selects only B.
                        if(!resDefault) {
                            resDefault = r.isDefault();
                        }
                        boolean selected = false;
                        if((!resIter.hasNext() && !resDefault) || r.isDefault()) {
                            selected = true;
                        }
                        td2 = new StringBuffer().append(td2).append("<option ").append(!selected ? "" : "selected").append(" value=").append(r.getId()).append('>').append(r.getName()).append("</option>\n").toString();
                    }
                    td2 = new StringBuffer().append(td2).append("</select>").toString();
                } else {
                    // With no resolutions the cell holds a non-breaking space, so the row keeps
                    // its column count.
                    td2 = new StringBuffer().append(td2).append("&nbsp;").toString();
                }

                sb.append(_TD2(_TDFONT(td2)));
                // Every row repeats the same HRS and MNS field names; disabled, grey fields in
                // unchecked rows are ignored by makeSubject, so the time comes from the active
                // row.
                sb.append(_TD2(_TDFONT(new StringBuffer("<input ").append(!checked ? "disabled" : "").append(" type=\"text\" style=\"font-size: 8pt; background-color:").append(!checked ? "#d7d7d7" : "white").append("\" name=\"HRS\" value=\"\" size=3 maxlength=4> ").append(I18n.getString(user, "Notify.java.HH")).append(" <input ").append(!checked ? "disabled" : "").append(" type=\"text\" name=\"MNS\"  style=\"font-size: 8pt; background-color:").append(!checked ? "#d7d7d7" : "white").append("\" value=\"\" size=2 maxlength=2 > ").append(I18n.getString(user, "Notify.java.MM")).toString())));
                sb.append("</tr>");
                // Cleared after the first row so the no-default rule can check at most that one
                // row.
                first = false;
            }

            // Closes the transition table, then adds the hidden task, user and empty subject
            // fields; makeSubject fills in the subject on submit.
            sb.append("</table>\n");
            sb.append("</td></tr></tbody>");
            sb.append(new StringBuffer("<input class='NOT_DISABLED' type='hidden' name='task_id' value='").append(tid).append("'>\n").toString());
            sb.append(new StringBuffer("<input class='NOT_DISABLED' type='hidden' name='user_id' value='").append(user.getId()).append("'>\n").toString());
            sb.append("<input class='NOT_DISABLED' type='hidden' name='subject'>\n");
            sb.append(new StringBuffer("<tr><td colspan=2><center><input class=\"NOT_DISABLED\" type=\"submit\" value=\"").append(I18n.getString(user, "Notify.java.CREATE")).append("\" name=\"ADDMESSAGE\"></center>").toString());
            // These closing tags also close the messages table opened in getMessages, which is why
            // that method skips its own closing tag in the form branch.
            sb.append("</td></form>\n</tr>\n</table>");
        }

        return sb.toString();
    }
}
