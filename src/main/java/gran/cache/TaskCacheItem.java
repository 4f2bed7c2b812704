/*
 * Wraps one Task, looked up by id in the constructor, and lazily caches data derived from it. Each
 * cached field stays null until its getter first fills it, and is cleared by an invalidate method
 * that other code in this package calls when that data changes. Handler and submitter come from a
 * UserInfo; workflow, category, status, priority and resolution come from a WorkflowInfo; each is
 * loaded through its own Hibernate session. Child counts, last update and actual budget are never
 * stored but read from TaskRelatedManager on each call. Most accessors are synchronized on the
 * instance, so each lazy load runs once per invalidation, and equality, ordering and hashing
 * follow the wrapped Task.
 */
package gran.cache;

import gran.app.Config;
import gran.app.Find;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFAdapterManager;
import gran.exception.GranException;
import gran.model.Category;
import gran.model.Priority;
import gran.model.Resolution;
import gran.model.Status;
import gran.model.Task;
import gran.model.User;
import gran.model.Workflow;
import gran.tools.Logger;
import gran.tools.formatter.HourFormatter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

/**
 * Objekt typu task, ktory kesujeme.
 */
public class TaskCacheItem implements Serializable, Comparable {
    /**
     * Logger pre triedu.
     */
    private static Logger log = new Logger("gran.cache.TaskCacheItem");
    /**
     * Format celeho cisla.
     */
    private static NumberFormat numberFormat = new DecimalFormat("#");

    /**
     * Vrati uzivatela.
     * @return handler.
     */
    public synchronized User getHandler() throws GranException {
        // Creating UserInfo loads both handler and submitter in one session, and later calls reuse
        // it until invalidateUserInfo drops it.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo.getHandler();
    }

    /**
     * Vrati uzivatela.
     * @return submitter.
     */
    public synchronized User getSubmitter() throws GranException {
        // Shares the UserInfo with getHandler, so whichever of the two is called first loads both
        // users.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo.getSubmitter();
    }

    /**
     * The workflow is reached through the task's category, not through the task itself, so a
     * category change also needs invalidateWhenChangeWorkflow.
     */
    public synchronized Workflow getWorkflow() throws GranException {
        // WorkflowInfo loads category, workflow, status, priority and resolution together; it is
        // rebuilt only after invalidateWhenChangeWorkflow or invalidateMessagesWhenChangeWorkflow
        // sets it to null.
        if (workflowInfo == null) {
            workflowInfo = new WorkflowInfo();
        }
        return workflowInfo.getWorkflow();
    }

    public synchronized Status getStatus() throws GranException {
        if (workflowInfo == null) {
            workflowInfo = new WorkflowInfo();
        }
        // Returns null when the task has no status, because WorkflowInfo skips loading it in that
        // case; isOvertime and hasTime treat null as not finished.
        return workflowInfo.getStatus();
    }

    public synchronized Resolution getResolution() throws GranException {

        if (workflowInfo == null) {
            workflowInfo = new WorkflowInfo();
        }

        // Null when the task has no resolution.
        return workflowInfo.getResolution();
    }

    public synchronized Category getCategory() throws GranException {
        if (workflowInfo == null) {
            workflowInfo = new WorkflowInfo();
        }
        // The category is always loaded, since WorkflowInfo needs its workflow id.
        return workflowInfo.getCategory();
    }

    public synchronized Priority getPriority() throws GranException {

        if (workflowInfo == null) {
            workflowInfo = new WorkflowInfo();
        }

        // Null when the task has no priority.
        return workflowInfo.getPriority();
    }

    /**
     * Vrati format celeho cisla.
     * @return format celeho cisla.
     */
    private final NumberFormat getNumberFormat() {
        // The "#" pattern prints a whole number with no grouping or fraction digits.
        return numberFormat;
    }

    /**
     * Vrati task.
     * @return task.
     */
    public Task getTask() {
        // Set once in the constructor; no reset or invalidate method replaces it.
        return task;
    }

