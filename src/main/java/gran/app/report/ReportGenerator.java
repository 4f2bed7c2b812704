/*
 * Manages stored report definitions through one shared instance. getReport turns a stored report's
 * type id into one of four GeneralReport implementations, and the other methods list, create,
 * update, delete and parameterise Report rows through Hibernate. Every database method opens its
 * own session from Config's session factory and closes it in a finally block, so no session
 * outlives a call, and the writing methods run inside a transaction that is rolled back before the
 * error is rethrown. Report parameters live in one "key=value;" string that saveReportParams
 * writes and getReportParams parses back, and failures reach callers as GranException.
 */
package gran.app.report;

import gran.app.Config;
import gran.app.Find;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.report.detailedrep.DetailedReport;
import gran.app.report.distribrep.DistributionReport;
import gran.app.report.listrep.ListReport;
import gran.app.report.moneyrep.MoneyReport;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Filter;
import gran.model.Fvalue;
import gran.model.Report;
import gran.model.Rtype;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;
import net.sf.hibernate.type.Type;

/** Этот класс является основным инструментом взаимодействия между
* системой и механизмом отчетов системы.
* <p>
* Реализован на основе
* Singleton Pattern, поэтому единственным способом при
* работе с ним является получение статической ссылки
*/

public class ReportGenerator {
    /**
     * Shared by all callers of the single instance; each public method logs its entry here, and
     * saveReportParams also checks its inputs through assertVal.
     */
    private static Logger log=new Logger("ReportGenerator");

    /**
    * Владелец порожденного экземпляра класса
    */
    private static final ReportGenerator instance=new ReportGenerator();

    /**
    * Возвращает указатель на экземпляр класса
    */
    public static ReportGenerator getInstance() {
        // The instance is built eagerly when the class loads, so this needs no locking and every
        // caller gets the same object.
        return instance;
    }

    /**
    * Конструктор экземпляра
    */
    private ReportGenerator() {
	}

    /**
    * Возвращает экземепляр отчета по идентификаторам:
    * <br>данных (задача);
    * <br>пользователя.
    * <br>
    * По идентификатору отчета определяется
    * его тип, затем создается отчет этого типа.
    * Для неизвестного типа возвращается null.
    */
    public GeneralReport getReport(
        String reportId,
        String taskId,
        String userId,
        // Данные для построения отчета
        Map map
    )
    throws GranException {
        GeneralReport ret=null;
        Report report=Find.findReportByPrimaryKey(reportId);

        // The type id is a string parsed to an int, so a non-numeric id throws
        // NumberFormatException here; for example a report whose Rtype id is "3" yields a
        // DistributionReport built from the same report, task, user and data map.
        switch((new Integer(report.getRtype().getId())).intValue()) {
            case 1: {
                ret=new ListReport(
                    report,
                    taskId,
                    userId,
                    map
                );
                break;
            }
            case 2: {
                ret=new DetailedReport(
                    report,
                    taskId,
                    userId,
                    map
                );
                break;
            }
            case 3: {
                ret=new DistributionReport(
                    report,
                    taskId,
                    userId,
                    map
                );
                break;
            }
            case 4: {
                ret=new MoneyReport(
                    report,
                    taskId,
                    userId,
                    map
                );
                break;
            }
        }
        return ret;
    }

