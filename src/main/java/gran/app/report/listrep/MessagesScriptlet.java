/*
 * Fills the messages subreport for each row of the list report. Before each detail row is
 * evaluated, it refills the MsgsCollection variable with one MsgBean per message of the row's
 * task, but only when the report's filter turns on message view. It reads report_id, user_id, tz,
 * lc and msgHoursFormat from the parameters ListReport puts into its map, and task_id from the
 * current row.
 */
package gran.app.report.listrep;

import dori.jasper.engine.JRDefaultScriptlet;
import dori.jasper.engine.JRScriptletException;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.filter.MessageList;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Report;
import gran.tools.BaseWrapper;
import gran.tools.Logger;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.util.Collection;
import java.util.Iterator;

import net.sf.hibernate.Session;

public class MessagesScriptlet extends JRDefaultScriptlet {
    
    private static Logger log = new Logger("MessagesScriptlet");
    
    public MessagesScriptlet() {
       super();
    }

    /**
     * JasperReports calls this hook before each detail band evaluation, so everything here runs
     * once per task row.
     */
    public void beforeDetailEval() throws JRScriptletException {
        log.debug("MessagesScriptlet started");
                
        Collection coll = (Collection)this.getVariableValue("MsgsCollection");
        // removeAll(coll) empties the collection in place and keeps the object the variable refers
        // to. Without it, messages from earlier rows would stay in the list. When message view is
        // off, the collection stays empty.
        coll.removeAll(coll);
        
        String report_id = (String)this.getParameterValue("report_id");
        log.debug(new StringBuffer("report_id=").append(report_id).toString());
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                // The filter is reached through the saved report on every row, and its FValue is
                // fetched from the filter adapter.
                String filter_id = ((Report)sess.load(Report.class, report_id)).getFilter().getId();
                log.debug(new StringBuffer("filter_id=").append(filter_id).toString());
                FValue fvalue = AdapterManager.getInstance().getFilterAdapterManager().getFValue(filter_id);
                log.debug(new StringBuffer("task_id=").append((String)this.getFieldValue("task_id")).toString());                
                log.debug(new StringBuffer("tz=").append((String)this.getParameterValue("tz")).toString());                
                log.debug(new StringBuffer("lc=").append((String)this.getParameterValue("lc")).toString());
                // Messages are loaded only when the filter's USE list contains MESSAGEVIEW.
                if (fvalue.hasListValue(FValue.USE, FValue.MESSAGEVIEW)) {
                    TaskCacheManager.getInstance().find((String)this.getFieldValue("task_id"));
                    DateFormatter df = new DateFormatter((String)this.getParameterValue("tz"), (String)this.getParameterValue("lc"));
                    // Messages of the current row's task, selected by the same filter value for
                    // the user from the user_id parameter.
                    Collection msgs = new MessageList((String)this.getFieldValue("task_id"),(String)this.getParameterValue("user_id")).getMessageList(fvalue);
                    for (Iterator i = msgs.iterator(); i.hasNext();) {
                        log.debug("getMessageList iterator called");
                        MessageCacheItem msg = (MessageCacheItem)i.next();
                        String desc = msg.getDescription();
            // Hours print only when non-null and non-zero, while budget prints whenever it is
            // non-null, so a zero budget still shows its formatted value. Times and deadlines use
            // the row's timezone and locale through df.
            coll.add(
              new MsgBean(msg.getPruser().getUser().getName(),
                                                df.parse(msg.getMessage().getTime()), 
                                                msg.getMstatus().getName(),
                                                msg.getHandler()!=null ? msg.getHandler().getName() : "",
                                                msg.getResolution()!=null ? msg.getResolution().getName() : "",
                                                msg.getMessage().getHrs() != null && msg.getMessage().getHrs().doubleValue() != 0 ? HourFormatter.format(msg.getMessage().getHrs(),(String)this.getParameterValue("msgHoursFormat")) : "",
                                                desc != null ? BaseWrapper.decodeString(desc) : "",
                                                msg.getPriority() != null ? msg.getPriority().getName() : "",
                                                msg.getMessage().getDeadline() != null ? df.parse(msg.getMessage().getDeadline()) : "",
                                                msg.getMessage().getBudget() != null ? HourFormatter.format(msg.getMessage().getBudget(),(String)this.getParameterValue("msgHoursFormat")) : ""));
                 }
                }
            } catch (Exception e) {
                throw new GranException(e);
            } finally {
               sess.close();
            }
        } catch (Exception e) {
            // Failures are first wrapped as GranException and then as JRScriptletException, the
            // only checked type this hook may throw.
            throw new JRScriptletException(e);
        }
    }
}