    /**
     * Vrati TRUE ak je na task pridelene bedzet, inak FALSE.
     * @return TRUE ak je na task pridelene bedzet.
     */
    public boolean hasBudget() {
        Double budget = getTask().getBudget();

        // A zero budget counts as no budget: null gives false, 0.0 gives false, 2.5 gives true.
        if (budget != null && budget.floatValue() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Vrati TRUE ak je bedzet prekroceny, inak FALSE.
     * @return TRUE ak je bedzet prekroceny.
     */
    public boolean isOverbudget() {
        // Any GranException while reading the related data yields false instead of being passed
        // on.
        try {
            Double budget = getTask().getBudget();
            Double actualBudget = getActualBudget();

            if (actualBudget == null || budget == null) {
                return false;
            }

            // Compared as floats, and a zero budget can never be exceeded: budget 4, actual 5
            // gives true; budget 0, actual 5 gives false.
            if (actualBudget.floatValue() > budget.floatValue() &&
                    budget.floatValue() != 0) {
                return true;
            }
        } catch (GranException e) {
            return false;
        }
        return false;
    }

    /**
     * Vrati TRUE ak task obsahuje podtasky, inak FALSE.
     * @return TRUE ak task obsahuje podtasky.
     */
    public boolean hasSubtasks() throws GranException {
        // Uses the child count held by the related info instead of loading the children
        // collection.
        if (getRelated().getChildCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Vrati TRUE ak je task dlho otvoreny, inak FALSE.
     * @return TRUE ak je task dlho otvoreny.
     */
    public boolean isOvertime() throws GranException {
        Timestamp deadline = getTask().getDeadline();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        if (deadline == null) {
            return false;
        }

        // A finished task is never overtime, even past its deadline.
        if (getStatus() != null && getStatus().isFinish()) {
            return false;
        }

        // Example: deadline yesterday, status not finished, gives true; deadline tomorrow gives
        // false.
        if (deadline.before(timestamp)) {
            return true;
        }
        return false;
    }

    /**
     * Vrati TRUE ak task je otvoreny v case, inak FALSE.
     * @return TRUE ak task je otvoreny v case.
     */
    public boolean hasTime() throws GranException {
        // True whenever a deadline exists and the task is not finished, whether or not the
        // deadline has passed, so an overtime task also has time.
        if (getTask().getDeadline() != null && (getStatus() == null || getStatus().isFinish() == false)) {
            return true;
        }
        return false;
    }

    /**
     * Vrati tabulkku messagoch.
     * @return tabulkka messagoch.
     */
    public synchronized Collection getMessages() throws GranException {
        try {
            if (messages == null) {
                // Filled once from MessageCacheManager and kept until invalidateMessages or
                // invalidateMessagesWhenChangeWorkflow; any failure is wrapped in GranException.
                messages = MessageCacheManager.getInstance().listMessages(task.getId());
            }
            return messages;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Vymaze z kesu pre tento task vsetky spravy.
     */
    private final synchronized void invalidateMessages()
            throws GranException {
        // Clears the manager's per-task entry before the local field, so the next getMessages asks
        // the manager for a fresh list.
        MessageCacheManager.getInstance()
                .invalidateForTask(getTask().getId());
        messages = null;
    }

    /**
     * Vymaze z kesu pre tento task vsetky spravy. Vola sa este pred tym
     * ako sa zmani workflow.
     */
    public synchronized void invalidateMessagesWhenChangeWorkflow()
            throws GranException {
        // Drops only the local list, not the MessageCacheManager entry, then drops the workflow
        // data and filter UDF values as well.
        messages = null;
        invalidateWhenChangeWorkflow();
    }

    /**
     * Vymaze z kesu pre tento task vsetky zmeny.
     */
    public synchronized void invalidateWhenChangeMessages()
            throws GranException {
        invalidateMessages();
        // Clearing the count makes getMessageCount query the adapter again.
        messageCount = null;
    }

    /**
     * Builds a page URL under root. A task with subtasks always gets the subtask page; without
     * subtasks, notread wins over task, and with both flags false the subtask page is used too.
     * Example: root "/app", no subtasks, notread true gives
     * "/app/jsp/task/messages/Messages.jsp?ID=" plus the task id.
     */
    public String getLink(String root, boolean task, boolean notread)
            throws GranException {
        String link = null;

        if (!hasSubtasks() && (task || notread)) {
            if (notread) {
                link = new StringBuffer().append(root)
                        .append(getMessagesLink())
                        .toString();
            } else {

                if (task) {
                    link = new StringBuffer().append(root)
                            .append(getTaskLink())
                            .toString();

                } else {
                    link = "ERROR";
                }
            }
        } else {
            link = new StringBuffer().append(root)
                    .append(getSubtasksLink())
                    .toString();
        }
        return link;
    }

    public String getTaskLink() {
        // Web paths relative to root, with the task id appended as it stands; the other link
        // builders follow the same pattern.
        return new StringBuffer("/jsp/task/viewtask/TaskInfo.jsp?ID=")
                .append(task.getId()).toString();
    }

    public String getMessagesLink() {
        return new StringBuffer("/jsp/task/messages/Messages.jsp?ID=")
                .append(task.getId()).toString();
    }

    public String getSubtasksLink() {
        return new StringBuffer("/jsp/task/subtasks/Subtasks.jsp?ID=")
                .append(task.getId()).toString();
    }

    public String getUploadLink() {
        return new StringBuffer("/jsp/task/uploads/Uploads.jsp?ID=")
                .append(task.getId()).toString();
    }

    /**
     * Vrati prilusny obrazok zavisla na stave tasku.
     * @return text prilusneho obrazka.
     */
    public String getArrowId() throws GranException {
        // Each later check overrides the earlier ones, so the order of precedence is timeover,
        // bdgover, time, bdg, normal. Example: budget set, deadline in the future, not over budget
        // gives "time".
        String arrowid = "normal";

        if (hasBudget()) {
            arrowid = "bdg";
        }
        if (hasTime()) {
            arrowid = "time";
        }
        if (isOverbudget()) {
            arrowid = "bdgover";
        }
        if (isOvertime()) {
            arrowid = "timeover";
        }
        return arrowid;
    }

    /**
     * Vrati cislo tasku.
     * @return cislo tasku.
     */
    public String getTaskNumber() {
        String number = getTask().getNumber();
        if (number == null || number.length() == 0) {
            return "";
        }
        // The number must be a decimal string within int range, or Integer parsing throws
        // NumberFormatException; "0042" becomes "42", and null or empty gives "".
        return getNumberFormat().format(new Integer(number).longValue());
    }

    /**
     * Clears every UDF-related cache, including countUDF, so the next UDF getters reload from the
     * adapter.
     */
    synchronized void invalidateUDF() {
        UDFs = null;
        visibleUDFs = null;
        filterUDFValues = null;
        UDFValues = null;
        countUDF = null;
    }

    synchronized void invalidateACL() {
        // The next getUsers call reloads the user list.
        users = null;
    }

    synchronized void invalidateAttachments() {

        // The next getAttachments call reloads from the attachment adapter.
        attachments = null;

    }

    /**
     * Vrati tabulkku udf pre objekt typu task.
     * @return tabulkka udf pre objekt typu task.
     */
    public synchronized Collection getUDFs() throws GranException {
        try {
            if (UDFs == null) {
                // Lists the UDFs for the task id with one code, then appends those for the
                // workflow id with another; addAll needs the first returned collection to accept
                // additions.
                UDFAdapterManager udfAdapterManager = AdapterManager.getInstance()
                        .getUDFAdapterManager();

                UDFs = udfAdapterManager.listUDF(task.getId(),
                        1);

                // getWorkflow may open a session to load WorkflowInfo first.
                UDFs.addAll(udfAdapterManager.listUDF(getWorkflow().getId(),
                        5));

            }
            return UDFs;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Vrati toovku udfValues pre filtrovanie.
     * @return toovka udfValues pre filtrovanie
     */
    public synchronized HashMap getFilterUDFValues() throws GranException {
        try {
            UDFAdapterManager udfAdapterManager = AdapterManager.getInstance()
                    .getUDFAdapterManager();
            if (filterUDFValues == null) {
                // Gathers the cached UDFs plus the UDFs of every workflow listed as available for
                // this task, so filter values also cover fields from those workflows, and then
                // fetches all their values in one call.
                Collection wfs = AdapterManager.getInstance().
                        getWorkflowAdapterManager().availableWorkflowList(
                        getTask().getId());
                // A new list keeps the cached UDFs collection unchanged by the additions below.
                Collection all = new ArrayList();
                all.addAll(getUDFs());
                for (Iterator iter = wfs.iterator(); iter.hasNext(); ) {

                    Workflow wf = (Workflow) iter.next();
                    all.addAll(udfAdapterManager.listUDF(wf.getId(),
                            5));
                }
                filterUDFValues = udfAdapterManager.getUDFValues(
                        task.getId(),
                        1, all);
            }
            return filterUDFValues;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Vrati toovku viditelnuch udfValues.
     * @return toovka viditelnuch udfValues.
     */
    public synchronized HashMap getVisibleUDFValues() throws GranException {
        try {
            if (visibleUDFs == null) {
                UDFAdapterManager udfAdapterManager = AdapterManager.getInstance()
                        .getUDFAdapterManager();
                // Values come in two passes, for fields listed by task id and by workflow id; on a
                // shared key the second putAll overwrites the first.
                visibleUDFs = udfAdapterManager.getUDFValues(
                        task.getId(),
                        3,
                        udfAdapterManager.listUDF(task.getId(),
                        3));

                // The map returned by the first getUDFValues call must accept putAll, since it is
                // cached and grown in place.
                visibleUDFs.putAll(udfAdapterManager.getUDFValues(
                        task.getId(),
                        3,
                        udfAdapterManager.listUDF(getWorkflow().getId(),
                        6)));
            }
            return visibleUDFs;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Vrati toovku udfValues.
     * @return toovka udfValues
     */
    public synchronized HashMap getUDFValues() throws GranException {
        try {
            if (UDFValues == null) {
                // Calls getUDFs, so the UDF list is cached first and reused for the values.
                UDFValues = AdapterManager.getInstance()
                        .getUDFAdapterManager().getUDFValues(
                                task.getId(),
                                1,
                                getUDFs());

            }
            return UDFValues;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Vrati childs.
     * @return childs.
     */
    public synchronized Collection getChildren() throws GranException {
        try {
            // Not cached; each call asks TaskRelatedManager again.
            return TaskRelatedManager.getInstance().getChildren(task.getId());
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Vrati Tabulkku uzivatelov pre objekt typu task.
     * @return Tabulkka uzivatelov pre objekt typu task.
     */
    public synchronized Collection getUsers() throws GranException {
        try {
            if (users == null) {
                // Cached until invalidateACL clears it.
                users = AdapterManager.getInstance().getTaskAdapterManager().
                        getUsers(task.getId());
            }
            return users;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    public synchronized Collection getAttachments() throws GranException {
        try {
            if (attachments == null) {
                // Cached until invalidateAttachments clears it.
                attachments = AdapterManager.getInstance().
                        getAttachmentAdapterManager().
                        getAttachments(task.getId());
            }
            return attachments;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Vrati pocet childs.
     * @return pocet childs.
     */
    public synchronized int getChildrenCount() throws GranException {

        // Counts the collection returned by getChildren, loading it each time, while
        // getTotalChildrenCount reads getChildCount from the related info.
        return getChildren().size();

    }

    /**
     * Vrati pocet childs.
     * @return pocet childs.
     */
    public synchronized Integer getTotalChildrenCount() throws GranException {
        return new Integer(getRelated().getChildCount());
    }

    /**
     * Vrati datum poslednej zmeny.
     * @return datum poslednej zmeny.
     */
    public synchronized Timestamp getLastUpdateDate() throws GranException {
        // Read from the related info on each call, not cached here.
        return getRelated().getLastUpdateDate();
    }

    /**
     * Vrati actualBudget.
     * @return actualBudget.
     */
    public synchronized Double getActualBudget() throws GranException {
        // Built from the related info on every call, so it is never cached here.
        return new Double(getRelated().getActualBudget());
    }

    /**
     * Vrati actualBudget ako String formatovany podla uzivatela.
     * @param user uzivatel, pre ktoreho sa berie format.
     * @param formatType "html" pre html format, inak textovy format.
     * @return actualBudgetFmt.
     */
    public synchronized String getActualBudgetFmt(
            User user, String formatType)
            throws GranException {
        // Both the html and text strings are rebuilt on every call from the current actual budget;
        // a formatting failure becomes a GranException with a fixed message and no cause attached.
        if (getActualBudget() != null) {

            try {
                HourFormatter hhmm = new HourFormatter(getActualBudget().floatValue());
                actualBudgetFmt = hhmm.toString(
                        I18n.getString(user, "Messages.inc.FORMAT"));
                actualBudgetFmtTxt = hhmm.toString(
                        I18n.getString(user, "Messages.inc.TEXTFORMAT"));
            } catch (Exception e) {
                throw new GranException(
                        "Error when format actual budget to String");
            }

        }

        // Any value other than "html" selects the text format; a null formatType throws
        // NullPointerException.
        if (formatType.equals("html")) {
            return actualBudgetFmt;
        }
        return actualBudgetFmtTxt;
    }

    /**
     * Vrati skratene meno tasku.
     * @return skratene meno tasku.
     */
    public String getTaskNameCutted() {
        // Not synchronized, and set only here after reset, so the short name read on the first
        // call is kept from then on.
        if (taskNameCutted != null) {
            return taskNameCutted;
        }
        taskNameCutted = getTask().getTaskNameCutted();
        return taskNameCutted;
    }

    /**
     * vymaze z cache hodnoty ktore sa mneya po zmene WF.
     */
    public synchronized void invalidateWhenChangeWorkflow() {
        // Drops the workflow bundle and filter UDF values, so status, category and the other
        // workflow data reload on next access; UDFs and visibleUDFs remain until invalidateUDF.
        workflowInfo = null;
        filterUDFValues = null;
    }

    /**
     * Vymanze userInfo z cache.
     */
    synchronized void invalidateUserInfo() {
        // The next getHandler or getSubmitter opens a new session to reload both users.
        userInfo = null;
    }

    /**
     * Vrati pocet messagof.
     * @return pocet messagof
     */
    public synchronized Integer getMessageCount() throws GranException {

        if (messageCount == null) {
            // One adapter query per invalidation; invalidateWhenChangeMessages resets it.
            messageCount = new Integer(AdapterManager.getInstance().
                    getTaskAdapterManager().getMessageCount(
                            getTask().getId()));
        }
        return messageCount;
    }

    /**
     * Vrati bedzet ako formatovany String.
     * @param format Formatovaci string pre vypis cisla ako hodiny.
     * @return formatovany String
     */
    public synchronized String getBudgetFmt(String format) throws GranException {
        try {
            // The HourFormatter is built once from the task budget and shared with getBudgetHours
            // and getBudgetMinutes; a null budget returns "" without caching, so it is checked
            // again on each call.
            if (budget == null) {
                if (getTask().getBudget() == null) {
                    return "";
                }
                budget = new HourFormatter(getTask().getBudget().floatValue());
            }
        } catch (Exception e) {
            throw new GranException(e);
        }

        // The caller's format string goes straight to HourFormatter.
        return budget.toString(format);
    }

    /**
     * Vrati bedzet ako pocet hodin.
     * @return bedzet ako pocet hodin.
     */
    public synchronized String getBudgetHours() throws GranException {
        try {
            if (budget == null) {
                if (getTask().getBudget() == null) {
                    return "";
                }
                budget = new HourFormatter(getTask().getBudget().floatValue());
            }
        } catch (Exception e) {
            throw new GranException(e);
        }

        // The hours part held by the shared HourFormatter, as a string.
        return budget.getHours().toString();

    }

    public TaskRelatedInfo getRelated() throws GranException {
        // Looked up on each call, so subtasks, counts, last update and actual budget follow the
        // manager's current entry for this task id.
        return TaskRelatedManager.getInstance().find(getTask().getId());
    }

    /**
     * Vrati bedzet ako pocet minut prezentovany ako cislo.
     * @return bedzet ako pocet minut.
     */
    public synchronized String getBudgetMinutes() throws GranException {
        try {
            if (budget == null) {
                if (getTask().getBudget() == null) {
                    return "";
                }
                budget = new HourFormatter(getTask().getBudget().floatValue());
            }
        } catch (Exception e) {
            throw new GranException(e);
        }

        // The minutes part held by the shared HourFormatter, as a string.
        return budget.getMinutes().toString();
    }

    /**
     * Vrati description pre task podla
     * to ci ma alebo nema longtext.
     * @return description
     *
     */
    public synchronized String getDescription() throws GranException {
        // A linked long text replaces the short description. Null becomes "", so once filled the
        // field stays non-null and later calls skip the adapter.
        if (description == null) {
            description = getTask().getDescription();
            if (getTask().getLongtext() != null) {
                description = AdapterManager.getInstance().
                        getLongtextAdapterManager().
                        getLongtext(getTask().getLongtext().getId());
            }
            if (description == null) {
                description = "";
            }
        }
        return description;
    }

    /**
     * Porovna dve rozne TaskCacheItem.
     * @param obj TaskCacheItem
     * @return 0 ak rovnake inak -, +
     */
    public int compareTo(Object obj) {
        // Ordering, equality and hashCode all follow the wrapped Task.
        return getTask().compareTo(((TaskCacheItem) obj).getTask());
    }

    /**
     * Porovna dve TaskCacheItem.
     * @param obj TaskCacheItem
     * @return true ak rovnake.
     */
    public boolean equals(Object obj) {
        boolean ret = false;
        // Two items are equal when their tasks are equal, which matches hashCode and compareTo.
        if (obj instanceof TaskCacheItem
                && getTask().equals(((TaskCacheItem) obj).getTask())) {
            ret = true;
        }
        return ret;
    }

    public int hashCode() {
        // A null task hashes to 0.
        return (getTask() != null) ? getTask().hashCode() : 0;
    }

    /**
     * Vrati comparator, ktory porovnava podla skrateneho mena tasku
     * a pri zhode podla id tasku.
     * @return comparator.
     */
    public static Comparator getShortNameComparator() {
        // Orders by short task name, breaking ties by task id. Any pair that is not two
        // TaskCacheItems compares as equal. Example: "Alpha" against "Beta" is negative, and two
        // "Alpha" names fall back to their ids.
        return new Comparator() {

            public final int compare(Object o1, Object o2) {

                if (!(o1 instanceof TaskCacheItem)
                        || !(o2 instanceof TaskCacheItem)) {
                    return 0;
                }

                int res = ((TaskCacheItem) o1).getTaskNameCutted().compareTo(
                        ((TaskCacheItem) o2).getTaskNameCutted());

                if (res == 0) {
                    return ((TaskCacheItem) o1).getTask().getId().compareTo(
                            ((TaskCacheItem) o2).getTask().getId());
                }

                return res;
            }
        };
    }

    public TaskCacheItem(String taskId) throws GranException {
        // reset runs before the task lookup, so the caches start cleared and the formatted budget
        // strings start as "".
        reset();
        task = Find.findTaskByPrimaryKey(taskId);

    }

    /**
     * Null until a workflow-related getter creates it, and set back to null by the workflow
     * invalidation methods.
     */
    private WorkflowInfo workflowInfo;

    private class WorkflowInfo {

        private Workflow workflow;
        private Status status;

        private Resolution resolution;
        private Category category;
        private Priority priority;

        public Workflow getWorkflow() {
            return workflow;
        }

        public Status getStatus() {
            return status;
        }

        public Resolution getResolution() {
            return resolution;
        }

        public Category getCategory() {
            return category;
        }

        public Priority getPriority() {
            return priority;
        }

        /**
         * Uses one session. The category is loaded first because the workflow id comes from it,
         * while status, priority and resolution are loaded only when the task references them.
         * Hibernate.initialize forces each proxy to load while the session is open, so the objects
         * stay readable after it closes.
         */
        private WorkflowInfo() throws GranException {
            try {
                Session session = Config.getInstance().getSessionFactory()
                        .openSession();
                try {

                    category = (Category) session.load(Category.class,
                            task.getCategory().getId());
                    Hibernate.initialize(category);

                    workflow = (Workflow) session.load(Workflow.class,
                            category.getWorkflow().getId());
                    Hibernate.initialize(workflow);

                    if (task.getStatus() != null) {
                        status = (Status) session.load(Status.class,
                                task.getStatus().getId());
                        Hibernate.initialize(status);
                    }

                    if (task.getPriority() != null) {
                        priority = (Priority) session.load(Priority.class,
                                task.getPriority().getId());
                        Hibernate.initialize(priority);
                    }

                    if (task.getResolution() != null) {
                        resolution = (Resolution) session.load(Resolution.class,
                                task.getResolution().getId());
                        Hibernate.initialize(resolution);
                    }

                    session.close();
                } catch (Exception e) {
                    throw new GranException(e);
                } finally {
                    session.close();
                }

            } catch (GranException e) {
                // A GranException is rethrown as is so it is not wrapped a second time; other
                // exceptions, such as those from opening the session, are wrapped below.
                throw e;
            } catch (Exception e) {
                throw new GranException(e);
            }
        }
    }

    /**
     * Null until getHandler or getSubmitter creates it; invalidateUserInfo resets it.
     */
    private UserInfo userInfo;

    private class UserInfo {

        private User handler;
        private User submitter;

        public User getHandler() {
            return handler;
        }

        public User getSubmitter() {
            return submitter;
        }

        /**
         * Each referenced user and its prstatus are initialized inside the session so they can be
         * read after it closes; an absent handler or submitter stays null.
         */
        private UserInfo() throws GranException {

            try {
                Session session = Config.getInstance().getSessionFactory()
                        .openSession();

                try {
                    if (task.getHandler() != null) {
                        handler = (User) session.load(User.class,
                                task.getHandler().getId());
                        Hibernate.initialize(handler);
                        Hibernate.initialize(handler.getPrstatus());
                    }

                    if (task.getSubmitter() != null) {
                        submitter = (User) session.load(User.class,
                                task.getSubmitter().getId());
                        Hibernate.initialize(submitter);
                        Hibernate.initialize(submitter.getPrstatus());
                    }

                    session.close();
                } catch (Exception e) {
                    throw new GranException(e);
                } finally {
                    session.close();
                }

            } catch (GranException e) {
                throw e;
            } catch (Exception e) {
                throw new GranException(e);
            }
        }
    }

    /**
     * Objekt task.
     */
    private Task task;
    /**
     * Tabulkka udf (zakladne polia tasku).
     */
    private Collection UDFs;
    /**
     * Toovka udfValues pre viditelne fieldy
     */
    private HashMap visibleUDFs;
    /**
     * Toovka udfValues pre filtrovacie udf.
     */
    private HashMap filterUDFValues;
    /**
     * Toovka udfValues.
     */
    private HashMap UDFValues;
    /**
     * Tabulkka userov.
     */
    private Collection users;
    /**
     * Tabulkka attachmentou.
     */
    private Collection attachments;
    /**
     * Tabulkka messagoch.
     */
    private Collection messages;
    /**
     * Aktualny budget.
     */
    private String actualBudgetFmt;
    /**
     * Text counterpart of actualBudgetFmt; getActualBudgetFmt refills both on every call.
     */
    private String actualBudgetFmtTxt;
    /**
     * Pocet udf
     */
    Integer countUDF;
    /**
     * Pocet messagov.
     */
    private Integer messageCount;

    /**
     * Description cuz of long text.
     */
    private String description;

    /**
     * Skratene meno tasku.
     */
    private String taskNameCutted;

    /**
     * Objekt HourFormatter.
     */
    private HourFormatter budget;

    /**
     * Called only by the constructor; workflowInfo, userInfo, messageCount, description and budget
     * are not touched here and start as null by default.
     */
    private void reset() {
        UDFs = null;
        visibleUDFs = null;
        filterUDFValues = null;
        UDFValues = null;
        users = null;
        attachments = null;
        messages = null;
        // Empty strings rather than null, so the formatted budget fields always hold a string.
        actualBudgetFmt = "";
        actualBudgetFmtTxt = "";
        countUDF = null;
        taskNameCutted = null;
    }

}