    /**
    * Вернуть имеющиеся отчеты на контекст
    * Объекты из Collection - Report
    */
    public Collection reportsList(
        String taskId,
        String userId
    )
    throws GranException {
        log.debug("reportsList called");

        Collection ret=new ArrayList();
        try {
            Session s=Config.getInstance().
                getSessionFactory().openSession();
            Report report=null;

            // Runs two passes over the same chain of task ids returned for taskId: the first
            // collects public reports (priv=0) of each task, the second the private reports
            // (priv=1) owned by userId.
            try {
                // Имеющиеся в контексте отчеты
                // Публичные
                Iterator i=AdapterManager.getInstance().
                    getTaskAdapterManager().getTaskIdChain(
                    null,
                    taskId
                ).iterator();

                while(i.hasNext()) {
                    // Hibernate's find binds the single positional parameter to the current task
                    // id from the chain as a string.
                    Iterator j=s.find(
                        "from r in class gran.model.Report "
                        +"where r.priv=0 "
                        +"and r.task=?",
                            i.next(),
                            Hibernate.STRING
                        ).iterator();
                    while(j.hasNext()) {
                        report=(Report)j.next();
                        // Принудительное предоставление данных
                        report.getId();
                        // Touching the filter's id and name while the session is still open loads
                        // that data now, so callers can read it after the session is closed below.
                        report.getFilter().getId();
                        report.getFilter().getName();
                        ret.add(report);
                    }
                }

                // Не включать дубликаты отчетов
                // Свои отчеты
                i=AdapterManager.getInstance().
                    getTaskAdapterManager().getTaskIdChain(
                    null,
                    taskId
                ).iterator();

                while(i.hasNext()) {
                    Iterator j=s.find(
                        "from r in class gran.model.Report "
                        +"where r.priv=1 "
                        +"and r.owner=? "
                        +"and r.task=?",
                            new Object[] {
                                userId,
                                i.next()
                            },
                            new Type[] {
                                Hibernate.STRING,
                                Hibernate.STRING
                            }
                        ).iterator();
                    while(j.hasNext()) {
                        report=(Report)j.next();
                        // Принудительное предоставление данных
                        report.getId();
                        report.getFilter().getId();
                        report.getFilter().getName();
                        // Relies on Report.equals; within this one session Hibernate returns the
                        // same instance for the same row, so a report already collected is not
                        // added a second time.
                        if(!ret.contains(report)) {
                            ret.add(report);
                        }
                    }
                }
            }
            catch(Exception e) {
                // This GranException is caught again by the outer handler and wrapped a second
                // time; the outer handler alone covers a failure to open the session.
                throw new GranException(e);
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
        return ret;
    }

    /**
    * Создает новый отчет на контексте (Владелец=ownerId)
    * Возвращает идентификатор отчета
    */
    public String createReport(
        // Атрибуты отчета
        String name,
        String type,
        Integer priv,
        String filterId,
        String taskId,
        String ownerId
    )
    throws GranException {
        log.debug("createReport called. "
            +"name="+name
            +" type="+type
            +" priv="+priv
            +" filter="+filterId
            +" task= "+taskId
            +" owner="+ownerId
        );

        // Stays null unless the commit succeeds, though any failure throws instead of returning.
        String ret=null;
        try {
            Session s=Config.getInstance().
                getSessionFactory().openSession();
            // Объект
            Transaction t=null;
            Report report=null;
            String id=null;

            try {
                t=s.beginTransaction();
                // Hibernate's UUIDHexGenerator yields a 32-character hex string used as the new
                // primary key, so no database sequence is involved.
                id=(String)new UUIDHexGenerator().
                    generate(null,null);

                // Type and filter come from this session by id, while the task and owner come from
                // the task and user caches rather than from this session; any failure here reaches
                // the catch below and rolls back.
                report=new Report(
                    id,
                    name,
                    priv,
                    (Rtype)s.load(Rtype.class,type),
                    (Filter)s.load(Filter.class,filterId),
                    TaskCacheManager.getInstance().
                        find(taskId).getTask(),
                    UserCacheManager.getInstance().
                        find(ownerId).getUser()
                );

                s.save(report);

                t.commit();
                ret=id;
            }
            catch(Exception e) {
                // The transaction is null only when beginTransaction itself failed, in which case
                // there is nothing to roll back.
                if(t!=null) t.rollback();
                throw new GranException(e);
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
        return ret;
    }

    /**
    * Изменить свойства отчета
    */
    public void updateReport(
        // Атрибуты отчета
        String reportId,
        String name,
        Integer priv,
        String type,
        String filterId
    )
    throws GranException {
        log.debug("updateReport called. "
            +"name="+name
            +" type="+type
            +" priv="+priv
            +" filter="+filterId
        );

        try {
            Session s=Config.getInstance().
                getSessionFactory().openSession();
            Transaction t=null;
            Report report=null;

            try {
                t=s.beginTransaction();
                report=(Report)s.load(
                    Report.class,
                    reportId
                );
                report.setName(name);
                // The report was loaded into this session, so setting its fields is enough; flush
                // writes the changes and no explicit save or update call is needed.
                report.setRtype((Rtype)s.load(Rtype.class,type));
                report.setPriv(priv);
                report.setFilter((Filter)s.load(Filter.class,filterId));

                s.flush();
                t.commit();
            }
            catch(Exception e) {
                if(t!=null) t.rollback();
                throw new GranException(e);
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
    * Сохранить параметры отчета
    */
    public void saveReportParams(
        String reportId,
        Map params
    )
    throws GranException {
        log.debug("saveReportParams called. ");

        log.assertVal(params!=null,"params is null");
        log.assertVal(reportId!=null,"id is null");

        try {
            Session s=Config.getInstance().
                getSessionFactory().openSession();
            Transaction t=null;
            Report report=null;

            try {
                t=s.beginTransaction();
                report=(Report)s.load(
                    Report.class,
                    reportId
                );
                // Builds pairs in HashMap iteration order; for example xfield=status and value=5
                // give "xfield=status;value=5;" or the same pairs in the other order. A pair with
                // a null key or null value is skipped, and a value that contains ';' is written
                // unchanged and rejoined by getReportParams.
                String st="";
                for (Iterator i = params.keySet().iterator(); i.hasNext();) {
                    String k=(String)i.next();

                    log.assertVal(k!=null,"k is null");
                    log.assertVal(params.get(k)!=null,"value is null");

                    if(k!=null && params!=null
                        && params.get(k)!=null
                    ) {
                        st+=(k+'='+params.get(k)+';');
                    }
                }
                // Replaces the whole stored string, so keys absent from params are dropped and an
                // empty map stores "".
                report.setParams(st);
                s.flush();
                t.commit();
            }
            catch(Exception e) {
                if(t!=null) t.rollback();
                throw new GranException(e);
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
    }

    /**
    * Вернуть параметры отчета.
    * Формат Map: key-value.
    */
    public Map getReportParams(
        String reportId
    )
    throws GranException {
        log.debug("getReportParams called. ");

        HashMap ret=new HashMap();

        try {
            Session s=Config.getInstance().
                getSessionFactory().openSession();
            Report report=null;

            try {
                report=(Report)s.load(
                    Report.class,
                    reportId
                );
                // Поля
                if(report.getParams()!=null) {
                    // A null params string gives an empty map. StringTokenizer skips empty tokens,
                    // so the trailing ';' left by saveReportParams adds nothing.
                    StringTokenizer st=new StringTokenizer(
                        report.getParams(),
                        ";"
                    );
                    String last=null;
                    while(st.hasMoreTokens()) {
                        String k=st.nextToken();
                        // Часть без '=' - продолжение значения с ';'
                        if(k.indexOf("=")<0) {
                            // For example "value=a;b;hformat=x;" gives the tokens "value=a", "b"
                            // and "hformat=x", so "b" is appended to give value "a;b". A token
                            // without '=' before any key has been seen is dropped.
                            if(last!=null) ret.put(last,ret.get(last)+";"+k);
                            continue;
                        }
                        // Only the first '=' splits, so the token "k=a=b" gives key "k" and value
                        // "a=b"; a later token with the same key overwrites the earlier one.
                        String v=k.substring(
                            k.indexOf("=")+1
                        );
                        k=k.substring(
                            0,k.indexOf("=")
                        );
                        ret.put(k,v);
                        last=k;
                    }
                }
            }
            catch(Exception e) {
                throw new GranException(e);
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
        return ret;
    }

    /**
    * Удалить отчеты (массив идентификаторов)
    * Удаление проходит в одной транзакции, при
    * ошибке удаление прекращается.
    */
    public void deleteReports(String[] reports)
    throws GranException {
        log.debug("deleteReports called");

        // A null array returns without opening a session; an empty array opens one and commits an
        // empty transaction.
        if(reports==null) {
            return;
        }

        Session s=null;
        try {
            s=Config.getInstance().
                getSessionFactory().openSession();

            try {
                // One transaction covers all ids, so a failure on any report undoes the deletes
                // already flushed for earlier ones.
                Transaction t=s.beginTransaction();
                for(int i=0;i<reports.length;i++) {
                    Report o=null;
                    try {
                        o=(Report)s.load(
                            Report.class,
                            reports[i]
                        );

                        s.delete(o);

                        // Flushing after each delete makes a failing row raise its error inside
                        // this loop, so the message can name the report that failed instead of
                        // surfacing at commit.
                        s.flush();
                    }
                    catch(Exception e) {
                        t.rollback();
                        // Uses the report's name if it was loaded and its id otherwise; the
                        // original exception is not attached.
                        throw new GranException(new StringBuffer()
                            .append("Report ")
                            .append(o!=null?o.getName():reports[i])
                            .append(" could not be deleted").toString()
                        );
                    }
                }
                t.commit();
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            // Rethrown as a new GranException built from the message only, so the "Report ...
            // could not be deleted" text reaches the caller but the underlying cause does not.
            throw new GranException(e.getMessage());
        }
    }

    /**
    * Вернуть коллекцию типов
    */
    public Collection getRtypeCollection()
    throws GranException {
        log.debug("getRtypeCollection called");

        Collection ret=null;
        try {
            Session s=Config.getInstance().
                getSessionFactory().openSession();

            try {
                // Returns every Rtype row as a list; the objects are handed back after the session
                // closes.
                ret=s.find("from rt in class gran.model.Rtype");
            }
            catch(Exception e) {
                throw new GranException(e);
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
        return ret;
    }

    /**
    * Вернуть существующее FValue
    * по отчету
    */
    public FValue getFValue(String reportId)
    throws GranException {
        log.debug("getFValue called");

        FValue ret=null;

        try {
            // Created before the session opens, so a report whose filter has no values yields an
            // empty FValue.
            ret=new FValue();
            Session s=Config.getInstance().
                getSessionFactory().openSession();
            Report report=null;

            try {
                report=(Report)s.load(Report.class,reportId);
                // The filter's value set is read while the session is open, copying each key and
                // value into the FValue.
                Iterator i=report.getFilter().getFvalueSet().iterator();
                while(i.hasNext()) {
                    Fvalue f=(Fvalue)i.next();
                    ret.put(f.getKey(),f.getValue());
                }
            }
            catch(Exception e) {
                throw new GranException(e);
            }
            finally {
                s.close();
            }
        }
        catch(Exception e) {
            throw new GranException(e);
        }
        return ret;
    }
}
