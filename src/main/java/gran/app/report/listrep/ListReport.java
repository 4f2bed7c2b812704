/*
 * Supplies JasperReports with what it needs to render a task list report: a parameter map of
 * column captions and localized labels, a row data source built from the tasks a saved filter
 * selects, and the compiled layout file. Both getReportParameters and getDatasource take their
 * columns from getListFieldsMap over the same filter value, so caption nameN and data field fN
 * describe the same column. The report, task and user given to the constructor are shared by all
 * three methods. Each row also carries its task id, which MessagesScriptlet reads to fill the
 * per-task messages subreport.
 */
package gran.app.report.listrep;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.util.JRLoader;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.filter.FValue;
import gran.app.filter.TaskList;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.app.report.ReportGenerator;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import net.sf.hibernate.Session;

/**
 * Implementation of GeneralReport interface
 * returns various parameters for task list report
 */
public class ListReport implements GeneralReport {

    private static Logger log = new Logger("ReportGenerator");
    /**
     * Fixed number of data columns, f1..f21, in every row and of caption parameters,
     * name1..name21. The column names in getDatasource and the padding and truncating loops in
     * both methods all depend on this value.
     */
    private static int FIELD_QTY = 21;
    /**
     * Saved report whose id selects the filter value, and whose filter, task and type references
     * give the footer text.
     */
    private Report report;
    /**
     * Task id passed to TaskList as the scope of the listing and as the first argument of
     * getTaskChain when task names are shown as chains.
     */
    private String taskId;
    /**
     * Looked up in UserCacheManager for timezone, locale and translations, and passed on to
     * TaskList and as the user_id parameter.
     */
    private String userId;
    private Map initParameters;

    /**
     * Leaves every field null, while getReportParameters and getDatasource dereference report and
     * userId, so those methods need the four-argument constructor.
     */
    public ListReport() {
    }

    public ListReport(Report report, String taskId, String userId, Map initParameters) {
        this.report = report;
        this.taskId = taskId;
        this.userId = userId;
        this.initParameters = initParameters;
    }


