/*
 * Builds the money report from the same task selection, footer and hours format as the detailed
 * report, by calling DetailedReport's static helpers. getReportParameters gives the title, four
 * column captions, the hours pattern and the footer. getDatasource emits one four-entry row per
 * task, with the budgets kept as numbers so the design can total them. getReportFile opens the
 * compiled design.
 */
package gran.app.report.moneyrep;

import dori.jasper.engine.JRDataSource;

import gran.app.I18n;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.report.detailedrep.DetailedReport;
import gran.cache.TaskCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Report;
import gran.model.User;
import gran.tools.BaseWrapper;
import gran.tools.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Money report (type 4): the planned budget and the actual budget (spent hours) of
 * every task of the report's filter, with their totals.
 */
public class MoneyReport implements GeneralReport {
    private static Logger log = new Logger("MoneyReport");

    /**
     * Its name is the title, its id selects the tasks, and its filter, task and type make the
     * footer.
     */
    private Report report;
    private String taskId;
    private String userId;
    /**
     * Only "hformat" is read from it, through DetailedReport.hoursFormat.
     */
    private Map initParameters;

    public MoneyReport(Report report, String taskId, String userId, Map initParameters) {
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
        param.put("name_task_number", I18n.getString(user, "ReportGenerator.java.TASKNUMBER"));
        param.put("name_task_name", I18n.getString(user, "ReportGenerator.java.TASKNAME"));
        param.put("name_task_budget", I18n.getString(user, "ReportGenerator.java.BUDGET"));
        param.put("name_task_abudget", I18n.getString(user, "ReportGenerator.java.ABUDGET"));
        // Hours pattern for HourFormatter, used by the design for the rows and the totals
        param.put("HoursFormat", DetailedReport.hoursFormat(initParameters, user));
        // Opens a Hibernate session; a database failure arrives as GranException.
        param.put("bottomTitle", DetailedReport.bottomTitle(report, user));
        return param;
    }

    /**
     * Rows of task number, name, budget and actual budget; the budgets are Doubles
     * (hours), a missing budget counts as 0.
     */
    public JRDataSource getDatasource() throws GranException {
        log.debug("getDatasource called");
        List rows = new ArrayList();
        // The same selection as the detailed report, so both list the same tasks for a given
        // report, task and user.
        for (Iterator i = DetailedReport.taskList(report.getId(), taskId, userId).iterator(); i.hasNext();) {
            TaskCacheItem tci = (TaskCacheItem)i.next();
            Double budget = tci.getTask().getBudget();
            // Only the planned budget is replaced by 0 when null; the actual budget is passed
            // through as given.
            rows.add(new Object[] {
                tci.getTask().getNumber(),
                BaseWrapper.decodeString(tci.getTask().getName()),
                budget != null ? budget : new Double(0),
                tci.getActualBudget()
            });
        }
        // The names pair with the row entries by position and match the caption keys:
        // "task_budget" is the column titled by "name_task_budget".
        return new HibernateQueryResultDataSource(rows,
            new String[] {"task_number", "task_name", "task_budget", "task_abudget"});
    }

    public InputStream getReportFile(ServletContext sc) throws GranException {
        // Null when the compiled design is missing from the web application.
        return sc.getResourceAsStream("/html/reports/MoneyReport.jasper");
    }
}
