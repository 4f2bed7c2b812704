/*
 * Creates and deletes task messages through Hibernate and keeps each task's actual budget and
 * search index in step with them. Adding a message picks a default message status from the task's
 * workflow if none is given. It then runs the filter and workflow step through other adapter
 * managers, stores long text separately, writes any new budget, deadline and priority onto the
 * task, and saves the message in one transaction. After the commit, both add and delete recompute
 * the task's actual budget from its cached messages and reindex the task, and add may also send
 * notifications. Listing is delegated to MessageList.
 */
package gran.app.adapter.kernel.message;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.filter.MessageList;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.CantCreateMessageException;
import gran.exception.GranException;
import gran.model.Longtext;
import gran.model.Message;
import gran.model.Mstatus;
import gran.model.Priority;
import gran.model.Pruser;
import gran.model.Resolution;
import gran.model.Task;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.formatter.HourFormatter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Message-based adapter operations support
 */

public class BaseMessageAdapter implements MessageAdapter {

    private static Logger log = new Logger("gran.app.adapter.kernel.message.BaseMessageAdapter");

    public boolean init() {
        return true;
    }

    public String getDescription() {
        return "Base Message Kernel Adapter";
    }

    /**
     * Builds and saves one message for task taskid by user uid, and the msg passed in from earlier
     * adapters is overwritten. Any failure is rethrown as CantCreateMessageException, including
     * one in budget, mail or reindex work that runs after the commit, when the message is already
     * saved.
     */
    public Message addMessageImpl(String taskid, String uid, String ms, String message, String fromhours,
            String fromminutes, String assignto, String resolution, String priority, String deadline,
            String bhours, String bminutes, Message msg) throws GranException {
        try {

            log.debug("addMessage called");

            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tx = sess.beginTransaction();

            try {
                // Obtaining MESSAGE STATUS

                if ((ms == null) || (ms.equals(""))) {
                    // Takes the first status marked default in the workflow of the task's
                    // category.
                    log.debug("mstatus = null; use default");
                    Iterator i = ((Task) sess.load(Task.class, taskid)).getCategory().getWorkflow()
                            .getMstatusSet().iterator();
                    while (i.hasNext()) {
                        Mstatus mst = (Mstatus) i.next();
                        if (mst.isDefault()) {
                            ms = mst.getId();
                            break;
                        }
                    }
                }

                // If the workflow has no default status, the message cannot be created.
                if ((ms == null) || (ms.equals(""))) {
                    throw new GranException("mstatus = null, but default message type not available");
                }
                // ////////Gauname pruser kordinates...

                String pruserId = AdapterManager.getInstance().getFilterAdapterManager()
                        .setFilter(taskid, uid,
                                AdapterManager.getInstance().getFilterAdapterManager().getFilter(taskid, uid));

                // ////////////Workflow stuff...

                AdapterManager.getInstance().getStepAdapterManager()
                        .step(ms, taskid, uid, assignto, resolution);
                // Messages longer than 2000 characters are stored as a Longtext record, and only
                // its id is kept. For example, a 2500-character message goes to Longtext, while
                // one of exactly 2000 characters stays in the description.
                String longText = null;
                if (message.length() > 2000) {
                    longText = AdapterManager.getInstance().getLongtextAdapterManager()
                            .createLongtext(message);
                }

                Pruser pruser = (Pruser) sess.load(Pruser.class, pruserId);
                // bhrs is the time spent recorded on this message, and actualizeActualBudget later
                // sums these values over the task.
                Double bhrs = (new HourFormatter(fromhours, fromminutes)).DoubleValue();

                TaskCacheItem tascache = TaskCacheManager.getInstance().find(taskid);


                User reassignto = null;
                // A null or empty assignto leaves the message without a reassigned user.
                if ((assignto != null) && (!assignto.equals(""))) {
                    reassignto = UserCacheManager.getInstance().find(assignto).getUser();
                }

                Task task = (Task) sess.load(Task.class, taskid);

                Double bgt;

                // The task budget is set only when both hours and minutes are given. Otherwise the
                // message records the task's current budget from the cache.
                if ((bhours != null) && (bminutes != null)) {
                    bgt = (new HourFormatter(bhours, bminutes)).DoubleValue();
                    task.setBudget(bgt);
                } else {
                    log.debug("budget = null");
                    bgt = tascache.getTask().getBudget();
                }

                /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - Taksu deadline */
                Timestamp dl;

                // The deadline has three cases. Null keeps the cached deadline and leaves the task
                // unchanged; an empty string clears the task's deadline; any other text is parsed
                // with the user's date format and set on the task.
                if (deadline == null) {
                    dl = tascache.getTask().getDeadline();
                    log.debug("deadline = null");
                } else {

                    if (deadline.length() != 0) {
                        dl = UserCacheManager.getInstance().find(uid).getUser().getDateFormatter()
                                .parse(deadline);
                    } else {
                        dl = null;
                    }
                    task.setDeadline(dl);
                }

                /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - Taksu prioritetas */
                Priority pri;
                // A null priority leaves the task unchanged, and the message copies the cached
                // priority. Otherwise the given Priority id is set on the task as well.
                if (priority == null) {
                    pri = tascache.getPriority();
                    log.debug("budget = null");
                } else {
                    pri = (Priority) sess.load(Priority.class, priority);
                    task.setPriority(pri);
                }

                Resolution res = null;
                if (resolution != null) {
                    res = (Resolution) sess.load(Resolution.class, resolution);
                }

                Mstatus mstatus = (Mstatus) sess.load(Mstatus.class, ms);

                String id = (String) new UUIDHexGenerator().generate(null, null);

                msg = new Message(id, pruser, new Timestamp(System.currentTimeMillis()), mstatus, bhrs,
                        reassignto, res, pri, dl, bgt);

                // A message holds either the Longtext reference or the plain description, not
                // both.
                if (longText != null) {

                    msg.setLongtext((Longtext) sess.load(Longtext.class, longText));
                } else {
                    msg.setDescription(message);
                }

                // The flush writes the task's budget, deadline and priority changes, and the
                // commit then writes the newly saved message.
                sess.flush();

                sess.save(msg);

                tx.commit();

            } catch (Exception e) {
                tx.rollback();
                throw new GranException(e);
            } finally {
                sess.close();
            }

            // Runs only after the message is committed and its session is closed, using a separate
            // session.
            actualizeActualBudget(taskid);

            // Notifications are sent only when mail sending is on, one for each recipient the
            // workflow allows for this status, and each refers to the new message id.
            if (Config.getInstance().isSendMail()) {
                Collection coll = AdapterManager.getInstance().getStepAdapterManager()
                        .getAllowedMsgRecepient(taskid, ms);
                if (coll != null) {
                    log.debug("Total Recepients: " + coll.size());
                    Iterator i = coll.iterator();
                    String userId = "";
                    while (i.hasNext()) {
                        userId = (String) i.next();
                        AdapterManager.getInstance().getStepAdapterManager()
                                .sendNotification(msg.getId(), taskid, userId, true);
                    }
                }
            }
            AdapterManager.getInstance().getIndexAdapterManager().reIndexTask(taskid);

        } catch (Exception e) {
            // Every error, including a GranException raised inside, is rewrapped as
            // CantCreateMessageException.
            throw new CantCreateMessageException(e);
        }

        return msg;
    }

