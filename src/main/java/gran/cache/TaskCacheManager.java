/*
 * Keeps task cache items in one group of a JCS cache region and clears parts of them when tasks,
 * workflows, ACLs, user info or custom fields change. A lookup reads the group first and, on a
 * miss, creates a new item and puts it in. Bulk invalidations walk every key of the group, clear
 * part of each item and write it back through storeItem. Changes to a task's place or totals are
 * also passed to TaskRelatedManager, whose tree holds subtree budget, descendant count and latest
 * update date, and some paths also clear MessageCacheManager. The private constructor opens the
 * cache region, so the cache is reached only through the singleton from getInstance.
 */
package gran.cache;

import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.formatter.HourFormatter;

import java.util.Iterator;
import java.util.Set;

import org.apache.jcs.JCS;

public class TaskCacheManager { 	

  /**
   * logger
   */
  private static Logger log = new Logger("gran.cache.TaskCacheManager");

  /**
   * JCS cache
   */
  private static JCS taskCache;    

  /**
   * The variable instance.
   */
  private static TaskCacheManager instance;
  
  /**
   * All entries live under this one group name, so invalidate clears them together and the bulk
   * methods list their keys through getGroupKeys on it.
   */
  private final static String GROUP = "TaskCacheItem";
  
  /**
   * getInstance
   * @return TaskCacheManager
   * @throws GranException
   */
  public synchronized static TaskCacheManager getInstance() throws GranException {
    // Lazy creation under the class lock; a failed constructor leaves instance null, so the next
    // call tries to open the region again.
    if (instance == null) instance = new TaskCacheManager();
    return instance;
  }  

  /**
   * getItem
   * @param id String
   * @param loadFromBase boolean
   * @return TaskCacheItem
   * @throws GranException
   */
  private final TaskCacheItem getItem(String id, boolean loadFromBase) throws GranException {
    TaskCacheItem item = null;
    // Despite the flag's name, true means look in the cache first, and false always skips the
    // cache.
    if (loadFromBase) item = (TaskCacheItem)taskCache.getFromGroup(id,GROUP);
    // A miss, or loadFromBase false, creates a new item and puts it into the group, replacing any
    // entry under that id.
    if (item == null) item = loadItem(id);
    return item;
  }

  /**
   * 
   * @param id String
   * @return TaskCacheItem
   * @throws GranException
   */
  private final TaskCacheItem loadItem(String id) throws GranException {
    // The new item is cached before it is returned, so the next getItem for the same id hits the
    // cache.
    TaskCacheItem item = new TaskCacheItem(id);
    try {
      taskCache.putInGroup(id, GROUP, item);
    } catch (Exception e) {
      throw new GranException(e);
    }
    return item;
  }

  /**
   * storeItem
   * @param item TaskCacheItem
   * @throws GranException
   */
  private final void storeItem(TaskCacheItem item) throws GranException {
    try {
      // Items without a task are not written back; otherwise the old entry is removed and the item
      // is put again under the task's own id, not the key it was read by.
      if (item.getTask() != null) {
        taskCache.remove(item.getTask().getId(),GROUP);
        taskCache.putInGroup(item.getTask().getId(),GROUP,item);
      }
    } catch (Exception e) {
      throw new GranException(e);
    }
  }
  
  /**
   * Find Task in cache, if not cached then load from database.
   * @param id task identity
   * @return TaskCacheItem cache item    	
   * @throws GranException
   */
  public TaskCacheItem find(String id) throws GranException {
    // A null id yields null rather than an exception.
    if (id == null) return null;
    return getItem(id,true);
  }

  /**
   * 
   * @param id String
   * @return TaskCacheItem
   * @throws GranException
   */
  private final TaskCacheItem get(String id) throws GranException {
    // Reads the cache only: a miss gives null and nothing is loaded, so the per-key invalidations
    // skip entries that have expired or been dropped.
    return (TaskCacheItem)taskCache.getFromGroup(id,GROUP);
  }

  /**
   * Find Task in database by number, then find in cache, if not cached then load from database
   * @param number task number
   * @return TaskCacheItem cache item    	
   * @throws GranException
   */
  public TaskCacheItem findByNumber(String number) throws GranException {
    if (number == null) return null;
    // The task adapter resolves the number to an id; an unknown number gives null and nothing is
    // cached.
    String id = AdapterManager.getInstance().getTaskAdapterManager().findByNumber(number);
    if (id == null) return null;
    return getItem(id,true);
  }    
 
  /**
   * Invalidate task cache
   * @throws GranException
   */
  public void invalidate() throws GranException {
    taskCache.invalidateGroup(GROUP);
  }

