/*
 * Renders task lists and task messages as static HTML for email, on top of TaskListViewBase. The
 * cell helpers write colours and fonts inline as attributes and styles, and task links are
 * absolute ones built from the configured site URL. Every hook for interactive parts returns an
 * empty string, so the delete column and links, task id, navigator and message form drop out of
 * the mail. taskMessage builds one message as a table row whose right cell holds a seven-column
 * detail table and the message text. Task names, author and handler names, and message text go
 * through escapeHtml after Null.stripNull.
 */
package gran.app.filter;

import gran.app.Config;
import gran.app.I18n;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Null;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.util.Collection;

public class TaskListViewEmail extends TaskListViewBase {


    /**
     * Header cell on TH_BG_COLOR whose width is a percentage of the table; for example th(x, 10)
     * writes width="10%".
     */
    String th(String value, int width) {

        return new StringBuffer("<th bgcolor=\"").append(TH_BG_COLOR).append("\" width=\"").append(width).append("%\">").append
                (_THFONT(value)).append("</th>").toString();

    }


    /**
     * Same as th but on TD_BG_COLOR with _FONT; used for the column titles inside a message.
     */
    String thLight(String value, int width) {

        return new StringBuffer("<th bgcolor=\"").append(TD_BG_COLOR).append("\" width=\"").append(width).append("%\">").append
                (_FONT(value)).append("</th>").toString();
    }

    /**
     * Centred bold cell on the given background colour; the value is written through toString, so
     * it must not be null.
     */
    String tdStatus(Object value, String color) {

        return new StringBuffer("<td style=\"background-color: ").append(color).append(
                ";border: #0047BE 1px solid; font-weight: bolder; margin-left: 12px; margin-right: 12px\" ><center>").append
                (_TDFONT(value.toString())).append("</center></td>").toString();

    }

    String td(Object value) {

        return new StringBuffer("<td>").append(_TDFONT(value.toString())).append("</td>").toString();

    }

    /**
     * Value cell for the message detail row, built with the base class's _TD2 helpers.
     */
    String tdLight(Object value) {
        return _TD2(_TD2FONT(value.toString()));
    }

    /**
     * Email has no delete column, so its header is empty, as are the delete link and task id
     * below.
     */
    String addDeleteHeader() throws GranException {
        return "";
    }


    String addDeleteLink(TaskCacheItem item, String subtaskId) throws GranException

    {
        return "";
    }

