/*
 * Mirrors the task hierarchy as an ordered tree of TaskRelatedInfo nodes, each holding totals for
 * its subtree: actual budget including its own, number of descendants and latest update date. The
 * first getInstance builds the whole tree from the database, starting at the task with id "1" and
 * going depth-first. Later add, remove, update and move calls change one node and then push the
 * difference to its ancestors instead of recounting the tree. The mutating methods synchronize on
 * the singleton so structure and totals change together.
 */
package gran.cache;

import gran.app.Config;
import gran.exception.GranException;
import gran.model.Task;
import gran.tools.Logger;

import home.vasenkov.util.OrderedTree;
import home.vasenkov.util.Tree;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;

class TaskRelatedManager {

    private static Logger log = new Logger(TaskRelatedManager.class);
    private static TaskRelatedManager instance;
    private Tree cache;

    /**
     * The first call runs fill, which reads the whole task tree from the database.
     */
    public synchronized static TaskRelatedManager getInstance() throws GranException {
        if (instance == null) instance = new TaskRelatedManager();
        return instance;
    }

    public Tree getCache() {
        return cache;
    }

    // method for initialize manager
    private final void setRoot(TaskRelatedInfo e) {
        // Only the first root is kept; later calls leave the tree unchanged.
        if (cache == null) cache = new OrderedTree(e);
    }

    public void add(String parentId, TaskRelatedInfo key) {
        add(new TaskRelatedInfo(parentId),key);
    }

    private final synchronized void add(TaskRelatedInfo parent,TaskRelatedInfo key) {
        getCache().add(parent,key);
        updateInsert(key);
    }

    private final synchronized void updateInsert(TaskRelatedInfo key) {

        // Recomputes key from its current children, then adds its totals to every ancestor. A key
        // with own budget 2 and children A (1 descendant, budget 3) and B (0, budget 1) gets count
        // 3 and budget 6, and each ancestor gains 6 budget and 4 to its count.
        List ancestors = getCache().getAncestors(key);
        List children = getCache().getChildren(key);
        int sum = 0;
        Timestamp lastUpdateDate = key.getLastUpdateDate();
        double actualBudget = key.getActualBudget();

        // update own info
        for (Iterator i = children.iterator(); i.hasNext();) {
            TaskRelatedInfo child = (TaskRelatedInfo)i.next();
            sum+= child.getChildCount()+1;
            // update the last update date
            if (lastUpdateDate == null ||
                (child.getLastUpdateDate() != null && lastUpdateDate.before(child.getLastUpdateDate()))) lastUpdateDate = child.getLastUpdateDate();
            actualBudget+=child.getActualBudget();
        }

        key.setActualBudget(actualBudget);
        // A null result keeps the key's current date instead of clearing it.
        if (lastUpdateDate != null) key.setLastUpdateDate(lastUpdateDate);
        key.setChildCount(sum);

        // update parents info
        for (Iterator i = ancestors.iterator(); i.hasNext();) {
            TaskRelatedInfo ancestor = (TaskRelatedInfo)i.next();
            // update the last update date
            ancestor.updateUpdateDate(key.getLastUpdateDate());
            ancestor.setActualBudget(ancestor.getActualBudget()+key.getActualBudget());
            ancestor.setChildCount(ancestor.getChildCount()+key.getChildCount()+1);
        }

    }

    public synchronized Tree remove(String id) {
        log.debug("remove from tree");
        TaskRelatedInfo key = new TaskRelatedInfo(id);
        // Ancestors and the stored node are read first, and their totals are reduced before the
        // node leaves the tree.
        List ancestors = getCache().getAncestors(key);
        // The id must be in the tree, since the stored node supplies the totals taken from the
        // ancestors.
        TaskRelatedInfo remove = (TaskRelatedInfo)getCache().get(key);

        for (Iterator i = ancestors.iterator(); i.hasNext();) {
            TaskRelatedInfo ancestor = (TaskRelatedInfo)i.next();
            // update the last update date
            ancestor.updateUpdateDate(remove.getLastUpdateDate());
            
            ancestor.setActualBudget(ancestor.getActualBudget()-remove.getActualBudget());
            // Subtracting childCount+1 removes the node and all its descendants from each
            // ancestor's count.
            ancestor.setChildCount(ancestor.getChildCount()-remove.getChildCount()-1);
        }
        return getCache().remove(key);
    }