  /**
   * invalidateACL
   * @throws GranException
   */
  public void invalidateACL() throws GranException {
    Set keys = taskCache.getGroupKeys(GROUP); 
    for (Iterator i=keys.iterator(); i.hasNext();) {
      // Keys are cached ids read without loading; an entry gone since getGroupKeys is skipped.
      TaskCacheItem item = this.get(i.next().toString());
      if (item != null) {
        item.invalidateACL();
        item.invalidateUserInfo();
        // The changed item is stored again so the group holds the cleared version.
        storeItem(item);
      }
    }
  }

  /**
   * invalidateUDF
   * @throws GranException
   */
  public void invalidateUDF() throws GranException {
    Set keys = taskCache.getGroupKeys(GROUP); 
    for (Iterator i=keys.iterator(); i.hasNext();) {
      TaskCacheItem item = this.get(i.next().toString());
      if (item != null) item.invalidateUDF();
      if (item != null) storeItem(item);
    }
  }
  
  /**
   * invalidateUDF
   * @param id String
   * @throws GranException
   */
  public void invalidateUDF(String id) throws GranException {
    // Only an item already in the cache is touched; a miss loads nothing.
    TaskCacheItem item = this.get(id);
    if (item != null) item.invalidateUDF();
  }
  
  /**
   * invalidateUDFWhenAdd
   * @throws GranException
   */
  public void invalidateUDFWhenAdd() throws GranException {
    invalidateUDF();
  }

  /**
   * invalidateTask
   * @param id String
   */
  private final void invalidateTask(String id) {
    // Drops only this task's own entry; TaskRelatedManager's tree is left as is.
    taskCache.remove(id,GROUP);
  }
  
  /**
   * invalidateWhenRemove
   * @param id String
   * @throws GranException
   */
  public void invalidateWhenRemove(String id) throws GranException {
    // The tree is updated first, while the node is still there to give the totals taken from its
    // ancestors.
    TaskRelatedManager.getInstance().remove(id);
    invalidateTask(id);
  }

  /**
   * invalidateWhenIndex
   * @param id String
   * @throws GranException
   */
  public void invalidateWhenIndex(String id) throws GranException {
    // Clears the task's messages from MessageCacheManager, then drops the task entry so the next
    // find rebuilds it.
    MessageCacheManager.getInstance().invalidateForTask(id);
    invalidateTask(id);
  }

  /**
   * invalidateWhenChangeWorkflow
   * @throws GranException
   */
  public void invalidateWhenChangeWorkflow() throws GranException {
    Set keys = taskCache.getGroupKeys(GROUP);
    for (Iterator i=keys.iterator(); i.hasNext();) {
      TaskCacheItem item = get(i.next().toString());
      if (item != null) {
        item.invalidateWhenChangeWorkflow();
        storeItem(item);
      }
    }
  }

  /**
   * invalidateMessageWhenChangeWorkflow
   * @throws GranException
   */
  public void invalidateMessageWhenChangeWorkflow() throws GranException {
    Set keys = taskCache.getGroupKeys(GROUP);
    for (Iterator i=keys.iterator(); i.hasNext();) {
      // Unlike the other bulk methods, this uses getItem, so a key whose entry has gone is rebuilt
      // and then cleared.
      TaskCacheItem item = getItem(i.next().toString(),true);
      if (item != null) {
        item.invalidateMessagesWhenChangeWorkflow();
        storeItem(item);
      }
    }
    // The message cache is cleared only after all task items are done.
    MessageCacheManager.getInstance().invalidateWhenChangeWorkflow();
  }

  /**
   * invalidateUserInfo
   * @throws GranException
   */
  public void invalidateUserInfo() throws GranException {
    Set keys = taskCache.getGroupKeys(GROUP); 
    for (Iterator i=keys.iterator(); i.hasNext();) {
      TaskCacheItem item = this.get(i.next().toString());
      if (item != null) {
        item.invalidateUserInfo();
        storeItem(item);
      }
    }
  }

