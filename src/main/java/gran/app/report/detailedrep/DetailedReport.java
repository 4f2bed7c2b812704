/*
 * Builds the detailed report for a compiled JasperReports design. getReportParameters supplies the
 * title, a localized caption for each card field and a footer. getDatasource turns each task from
 * taskList into one Object array whose entries follow the order of FIELDS, and getReportFile opens
 * the design from the web application. Both builders read the viewer's User from the user cache
 * for locale, timezone and captions. taskList, hoursFormat and bottomTitle are static, so the
 * money and distribution reports reuse the same task selection, hours format and footer.
 */
package gran.app.report.detailedrep;

import dori.jasper.engine.JRDataSource;

import gran.app.Config;
import gran.app.I18n;
import gran.app.filter.TaskList;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.report.ReportGenerator;
import gran.cache.TaskCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Filter;
import gran.model.Report;
import gran.model.Rtype;
import gran.model.Task;
import gran.model.User;
import gran.tools.BaseWrapper;
import gran.tools.Logger;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.sf.hibernate.Session;

/**
 * Detailed report (type 2): one card per task of the report's filter, with every
 * task attribute and the description.
 */
public class DetailedReport implements GeneralReport {
    private static Logger log = new Logger("DetailedReport");

    /**
     * Field names of the design, in the order of the card lines.
     * The caption of a field is the parameter "name_" + field.
     */
    private static final String[] FIELDS = {"task_number", "task_name", "category_name", "status_name",
        "resolution_name", "priority_name", "task_submittername", "task_handlername", "task_submitdate",
        "task_updatedate", "task_closedate", "task_deadline", "task_budget", "task_abudget", "task_description"};

    /** I18n keys of the captions, one per field */
    private static final String[] CAPTIONS = {"ReportGenerator.java.TASKNUMBER", "ReportGenerator.java.TASKNAME",
        "ReportGenerator.java.CATEGORY", "ReportGenerator.java.STATUS", "ReportGenerator.java.RESOLUTION",
        "ReportGenerator.java.PRIORITY", "ReportGenerator.java.SUBMITTER", "ReportGenerator.java.HANDLER",
        "ReportGenerator.java.SUBMIT_DATE", "ReportGenerator.java.UPDATE_DATE", "ReportGenerator.java.CLOSE_DATE",
        "ReportGenerator.java.DEADLINE", "ReportGenerator.java.BUDGET", "ReportGenerator.java.ABUDGET",
        "ListReport.java.TASK_DESC"};

    /**
     * Its name heads the page, its id selects the filter value in taskList, and its filter, task
     * and type name the footer.
     */
    private Report report;
    /**
     * The task the filtered list starts from, handed on to TaskList.
     */
    private String taskId;
    /**
     * The viewer's id: both builders look it up in the user cache, and it is passed to TaskList as
     * well.
     */
    private String userId;
    /**
     * Request parameters; only "hformat" is read, through hoursFormat.
     */
    private Map initParameters;

    /**
     * Only stores its arguments; no lookup or query runs until a builder method is called.
     */
    public DetailedReport(Report report, String taskId, String userId, Map initParameters) {
        this.report = report;
        this.taskId = taskId;
        this.userId = userId;
        this.initParameters = initParameters;
    }

    public Map getReportParameters(ServletContext sc) throws GranException {
        log.debug("getReportParameters called");
        User user = UserCacheManager.getInstance().find(userId).getUser();
        Map param = new HashMap();
        param.put("topTitle", BaseWrapper.decodeString(report.getName()));
        // FIELDS and CAPTIONS are paired by index, so both must keep the same length (15) and
        // order. For i = 0, the key "name_task_number" gets the localized TASKNUMBER caption.
        for (int i = 0; i < FIELDS.length; i++) {
            param.put("name_" + FIELDS[i], I18n.getString(user, CAPTIONS[i]));
        }
        // Opens its own Hibernate session, so a database failure surfaces here as a GranException.
        param.put("bottomTitle", bottomTitle(report, user));
        return param;
    }