    /**
     * Deletes all listed messages in one transaction, then recomputes the actual budget and
     * reindexes each affected task. A null array does nothing.
     */
    public void deleteMessagesImpl(String[] messages) throws GranException {
        log.debug("deleteMessages called");
        if (messages == null) {
            return;
        }

        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Collection<String> taskids = new ArrayList<String>();
            try {
                Transaction tx = sess.beginTransaction();
                for (int i = 0; i < messages.length; i++) {
                    Message msg = null;
                    try {
                        msg = (Message) sess.load(Message.class, messages[i]);

                        // The task id is read before the delete. A task with several deleted
                        // messages appears once per message and is processed that many times
                        // below.
                        taskids.add(msg.getPruser().getTask().getId());
                        sess.delete(msg);
                        sess.flush();
                    } catch (Exception e) {
                        // The first failing message rolls back every delete made so far and stops.
                        // The error names the message's time if it was loaded, and its id
                        // otherwise.
                        tx.rollback();
                        throw new GranException("Message " + (msg != null ? msg.getTime() : messages[i]) + " could not be deleted");
                    }
                }
                tx.commit();
            }

            finally {
                sess.close();
            }
            // Budget and index updates run only after the commit and after the session is closed.
            Iterator it = taskids.iterator();
            while (it.hasNext()) {
                String taskid = (String) it.next();
                actualizeActualBudget(taskid);
                AdapterManager.getInstance().getIndexAdapterManager().reIndexTask(taskid);
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Sums the hours of every cached message of the task into the task's abudget, counting
     * messages with no hours as zero. For example, messages of 1.5 hours, no hours and 2.25 hours
     * give 3.75.
     */
    private final void actualizeActualBudget(String taskid) throws GranException {
        try {
            log.debug("actualizeActualBudget called taskid=" + taskid);
            TaskCacheItem task = TaskCacheManager.getInstance().find(taskid);
            // The cached message list is invalidated before it is read, so the sum includes
            // messages added or deleted just before.
            task.invalidateWhenChangeMessages();
            Iterator it = task.getMessages().iterator();
            double bg = 0;

            while (it.hasNext()) {
                MessageCacheItem mci = (MessageCacheItem) it.next();
                if (mci.getMessage().getHrs() != null) {
                    bg += mci.getMessage().getHrs().doubleValue();
                }
            }

            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tx = sess.beginTransaction();
            try {

                Task tas = (Task) sess.load(Task.class, taskid);
                tas.setAbudget(new Double(bg));

                sess.flush();
                tx.commit();
            } catch (Exception e) {
                tx.rollback();
                throw new GranException(e);
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
        // Runs only when the update succeeded, so later cache reads see the new abudget.
        TaskCacheManager.getInstance().invalidateWhenUpdate(taskid);
    }

    public Collection getMessageListImpl(String taskId, String uid, FValue filter, Collection coll)
            throws GranException {
        log.debug("getMessageList called");
        MessageList mes = new MessageList(taskId, uid);
        // The result comes from MessageList for taskId and uid, filtered by filter.
        return mes.getMessageList(filter);
    }
}