  /**
   * drawBudgetIndicator
   * @param user User
   * @param budget float
   * @param taskBudget float
   * @return String html indicator
   */
  public String drawBudgetIndicator(User user, float budget, float taskBudget) {
    // Builds HTML: an hours label for taskBudget when it is non-zero, then, when budget is
    // non-zero, a bar comparing the two; any exception is printed and the text built so far is
    // returned.
    String result = new String();
    try {
      if (taskBudget != 0) {
        HourFormatter hf = new HourFormatter(taskBudget);
        // The hours text uses the user's localized format string from the Messages.inc.FORMAT key.
        result += "<div style=\"text-align: left; border: none;\">"+hf.toString(I18n.getString(user, "Messages.inc.FORMAT"))+"</div>\n";
      }
      if (budget != 0) {
        // When taskBudget fits within budget, the blue fill shows taskBudget as a share of budget:
        // budget 10 and taskBudget 4 give width 40%.
        if (budget >= taskBudget) {
          result += "<div style=\"border: 1px #a0a0a0 solid; background-color: yellow; margin: 0px 12px; height: 5px;\">\n";
          result += "<div style=\"border: none; text-align: left; background-color: blue; margin: 1px 0px; height: 3px; width:"+Math.round(budget==0?0:taskBudget*100f/budget)+"%\"><!--not_delete--></div>\n";
          result += "</div>\n";
        } else {
          // Here taskBudget exceeds budget: the yellow edges show budget as a share of taskBudget
          // and the red strip spans the full width; budget 6 and taskBudget 8 give 75%.
          result += "<div style=\"border: none; margin: 0px 12px; height: 5px;\">\n";
          result += "<div class=\"budgetIndicatorBlock\" style=\"border-color: #a0a0a0; border-width: 1px; border-style: solid solid none; background-color: yellow; height: 1px; width:"+Math.round(budget==0?0:budget*100f/taskBudget)+"%\"><!--not_delete--></div>\n";   
          result += "<div style=\"border-left: 1px #a0a0a0 solid; background-color: red; height: 3px;\"><!--not_delete--></div>\n";
          result += "<div class=\"budgetIndicatorBlock\" style=\"border-color: #a0a0a0; border-width: 1px; border-style: none solid solid; background-color: yellow; height: 1px; width:"+Math.round(budget==0?0:budget*100f/taskBudget)+"%\"><!--not_delete--></div>\n";
          result += "</div>\n";
          // browsers with document.all get taller indicator blocks
          result += "<script type='text/javascript'>"+
                    "if (document.all)"+
                    "{var budgetIndicatorBlocks = document.getElementsByTagName('div');"+ 
                    "for (var i_BIB = 0; i_BIB < budgetIndicatorBlocks.length; i_BIB++) if(budgetIndicatorBlocks[i_BIB].className == 'budgetIndicatorBlock') budgetIndicatorBlocks[i_BIB].style.height = '2px';}"+
                    "</script>";                    
        }
      }
    } catch (Exception e) {
       e.printStackTrace(); 
    }  
    return result;
  }    
  
  /**
   * invalidateWhenUpdate
   * @param id String
   * @throws GranException
   */
  public void invalidateWhenUpdate(String id) throws GranException {
    log.call("invalidateWhenUpdate");
    // The entry is dropped first so find reloads current task data for the tree update.
    invalidateTask(id);
    TaskCacheItem item = find(id);
    // A null child count becomes 0; TaskRelatedManager.update recomputes it from the node's
    // children and shifts ancestor totals by the difference.
    TaskRelatedInfo add = new TaskRelatedInfo(item.getTask().getId(),null,item.getTask().getAbudget(),item.getTask().getUpdatedate());
    TaskRelatedManager.getInstance().update(add);
  }
  
  /**
   * invalidateWhenMove
   * @param id String
   * @param oldParent String
   * @param newParent String
   * @throws GranException
   */
  public void invalidateWhenMove(String id, String oldParent, String newParent) throws GranException {
    log.call("invalidateWhenMove");
    // Dropped first so find builds a new item before the tree is changed.
    invalidateTask(id);  
    TaskCacheItem item = find(id);
    TaskRelatedInfo add = new TaskRelatedInfo(item.getTask().getId(),null,item.getTask().getAbudget(),item.getTask().getUpdatedate());
    // Re-hangs the subtree under newParent and adds its totals to the new ancestors.
    TaskRelatedManager.getInstance().move(add,oldParent,newParent);
    // The old parent is then reloaded and recomputed in the tree, and the new parent's cached item
    // is dropped so the next find rebuilds it.
    invalidateWhenUpdate(oldParent);
    invalidateTask(newParent);
  }

  /**
   * invalidateAttachments
   * @param id String
   * @throws GranException
   */
  public void invalidateAttachments(String id) throws GranException {
    log.call("invalidateAttachments");
    TaskCacheItem item = this.get(id);
    // Only a cached item is changed; a miss loads nothing.
    if (item != null) item.invalidateAttachments();  
  }

  /**
   * invalidateWhenInsert
   * @param id String
   * @throws GranException
   */
  public void invalidateWhenInsert(String id) throws GranException {
    log.call("invalidateWhenInsert");
    // The task must have a parent, since the parent's id places the new node in the tree.
    TaskCacheItem item = find(id);
    TaskRelatedInfo add = new TaskRelatedInfo(item.getTask().getId(),null,item.getTask().getAbudget(),item.getTask().getUpdatedate());
    // Adding the node also adds its budget and one to the count of each ancestor.
    TaskRelatedManager.getInstance().add(item.getTask().getParent().getId(),add);
  }

  /**
   * Constructor TaskCacheManager
   * @throws GranException
   */
  private TaskCacheManager() throws GranException {
    try {
      // Opens the JCS region named taskCache; any failure becomes a GranException with a fixed
      // message.
      taskCache = JCS.getInstance("taskCache");
    } catch (Exception e) {
      throw new GranException("Task JCS cache initialization failed");
    }    	
  }
  
}