    public synchronized void update (TaskRelatedInfo key) {

        TaskRelatedInfo existsInfo = (TaskRelatedInfo)getCache().get(key);
        // An id missing from the tree is logged and ignored.
        if (existsInfo == null) {
           log.debug("BUG: updating failed, task not exists ID="+key.getId()); 
           return;
        }

        // The old count is saved because ancestor counts are shifted by the difference after
        // replacement.
        int oldChildCount = existsInfo.getChildCount();

        List ancestors = getCache().getAncestors(key);
        List children = getCache().getChildren(key);

        int sum = 0;
        Timestamp lastUpdateDate = key.getLastUpdateDate();
        double actualBudget = key.getActualBudget();

        // find max date and sum budget and childcount
        // update own info
        for (Iterator i = children.iterator(); i.hasNext();) {
            TaskRelatedInfo child = (TaskRelatedInfo)i.next();
            sum+= child.getChildCount() + 1;
            // update the last update date
            if (lastUpdateDate == null ||
                (child.getLastUpdateDate() != null && lastUpdateDate.before(child.getLastUpdateDate()))) lastUpdateDate = child.getLastUpdateDate();
            actualBudget+=child.getActualBudget();
        }

        key.setActualBudget(actualBudget);
        if (lastUpdateDate != null) key.setLastUpdateDate(lastUpdateDate);
        key.setChildCount(sum);

        // The new node takes the stored one's place, keeping its position and children.
        getCache().replaceWith(existsInfo,key);

        // update parents info
        for (Iterator i = ancestors.iterator(); i.hasNext();) {
           TaskRelatedInfo ancestor = (TaskRelatedInfo)i.next();
           // update the last update date
           ancestor.updateUpdateDate(key.getLastUpdateDate());
           // Ancestors change by the difference only: an old total budget of 10 and a new one of
           // 12 add 2 to each ancestor.
           ancestor.setActualBudget(ancestor.getActualBudget()-existsInfo.getActualBudget()+key.getActualBudget());
           ancestor.setChildCount(ancestor.getChildCount()-oldChildCount+key.getChildCount());
        }
    }

    public TaskRelatedInfo find (String id) {
        TaskRelatedInfo key = new TaskRelatedInfo(id);
        Object tryget = getCache().get(key);
        if (tryget != null) return (TaskRelatedInfo) tryget;
        else return null;
    }

    public void move(TaskRelatedInfo key,String oldParentId, String newParentId) {
        move(key, new TaskRelatedInfo(oldParentId), new TaskRelatedInfo(newParentId));
    }

    public synchronized void move(TaskRelatedInfo key, TaskRelatedInfo oldParent, TaskRelatedInfo newParent) {
        ((OrderedTree)getCache()).moveTree(key,newParent);
        updateInsert(key);
    }

    private final void addLevel (TaskRelatedInfo parent, Task parentTask) {
        Collection childSet = parentTask.getChildSet();
        if (parentTask != null) {
            // Each child is added, updating its ancestors' totals, before its own children are
            // added, so the tree is built depth-first.
            for (Iterator i = childSet.iterator(); i.hasNext();) {
               Task childTask = (Task) i.next();
               TaskRelatedInfo e = new TaskRelatedInfo(childTask.getId(),null,childTask.getAbudget(),childTask.getUpdatedate());
               add(parent,e);
               addLevel(e,childTask);
            }
        }
    }

    private final synchronized void fill() throws GranException {

        try {

            Session s = Config.getInstance().getSessionFactory().openSession();

            try {

                // The task with id "1" is loaded as the tree root.
                Task root = (Task) s.load(Task.class,"1");
                TaskRelatedInfo initElement =  new TaskRelatedInfo(root.getId(),null,root.getAbudget(),root.getUpdatedate());
                setRoot(initElement);
                addLevel(initElement,root);

            } catch (Exception e) {
              throw new GranException(e);
            } finally {
               // The session is closed whether or not loading succeeds; failures in opening or
               // loading surface as GranException.
               s.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }

    }

    public Collection getChildren(String id) {
        return getCache().getChildren(new TaskRelatedInfo(id));
    }

    private TaskRelatedManager() throws GranException {
        // Construction fills the tree, so a failed load leaves no instance and the next
        // getInstance tries again.
        fill();
    }
}