    public JRDataSource getDatasource() throws GranException {
        log.debug("getDatasource called");
        User user = UserCacheManager.getInstance().find(userId).getUser();
        // Dates are rendered in the viewer's timezone and locale.
        DateFormatter df = new DateFormatter(user.getTimezone(), user.getLocale());
        // Computed once, outside the loop, and applied to both budget columns.
        String format = hoursFormat(initParameters, user);
        List rows = new ArrayList();
        for (Iterator i = taskList(report.getId(), taskId, userId).iterator(); i.hasNext();) {
            TaskCacheItem tci = (TaskCacheItem)i.next();
            Task task = tci.getTask();
            // Entry order must match FIELDS position by position. An unset category, status,
            // resolution, priority, submitter or handler becomes an empty string rather than null.
            rows.add(new Object[] {
                task.getNumber(),
                BaseWrapper.decodeString(task.getName()),
                tci.getCategory() != null ? tci.getCategory().getName() : "",
                tci.getStatus() != null ? tci.getStatus().getName() : "",
                tci.getResolution() != null ? tci.getResolution().getName() : "",
                tci.getPriority() != null ? tci.getPriority().getName() : "",
                tci.getSubmitter() != null ? tci.getSubmitter().getName() : "",
                tci.getHandler() != null ? tci.getHandler().getName() : "",
                date(df, task.getSubmitdate()),
                date(df, tci.getLastUpdateDate()),
                date(df, task.getClosedate()),
                date(df, task.getDeadline()),
                hours(task.getBudget(), format),
                hours(tci.getActualBudget(), format),
                BaseWrapper.decodeString(tci.getDescription())
            });
        }
        // The rows are built in an in-memory list, so the whole task list is held at once before
        // the design reads it.
        return new HibernateQueryResultDataSource(rows, FIELDS);
    }

    public InputStream getReportFile(ServletContext sc) throws GranException {
        // ServletContext returns null when the compiled design is not present under that path.
        return sc.getResourceAsStream("/html/reports/DetailedReport.jasper");
    }

    /**
     * The tasks of the report's filter, from taskId downwards, as userId sees them
     */
    public static Collection taskList(String reportId, String taskId, String userId) throws GranException {
        // Looks up the filter value stored for the report id through ReportGenerator and lets
        // TaskList apply it to the tasks from taskId.
        return new TaskList(taskId, userId).getTaskList(
            ReportGenerator.getInstance().getFValue(reportId), true);
    }

    /**
     * The hours format: the report's "hformat" parameter when given, else the user's default
     */
    public static String hoursFormat(Map initParameters, User user) throws GranException {
        String format = (String)initParameters.get("hformat");
        // A null and an empty "hformat" both fall back: with hformat = "" the user's localized
        // ListReport.java.FORMAT pattern is returned.
        return format != null && format.length() > 0 ? format : I18n.getString(user, "ListReport.java.FORMAT");
    }

    /**
     * The footer: the report's filter, task and type
     */
    public static String bottomTitle(Report report, User user) throws GranException {
        try {
            // Each call opens and closes its own session, independent of any other session.
            Session s = Config.getInstance().getSessionFactory().openSession();
            try {
                // The three names are loaded by id and joined as "Filter: a; Task: b; Type: c"
                // with localized labels. The whole string, labels included, is then decoded once.
                return BaseWrapper.decodeString(I18n.getString(user, "ListReport.java.FILTER") + ": "
                    + ((Filter)s.load(Filter.class, report.getFilter().getId())).getName() + "; "
                    + I18n.getString(user, "ListReport.java.TASK") + ": "
                    + ((Task)s.load(Task.class, report.getTask().getId())).getName() + "; "
                    + I18n.getString(user, "ListReport.java.TYPE") + ": "
                    + ((Rtype)s.load(Rtype.class, report.getRtype().getId())).getName());
            } finally {
                // Closed in finally, so the session is released even when a load fails.
                s.close();
            }
        } catch (Exception e) {
            // Every failure is rethrown wrapped as GranException, including a null filter, task or
            // type on the report.
            throw new GranException(e);
        }
    }

    private static String date(DateFormatter df, Timestamp t) {
        // A null timestamp prints as an empty string instead of reaching the formatter.
        return t != null ? df.parse(t) : "";
    }

    private static String hours(Double h, String format) {
        // Null, zero, negative and tiny values up to 0.0001 print blank, so an unset or zero
        // budget leaves the cell empty. A value of 2.5 goes to HourFormatter with the chosen
        // pattern.
        return h != null && h.doubleValue() > 0.0001 ? HourFormatter.format(h, format) : "";
    }
}