    String addTaskId(String taskid) {
        return "";
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character;
     * for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Callers pass the text through
     * Null.stripNull first.
     */
    private static String escapeHtml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Appends an arrow (=&gt; renders as =>) and a link whose href comes from getLink with the
     * site URL and the inherited taskView and messageView; only the task name is escaped.
     */
    void taskLinkSimple(StringBuffer sb, TaskCacheItem item, String parenttask) throws GranException

    {
        String link = item.getLink(Config.getInstance().getSiteURL(), taskView, messageView);
        sb.append(new StringBuffer(
                "=&gt;&nbsp;<a href=\"").append(link).append("\">").append(escapeHtml(Null.stripNull(item.getTask().getName()))).append(
                "</a>").toString());
    }

    String taskLinkNavigator(TaskCacheItem item, String link) throws GranException

    {
        return "";
    }

    /**
     * Returns the plain task number, with no anchor around it.
     */
    String taskLink(TaskCacheItem item, String link) throws GranException

    {
        return item.getTaskNumber();
    }


    /**
     * Writes the same markup as taskLinkSimple.
     */
    void taskLinkSubtasks(StringBuffer sb, TaskCacheItem item, String parenttask) throws GranException

    {
        String link = item.getLink(Config.getInstance().getSiteURL(), taskView, messageView);
        sb.append(new StringBuffer(
                "=&gt;&nbsp;<a href=\"").append(link).append("\">").append(escapeHtml(Null.stripNull(item.getTask().getName()))).append(
                "</a>").toString());
    }

    /**
     * Header row for the message table, with the info column at 10% and the description at 90%.
     */
    protected String messageHeader() throws GranException {
        StringBuffer sb = new StringBuffer();
        sb.append(
                "").append(
                "<tr>").toString();
        sb.append(th(I18n.getString(user, "Messages.inc.INFO"), 10));
        sb.append(th(I18n.getString(user, "Messages.inc.DESCRIPTION"), 90));

        sb.append("</tr>\n");
        return sb.toString();
    }

    /**
     * Returns only the opening table tag on DTABLE_BG_COLOR; no closing tag is written here.
     */
    String messageTable() {
        StringBuffer sb = new StringBuffer();
        sb.append(
                "<table  width=\"100%\" cellpadding=\"0\" cellspacing=\"1\" border=\"0\" bgcolor=\"" + DTABLE_BG_COLOR +
                        "\">\n");
        return sb.toString();
    }

    /**
     * Builds one message row: a left header cell with the time and author, and a right cell with a
     * nested detail table. Any failure is rethrown as a GranException.
     */
    public String taskMessage(MessageCacheItem item, DateFormatter df) throws GranException {
        try {
            StringBuffer sb = new StringBuffer(1024);

            // time and author
            sb.append("<tr>\n");
            sb.append(new StringBuffer("<th rowspan=1 valign=\"top\" bgcolor=\"").append(TH_BG_COLOR).append("\">\n").toString());
            // The time text comes from the given DateFormatter, and nobr keeps it on one line.
            sb.append(new StringBuffer().append(_THFONT((new StringBuffer("<nobr>").append(Null.stripNull(df.parse(item.getMessage()
                    .getTime()))).append("</nobr>").toString()))).append('\n').toString());

            // The author name is looked up in UserCacheManager by the id of the message's pruser
            // user, then escaped.
            sb.append(new StringBuffer().append(_THFONT((new StringBuffer("<br><nobr>").append(escapeHtml(Null.stripNull(UserCacheManager.
                    getInstance().find(item.getPruser().getUser().getId()).getUser().getName()))).append("</nobr>").toString()))).append
                    ("<br></th>\n").toString());
            sb.append("<td>\n");
            sb.append(new StringBuffer(
                    "<table width=\"100%\" cellpadding=4 cellspacing=2 border=0 bgcolor=\"").append(FORE_COLOR).append(
                    "\">\n").toString());
            sb.append("<tr>\n");

            // Seven column titles whose widths add up to 100 percent (20+15+15+10+20+10+10); the
            // value row and the colspan=7 text row below match this count.
            sb.append(thLight(I18n.getString(user, "Messages.inc.MESSAGE_TYPE"), 20));
            sb.append(thLight(I18n.getString(user, "Messages.inc.HANDLER"), 15));
            sb.append(thLight(I18n.getString(user, "Messages.inc.RESOLUTION"), 15));
            sb.append(thLight(I18n.getString(user, "TaskTitle.inc.PRIORITY"), 10));
            sb.append(thLight(I18n.getString(user, "TaskTitle.inc.DEADLINE"), 20));
            sb.append(thLight(I18n.getString(user, "TaskTitle.inc.BUDGET"), 10));
            sb.append(thLight(I18n.getString(user, "Messages.inc.HOURS"), 10));

            sb.append("</tr>\n");

            sb.append("<tr>\n");
            // Values follow the same order as the titles; a missing handler, resolution or
            // priority gives an empty cell so the columns stay aligned.
            sb.append(tdLight(Null.stripNull(item.getMstatus().getName())));
            if (item.getHandler() != null)
                sb.append(tdLight(escapeHtml(Null.stripNull(item.getHandler().getName()))));
            else
                sb.append(tdLight(""));
            if (item.getResolution() != null)
                sb.append(tdLight(Null.stripNull(item.getResolution().getName())));
            else
                sb.append(tdLight(""));
            if (item.getPriority() != null)
                sb.append(tdLight(Null.stripNull(item.getPriority().getName())));
            else
                sb.append(tdLight(""));
            // The deadline uses the viewing user's date formatter, not the df argument.
            sb.append(tdLight((Null.stripNull(user.getDateFormatter().parse(item.getMessage().getDeadline())))));
            // The budget is shown as hours and minutes from HourFormatter, with the localised HH
            // and MM labels.
            if (item.getMessage().getBudget() != null)
                sb.append(tdLight(new StringBuffer().append(new HourFormatter(item.getMessage().getBudget().floatValue()).getHours())
                        .append(' ').append(I18n.getString(user, "TaskInfo.inc.HH")).append(' ').append(new HourFormatter(item.getMessage()
                                .getBudget().floatValue()).getMinutes()).append(' ').append(I18n.getString(user, "TaskInfo.inc.MM"))
                        .toString()));
            else
                sb.append(tdLight(""));
            // Hours spent appear only when set and not equal to 0.0; zero or null gives an empty
            // cell.
            if ((item.getMessage().getHrs() != null) && !item.getMessage().getHrs().equals(new Double(0))) {
                sb.append(tdLight(new StringBuffer("<nobr>").append(Null.stripNull(HourFormatter.format(item.getMessage().getHrs(), I18n
                        .getString(user, "Messages.inc.FORMAT")))).append("</nobr>").toString()));
            } else
                sb.append(tdLight(""));
            sb.append("</tr>\n");
            sb.append("<tr>\n");
            sb.append(
                    new StringBuffer("<td colspan=7  bgcolor=\"").append(LTABLE_BG_COLOR).append(
                            "\"  style=\"font-size: 10pt;font-family:Tahoma, Arial;color: #00129D;\">\n").toString());

            String msg = item.getDescription();
            // pre keeps the message's line breaks and spacing, and escaping makes any markup in
            // the text show as plain text.
            sb.append(new StringBuffer("<div><pre>").append(escapeHtml(Null.stripNull(msg))).append("</pre></div>\n").toString());
            sb.append("</td>\n");
            // Closes the text row, the nested table, the right cell and the outer message row.
            sb.append("</tr></table></td></tr>");
            return sb.toString();

        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Email gets no reply form.
     */
    public String addMsgForm(String core, Collection disabledStatus, String taskid, String msgid) throws GranException {
        return "";
    }

    String taskHeaderNavigator() throws GranException {
        return "";
    }

    /**
     * Passes the user, url and filter to the base view unchanged.
     */
    public TaskListViewEmail(User user, String url, FValue fValue) throws GranException {
        super(user, url, fValue);

    }
}
