/*
 * Builds the inputs for a distribution report: the parameter map, the data source and the compiled
 * main template. getReportParameters reads the user's timezone, locale and localized labels,
 * copies the four axis settings from initParameters, composes a description title and a bottom
 * title, and loads two compiled subreports from the servlet context. getDatasource supplies a
 * single empty row, so what the report shows comes through the parameters. The four-argument
 * constructor must be used before getReportParameters, since the no-argument one leaves every
 * field null.
 */
package gran.app.report.distribrep;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.util.JRLoader;

import gran.app.Config;
import gran.app.I18n;
import gran.app.report.GeneralReport;
import gran.app.report.HibernateQueryResultDataSource;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Filter;
import gran.model.Report;
import gran.model.Rtype;
import gran.model.Task;
import gran.model.User;
import gran.tools.BaseWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.sf.hibernate.Session;

/**
 * Distribution report
 */
public class DistributionReport implements GeneralReport {
    private Report report;
    private String taskId;
    private String userId;
    /**
     * Expected keys are "xfield", "yfield", "value" and "function". They are read in
     * getReportParameters.
     */
    private Map initParameters;

    public DistributionReport() {
    }

    public DistributionReport(Report report, String taskId, String userId, Map initParameters) {
        this.report = report;
        this.taskId = taskId;
        this.userId = userId;
        this.initParameters = initParameters;
    }

    public Map getReportParameters(ServletContext sc) throws GranException {
        // The timezone, locale and every I18n label below come from this cached user.
        User user = UserCacheManager.getInstance().find(userId).getUser();
        Map param = new HashMap();
        param.put("report_id", report.getId());
        param.put("tz", user.getTimezone());
        param.put("lc", user.getLocale());
        param.put("topTitle", BaseWrapper.decodeString(report.getName()));
        param.put("user_id", userId);
        param.put("task_id", taskId);
        
        // These settings are passed to the template as they are. They are also used as keys into
        // the DRLists tables to build descTitle.
        param.put("xfield", initParameters.get("xfield"));
        param.put("yfield", initParameters.get("yfield"));
        param.put("value", initParameters.get("value"));
        param.put("function", initParameters.get("function"));

        param.put("HoursFormat", I18n.getString(user, "ListReport.java.FORMAT"));
        
        param.put("descTitle", 
                new StringBuffer().append(I18n.getString(user, "ViewReport.inc.XFIELD"))
                        .append(": ").append(DRLists.getInstance().getFields().get(initParameters.get("xfield")))
                        .append("; ").append(I18n.getString(user, "ViewReport.inc.YFIELD"))
                        .append(": ").append(DRLists.getInstance().getFields().get(initParameters.get("yfield")))
                        .append("; ").append(I18n.getString(user, "ViewReport.inc.VALUE"))
                        .append(": ").append(DRLists.getInstance().getValues().get(initParameters.get("value")))
                        .append("; ").append(I18n.getString(user, "ViewReport.inc.FUNCTION"))
                        .append(": ").append(DRLists.getInstance().getFunctions().get(initParameters.get("function")))
                        .append('.').toString());
        
        
        try {
            // A Hibernate session is opened only to look up the names of the report's filter, task
            // and type. The finally block closes it even when a lookup fails.
            Session s = Config.getInstance().getSessionFactory().openSession();
            try {
                // report.getFilter(), getTask() and getRtype() must be non-null, or building the
                // title fails and is wrapped in a GranException.
                StringBuffer sb = new StringBuffer().append(I18n.getString(user, "ListReport.java.FILTER"))
                    .append(": ").append(((Filter) s.load(Filter.class, report.getFilter().getId())).getName());
                sb.append("; ").append(I18n.getString(user, "ListReport.java.TASK"))
                    .append(": ").append(((Task) s.load(Task.class, report.getTask().getId())).getName());
                sb.append("; ").append(I18n.getString(user, "ListReport.java.TYPE"))
                    .append(": ").append(((Rtype) s.load(Rtype.class, report.getRtype().getId())).getName());
                param.put("bottomTitle", BaseWrapper.decodeString(sb.toString()));
            } catch (Exception e) {
                throw new GranException(e);
            } finally {
                s.close();
            }
            
            //subreports --
            
            
            param.put("RowSubreport", JRLoader.loadObject(sc.getResourceAsStream("/html/reports/RowSubreport.jasper")));
            param.put("TitleSubreport", JRLoader.loadObject(sc.getResourceAsStream("/html/reports/TitleSubreport.jasper")));
        } catch (Exception e) {
            throw new GranException(e);
        }
        return param;
    }

    public JRDataSource getDatasource() throws GranException {
        List queryList = new ArrayList();
        try {
            // Adds one row with no columns and no field names, so the engine fills the template
            // for exactly one record.
            queryList.add(new ArrayList().toArray());
            return new HibernateQueryResultDataSource(queryList, new String[0]);
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    public InputStream getReportFile(javax.servlet.ServletContext sc) throws GranException {
        try {
            // A missing resource gives back null rather than throwing, so the caller receives
            // null.
            return sc.getResourceAsStream("/html/reports/DistributionReport.jasper");
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