    /**
     * creates map of report parameters for Jasper engine
     *
     * @param context
     * @return Map
     * @throws GranException
     */
    public Map getReportParameters(ServletContext context) throws GranException {
        log.debug("getReportParameters called");
        // Caption map (translateKeys false): keys "name1".."name21" map to localized column
        // titles, with null for unused slots. The other parameters below are added into this same
        // map.
        Map reportParameters = this.getListFieldsMap(
            ReportGenerator.getInstance().getFValue(report.getId()),
            UserCacheManager.getInstance().find(userId).getUser(), false);
        User user = UserCacheManager.getInstance().find(userId).getUser();
        //add regular parameters
        reportParameters.put("topTitle", BaseWrapper.decodeString(report.getName()));
        reportParameters.put("report_id", report.getId());
        reportParameters.put("user_id", userId);
        // tz and lc are read back by MessagesScriptlet to build its DateFormatter, and it uses
        // report_id and user_id to load the filter and the message list.
        reportParameters.put("tz", user.getTimezone());
        reportParameters.put("lc", user.getLocale());

        reportParameters.put("msgInfo", I18n.getString(user, "Messages.inc.INFO"));
        reportParameters.put("msgDescription", I18n.getString(user, "Messages.inc.DESCRIPTION"));
        reportParameters.put("msgTypeTitle", I18n.getString(user, "Messages.inc.MESSAGE_TYPE"));
        reportParameters.put("msgHandlerTitle", I18n.getString(user, "Messages.inc.HANDLER"));
        reportParameters.put("msgResolutionTitle", I18n.getString(user, "Messages.inc.RESOLUTION"));
        reportParameters.put("msgHoursTitle", I18n.getString(user, "Messages.inc.HOURS"));

        reportParameters.put("msgPriorityTitle", I18n.getString(user, "TaskTitle.inc.PRIORITY"));
        reportParameters.put("msgDeadlineTitle", I18n.getString(user, "TaskTitle.inc.DEADLINE"));
        reportParameters.put("msgBudgetTitle", I18n.getString(user, "TaskTitle.inc.BUDGET"));
        // The hours format string goes to the subreport as msgHoursFormat, and getDatasource uses
        // the same translation key to format budget columns.
        reportParameters.put("msgHoursFormat", I18n.getString(user, "ListReport.java.FORMAT"));
        reportParameters.put("task_description", I18n.getString(user, "ListReport.java.TASK_DESC"));

        try {
            // A short-lived Hibernate session is opened only to load the filter, task and report
            // type by the ids the report references. The finally block closes it even when a load
            // fails.
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                // Footer text in the form "<Filter>: name; <Task>: name; <Type>: name" with
                // localized labels, and the whole string passed through decodeString.
                reportParameters.put("bottomTitle",
                    BaseWrapper.decodeString(I18n.getString(user, "ListReport.java.FILTER") + ": " +
                    ((Filter)sess.load(Filter.class, report.getFilter().getId())).getName() + "; " +
                    I18n.getString(user, "ListReport.java.TASK") + ": " +
                    ((Task)sess.load(Task.class, report.getTask().getId())).getName() + "; " +
                    I18n.getString(user, "ListReport.java.TYPE") + ": " +
                    ((Rtype)sess.load(Rtype.class, report.getRtype().getId())).getName()));
            } catch (Exception e) {
                throw new GranException(e);
            } finally {
                sess.close();
            }
            // The compiled subreport is read from the web application resources and handed to the
            // main report as a parameter object. The session is already closed here because this
            // step does not use it.
            reportParameters.put("MessagesSubreport",
                JRLoader.loadObject(context.getResourceAsStream("/html/reports/MessagesSubreport.jasper")));
            return reportParameters;
        } catch (Exception e) {
            // Any failure, including a GranException from the inner block, is wrapped again in a
            // GranException.
            throw new GranException(e);
        }
    }


    /**
     * creates data source for report report fields
     *
     * @return JRDataSource
     * @throws GranException
     */
    public JRDataSource getDatasource() throws GranException {
        log.debug("getDatasource called");
        try {
            List values = new ArrayList();
            List arguments = null;

            // The same filter value drives both the task selection and the column layout, so each
            // row lines up with the captions built by getReportParameters.
            FValue fvalue = ReportGenerator.getInstance().getFValue(report.getId());
            User user = UserCacheManager.getInstance().find(userId).getUser();
            DateFormatter df = new DateFormatter(user.getTimezone(), user.getLocale());
            //create task list from filter
            TaskList taskl = new TaskList(taskId, userId);
            // Iteration order of this collection of TaskCacheItem objects is the row order of the
            // report.
            Collection taskList = taskl.getTaskList(fvalue, true);

            //get report fields
            Map reportFields = this.getListFieldsMap(fvalue, user, true);
            // Keys are Integer column numbers, 1..21 or more if over 21 columns are enabled.
            // Sorting them numerically puts the values in caption order, for example 2 before 10,
            // which a HashMap key set does not guarantee.
            List sortedKeys = new ArrayList(reportFields.keySet());
            Collections.sort(sortedKeys);

            //create list of report collection value
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                for (Iterator i = taskList.iterator(); i.hasNext(); ) {
                    TaskCacheItem tci = (TaskCacheItem)i.next();
                    log.debug(new StringBuffer("task:").append(tci.getTask().getId()).toString());
                    // One row per task. The arguments list holds the column values in sorted key
                    // order.
                    arguments = new ArrayList();
                    for (Iterator j = sortedKeys.iterator(); j.hasNext(); ) {
                        Object curKey = j.next();
                        String fieldName = (String)reportFields.get(curKey);
                        // Slots with a null field name get a null value, so positions stay aligned
                        // with f1..f21. Dates go through df in the user's timezone and locale.
                        // Budget columns show only values above 0.0001, so a zero budget prints
                        // empty. A missing related object, such as a null status or handler,
                        // prints as an empty string.
                        if (fieldName != null) {
                            // UDF columns carry the field name "udf_" followed by the UDF id. The
                            // id is looked up in the task's UDF values, and a task with no value
                            // for that UDF gets an empty string.
                            if (fieldName.startsWith("udf_")) {
                                String idudf = fieldName.substring("udf_".length());
                                UDFValue udfv = (UDFValue)tci.getUDFValues().get(idudf);
                                if (udfv == null)
                                    arguments.add("");
                                else
                                    arguments.add(udfv.getString(new DateFormatter(user.getTimezone(), user.getLocale()), tci));
                            } else
                                if (fieldName.equals("task_submitdate"))
                                    arguments.add(tci.getTask().getSubmitdate() != null ? df.parse(tci.getTask().getSubmitdate()) : "");
                                else
                                    if (fieldName.equals("task_closedate"))
                                        arguments.add(tci.getTask().getClosedate() != null ? df.parse(tci.getTask().getClosedate()) : "");
                                    else
                                    if (fieldName.equals("task_deadline"))
                                        arguments.add(tci.getTask().getDeadline() != null ? df.parse(tci.getTask().getDeadline()) : "");
                                    else
                                        if (fieldName.equals("task_updatedate"))
                                            arguments.add(tci.getLastUpdateDate() != null ? df.parse(tci.getLastUpdateDate()) : "");
                                        else
                                            if (fieldName.equals("task_budget"))
                                                arguments.add(tci.getTask().getBudget() != null && tci.getTask().getBudget().doubleValue() > 0.0001 ? HourFormatter.format(tci.getTask().getBudget(), I18n.getString(user, "ListReport.java.FORMAT")) : "");
                                            else
                                                if (fieldName.equals("task_abudget"))
                                                    arguments.add(tci.getActualBudget() != null && tci.getActualBudget().doubleValue() > 0.0001 ? HourFormatter.format(tci.getActualBudget(), I18n.getString(user, "ListReport.java.FORMAT")) : "");
                                                else
                                                    if (fieldName.equals("task_name")) {
                                                        // If Task names has to show in Subtask Chain View
                                                        StringBuffer chainName = new StringBuffer("");
                                                        // In subtask mode each task name is prefixed by its
                                                        // chain. getTaskChain(taskId, task id) returns cache
                                                        // items, and their names, except the task's own, are
                                                        // each followed by "=>" in the order returned,
                                                        // giving for example "Project=>Phase=>Build".
                                                        // Without the SUBTASK value the prefix stays empty.
                                                        if (fvalue != null && fvalue.get(FValue.SUBTASK) != null) {
                                                            //find Parent Tasks of current task
                                                            ArrayList res = (ArrayList)AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(taskId, tci.getTask().getId());
                                                            //form parent tasks chain
                                                            for (Iterator itn = res.iterator(); itn.hasNext(); ) {
                                                                TaskCacheItem curNs = (TaskCacheItem)itn.next();
                                                                // Skipping the task's own id keeps its name from
                                                                // appearing twice, since it is appended once at the
                                                                // end.
                                                                if (!tci.getTask().getId().equals(curNs.getTask().getId()))
                                                                    chainName.append(curNs.getTask().getName()).append("=>");
                                                            }
                                                        }

                                                        arguments.add(BaseWrapper.decodeString(new StringBuffer().append(chainName.toString()).append(tci.getTask().getName()).toString()));
                                                    } else
                                                        if (fieldName.equals("task_shortname"))
                                                            arguments.add(tci.getTask().getShortname() != null ? BaseWrapper.decodeString(tci.getTask().getShortname()) : "");
                                                        else
                                                            if (fieldName.equals("task_id"))
                                                                arguments.add(tci.getTask().getId());
                                                            else
                                                                if (fieldName.equals("task_number"))
                                                                    arguments.add(tci.getTask().getNumber() != null ? tci.getTask().getNumber() : "");
                                                                else
                                                                    if (fieldName.equals("category_name"))
                                                                        arguments.add(tci.getCategory() != null ? tci.getCategory().getName() : "");
                                                                    else
                                                                        if (fieldName.equals("status_name"))
                                                                            arguments.add(tci.getStatus() != null ? tci.getStatus().getName() : "");
                                                                        else
                                                                            if (fieldName.equals("resolution_name"))
                                                                                arguments.add(tci.getResolution() != null ? tci.getResolution().getName() : "");
                                                                            else
                                                                                if (fieldName.equals("category_name"))
                                                                                    arguments.add(tci.getCategory() != null ? tci.getCategory().getName() : "");
                                                                                else
                                                                                    if (fieldName.equals("task_submittername"))
                                                                                        arguments.add(tci.getSubmitter() != null ? tci.getSubmitter().getName() : "");
                                                                                    else
                                                                                    if (fieldName.equals("task_handlername"))
                                                                                        arguments.add(tci.getHandler() != null ? tci.getHandler().getName() : "");
                                                                                    else
                                                                                    if (fieldName.equals("task_messagecount"))
                                                                                        arguments.add(tci.getMessageCount() != null ? tci.getMessageCount().toString() : "");
                                                                                    else
                                                                                    if (fieldName.equals("priority_name"))
                                                                                        arguments.add(tci.getPriority() != null ? tci.getPriority().getName() : "");
                                                                                    else
                                                                                    if (fieldName.equals("task_childcount"))
                                                                                        arguments.add(tci.getTotalChildrenCount() != null ? tci.getTotalChildrenCount().toString() : "");
                                                                                    else
                                                                                    if (fieldName.equals("task_submitterstatusname"))
                                                                                        arguments.add(tci.getSubmitter() != null ? tci.getSubmitter().getPrstatus().getName() : "");
                                                                                    else
                                                                                    if (fieldName.equals("task_handlerstatusname"))
                                                                                        arguments.add(tci.getHandler() != null ? tci.getHandler().getPrstatus().getName() : "");
                        } else
                            arguments.add(null);
                    }
                    // Each row is forced to exactly FIELD_QTY field values. With 3 enabled
                    // columns, 18 nulls are appended. With more than 21, the extras are cut from
                    // the end, so task_name, which is always the last column, is the first value
                    // dropped.
                    while (arguments.size() < FIELD_QTY)
                        arguments.add(null);
                    // remove(FIELD_QTY) uses the int overload and removes by index, so each pass
                    // deletes the 22nd element until 21 remain.
                    while (arguments.size() > FIELD_QTY)
                        arguments.remove(FIELD_QTY);
                    // Two more values follow the 21 fields: the task id, which MessagesScriptlet
                    // reads as field "task_id", and the description. The description is set only
                    // when the filter's USE list holds DESCRIPTION and is null otherwise.
                    arguments.add(tci.getTask().getId());
                    if (fvalue.hasListValue(FValue.USE, FValue.DESCRIPTION))
                        arguments.add(tci.getDescription() != null ? BaseWrapper.decodeString(tci.getDescription()) : "");
                    else
                        arguments.add(null);
                    values.add(arguments.toArray());
                }
            } catch (Exception e) {
                throw new GranException(e);
            } finally {
                sess.close();
            }

            // Names must match positions in each row array: f1..f21, then task_id and
            // task_description, 23 in total.
            String[] columnNames = new String[]{"f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11", "f12", "f13", "f14",
            "f15", "f16", "f17", "f18", "f19", "f20", "f21", "task_id", "task_description"};
            return new HibernateQueryResultDataSource(values, columnNames);
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * returns report .jasper file
     *
     * @param context
     * @return InputStream
     * @throws GranException
     */
    public InputStream getReportFile(ServletContext context) throws GranException {
        log.debug("getReportFile called");
        try {
            // Returns the compiled layout as a stream. By the servlet API, getResourceAsStream
            // returns null rather than throwing when the resource is absent.
            return context.getResourceAsStream("/html/reports/ListReport.jasper");
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Builds the report columns, padded with nulls up to FIELD_QTY.
     *
     * @param fvalue        filter value that selects the columns
     * @param user          user for localized captions
     * @param translateKeys true to get the column index to field name map, false for the column captions
     * @return map of columns
     * @throws GranException on any failure
     */
    private final Map getListFieldsMap(FValue fvalue, User user, boolean translateKeys) throws GranException {
        log.debug("getListFieldsMap called");
        try {
            // result maps "nameN" to a caption and keys maps Integer N to the internal field name
            // that getDatasource switches on. Both maps are filled together and only one is
            // returned.
            Map result = new HashMap();
            Map keys = new HashMap();
            // cnt is the next free column number. Each enabled column takes it and increments it,
            // so column order follows the order of the checks below, not the filter's order. For
            // example, with only STATUS and DEADLINE enabled, status_name gets 1 and task_deadline
            // gets 2.
            int cnt = 1;

            if (fvalue.hasListValue(FValue.USE, FValue.TASKNUMBER)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.TASKNUMBER"));
                keys.put(new Integer(cnt), "task_number");
                cnt++;
            }
            //category
            if (fvalue.hasListValue(FValue.USE, FValue.CATEGORY)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.CATEGORY"));
                keys.put(new Integer(cnt), "category_name");
                cnt++;
            }
            //status
            if (fvalue.hasListValue(FValue.USE, FValue.STATUS)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.STATUS"));
                keys.put(new Integer(cnt), "status_name");
                cnt++;
            }//resolution
            if (fvalue.hasListValue(FValue.USE, FValue.RESOLUTION)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.RESOLUTION"));
                keys.put(new Integer(cnt), "resolution_name");
                cnt++;
            }//submitter
            if (fvalue.hasListValue(FValue.USE, FValue.SUBMITTER)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.SUBMITTER"));
                keys.put(new Integer(cnt), "task_submittername");
                cnt++;
            }//submitterstatus
            if (fvalue.hasListValue(FValue.USE, FValue.SUBMITTERSTATUS)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.SUBMITTERSTATUS"));
                keys.put(new Integer(cnt), "task_submitterstatusname");
                cnt++;
            }//handler
            if (fvalue.hasListValue(FValue.USE, FValue.HANDLER)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.HANDLER"));
                keys.put(new Integer(cnt), "task_handlername");
                cnt++;
            }//handlerstatus
            if (fvalue.hasListValue(FValue.USE, FValue.HANDLERSTATUS)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.HANDLERSTATUS"));
                keys.put(new Integer(cnt), "task_handlerstatusname");
                cnt++;
            }

            if (fvalue.hasListValue(FValue.USE, FValue.DEADLINE)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.DEADLINE"));
                keys.put(new Integer(cnt), "task_deadline");
                cnt++;
            }
            if (fvalue.hasListValue(FValue.USE, FValue.SUBMITDATE)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.SUBMIT_DATE"));
                keys.put(new Integer(cnt), "task_submitdate");
                cnt++;
            }
            if (fvalue.hasListValue(FValue.USE, FValue.UPDATEDATE)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.UPDATE_DATE"));
                keys.put(new Integer(cnt), "task_updatedate");
                cnt++;
            }
            if (fvalue.hasListValue(FValue.USE, FValue.CLOSEDATE)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.CLOSE_DATE"));
                keys.put(new Integer(cnt), "task_closedate");
                cnt++;
            }
            if (fvalue.hasListValue(FValue.USE, FValue.BUDGET)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.BUDGET"));
                keys.put(new Integer(cnt), "task_budget");
                cnt++;
            }
            if (fvalue.hasListValue(FValue.USE, FValue.ABUDGET)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.ABUDGET"));
                keys.put(new Integer(cnt), "task_abudget");
                cnt++;
            }

            if (fvalue.hasListValue(FValue.USE, FValue.CHILDCOUNT)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.CHILDCOUNT"));
                keys.put(new Integer(cnt), "task_childcount");
                cnt++;
            }
            if (fvalue.hasListValue(FValue.USE, FValue.MESSAGECOUNT)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.MESSAGECOUNT"));
                keys.put(new Integer(cnt), "task_messagecount");
                cnt++;
            }
            if (fvalue.hasListValue(FValue.USE, FValue.PRIORITY)) {
                result.put(new StringBuffer().append("name").append(cnt).toString(),
                    I18n.getString(user, "ReportGenerator.java.PRIORITY"));
                keys.put(new Integer(cnt), "priority_name");
                cnt++;
            }
            // UDF columns come from the filter UDF values of the task that owns the report's
            // filter, found through the task cache. The report is reloaded in a session to reach
            // that task.
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                HashMap udfvalues = TaskCacheManager.getInstance().find((
                    (Report)sess.load(Report.class, report.getId())).
                    getFilter().getTask().getId()).getFilterUDFValues();
                // A TreeSet without a comparator orders the UDF values by their natural ordering
                // and drops any that compare equal, which gives UDF columns a fixed order.
                TreeSet su = new TreeSet(udfvalues.values());
                for (Iterator i = su.iterator(); i.hasNext(); ) {
                    UDFValue udfv = (UDFValue)i.next();
                    // A UDF is shown only if the USE list holds FValue.UDF followed by that UDF's
                    // id.
                    if (fvalue.hasListValue(FValue.USE, new StringBuffer().append(FValue.UDF).append(udfv.getUdf().getId()).toString())) {
                        result.put(new StringBuffer().append("name").append(cnt).toString(), udfv.getUdf().getCaption());
                        keys.put(new Integer(cnt), new StringBuffer().append("udf_").append(udfv.getUdf().getId()).toString());
                        cnt++;
                    }//end if udf
                }//end for udfs
            } catch (Exception e) {
                throw new GranException(e);
            } finally {
                sess.close();
            }

            // The task name is added unconditionally as the last used column, so even an empty
            // selection yields one column.
            result.put(new StringBuffer().append("name").append(cnt).toString(), I18n.getString(user, "ReportGenerator.java.TASKNAME"));
            keys.put(new Integer(cnt), "task_name");
            cnt++;
            //filling null field
            while (cnt <= FIELD_QTY) {
                result.put(new StringBuffer().append("name").append(cnt).toString(), null);
                keys.put(new Integer(cnt), null);
                cnt++;
            }
            // getDatasource passes true to get the field-name map, and getReportParameters passes
            // false to get the captions.
            if (translateKeys)
                return keys;
            return result;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
