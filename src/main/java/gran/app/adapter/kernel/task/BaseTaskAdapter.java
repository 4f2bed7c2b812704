/*
 * Implements the task kernel operations on Hibernate sessions and the task and user caches:
 * updating, creating and deleting tasks, paging task lists, finding tasks by short name, number or
 * name, and walking parent chains to answer hierarchy and access questions. Every method that
 * reads or writes the database opens its own Session and closes it in a finally block. Writes run
 * in a transaction that is rolled back when the work inside it throws, and the error is then
 * rethrown. Access checks pair viewAllowedByACL with Pruser rows whose acl is 1.
 */
package gran.app.adapter.kernel.task;

import gran.app.Config;
import gran.app.Defaults;
import gran.app.TaskNumerator;
import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.filter.TaskList;
import gran.app.slider.Slider;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.CantCreateTaskException;
import gran.exception.GranException;
import gran.model.Category;
import gran.model.Longtext;
import gran.model.Priority;
import gran.model.Status;
import gran.model.Task;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Base task implementation kernel adapter
 */
public class BaseTaskAdapter implements TaskAdapter {

	/**
	 * Shared by every method for debug tracing and, in getTaskListImpl and getTaskChainImpl, for
	 * assertVal sanity checks.
	 */
	private static Logger log = new Logger(BaseTaskAdapter.class);

	/** Init. There is nothing to init at startup */
	public boolean init() {
		return true;
	}

	/** Returns Adapter desription */
	public String getDescription() {
		return "Base Task Kernel Adapter";
	}// end getDescription()

	/** Saves task to DB. Task have to exists in DB */
	public void saveTaskImpl(
		String taskID,
		String shortName,
		String name,
		String desc,
		String budgetStr,
		String budgetFormat,
		String deadlineStr,
		String categoryID,
		String priorityID,
		String parentID,
		String userID,
		String handlerID,
		boolean post_message)
		throws CantCreateTaskException, GranException {
		// Updates an existing task in one transaction, then works outside it: deletes the replaced
		// longtext, invalidates the cache as a move or an update, optionally notifies step
		// recipients, and reindexes the task. Any exception, including the GranException from a
		// rolled-back transaction, reaches the caller wrapped in CantCreateTaskException.
		log.debug("saveTask called");

		try {
			// Parsing runs before the session opens, so a failure here leaves the database
			// untouched.
			Double budget = new HourFormatter(budgetStr, budgetFormat).DoubleValue();

			// The acting user's timezone and locale drive the DateFormatter that parses
			// deadlineStr, so the same text can give different instants for users in different
			// zones.
			User user = UserCacheManager.getInstance().find(userID).getUser();

			String timezone = user.getTimezone();
			String locale = user.getLocale();

			DateFormatter df = new DateFormatter(timezone, locale);

			// создаем longtext, если нужно, и очищаем desc
			String ltID = null;
			// A description over 2000 characters is stored as a separate Longtext created before
			// the session opens, and desc is nulled so the task column stays empty; for example
			// 2001 characters go to a longtext while exactly 2000 stay inline.
			if (desc != null && desc.length() > 2000) {
				ltID = AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(
					desc);
				desc = null;
			}
			
			// Filled inside the transaction but used only after it succeeds, so the previous
			// longtext is deleted only once the task no longer points at it.
			String oldLtID = null;
			
			Session session =
				Config.getInstance().getSessionFactory().openSession();
				Transaction tx = session.beginTransaction();
			Task task = null;
			Task ptask = null;
			Priority priority = null;
			String oldParentID = null;
			try {
				// session.load may hand back a proxy; a missing task id surfaces as an exception
				// when the task is first used, which lands in the catch below and rolls back.
				task = (Task) session.load(Task.class, taskID);

				// A task cannot be its own parent; treating that request as no parent keeps the
				// existing parent and avoids a one-task cycle.
				if (taskID.equals(parentID)) {
					parentID = null;
				}

				// The new parent comes from the task cache rather than this session; a null or
				// empty parentID leaves ptask null, so the parent is left unchanged.
				if (parentID != null && !parentID.equals("")) {
					ptask =
						TaskCacheManager.getInstance().find(parentID).getTask();
				}

				Category category =
					(Category) session.load(Category.class, categoryID);

				// Remembered before any change so the cache step after commit can tell a move from
				// a plain update.
				if (task.getParent() != null) {
					oldParentID = task.getParent().getId();
				}

				// Without an explicit priority the default priority of the category's workflow is
				// used; when that default is also null, priority stays null and setPriority below
				// clears the task's priority.
				if (priorityID != null && !priorityID.equals("")) {
					priority =
						(Priority) session.load(Priority.class, priorityID);
				} else {
					Priority defPriority =
						Defaults.getPriority(
							((Category) session.load(
								Category.class,
								categoryID)).getWorkflow().getId());
					if (defPriority != null) {
						log.debug("priority is null; use default");
						priority =
							(Priority) session.load(
								Priority.class,
								Defaults.getPriority(
									((Category) session.load(
										Category.class,
										categoryID)).getWorkflow().getId()).getId());
					}
				}

				task.setShortname(shortName);
				task.setName(name);
				task.setDescription(desc);
				

				// The old longtext is always detached, even when the new description is short, so
				// a save with a 100-character desc moves the text inline and drops the longtext.
				if (task.getLongtext() != null){
					oldLtID = task.getLongtext().getId();
					task.setLongtext(null);
				}
				
				// привязываем новый longtext
				if (ltID != null) {
					task.setLongtext(
						(Longtext) session.load(Longtext.class, ltID));
				}

				task.setBudget(budget);

				if (deadlineStr != null && !deadlineStr.equals("")) {
					task.setDeadline(df.parse(deadlineStr));
				} else {
					task.setDeadline(null);
				}

				// Unlike the deadline, which is cleared when blank, a null handlerID keeps the
				// current handler.
				if (handlerID != null)
					task.setHandler(
						UserCacheManager.getInstance().find(handlerID).getUser());

				task.setUpdatedate(new Timestamp(System.currentTimeMillis()));

				task.setCategory(category);

				task.setPriority(priority);

				// The parent is only replaced when one was resolved; blank or self-referencing
				// parentIDs keep the old parent.
				if (ptask != null) { //move here
					task.setParent(ptask);
				}

				// Flush writes the pending changes before commit; both sit inside the try, so a
				// failure in either rolls the transaction back.
				session.flush();

				// commiting changes
				tx.commit();

			} catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			} finally {
				session.close();
			}
			
			//sucessfully saved task to base
			//delete old long text object
			if (oldLtID != null){
				// Runs only after a successful commit, because an exception above jumps straight
				// to the outer catch.
				AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(oldLtID);
			}
			
			// remove from cache

			if (oldParentID != null
				&& oldParentID.equals(parentID) == false
				&& ptask != null) {
				// Example: old parent "A" and new parent "B" call invalidateWhenMove(id, "A",
				// "B"); a new parent equal to "A", a blank parent, or a task that had no parent
				// before all take the update path.
				TaskCacheManager.getInstance().invalidateWhenMove(
					task.getId(),
					oldParentID,
					ptask.getId());
			} else {
				TaskCacheManager.getInstance().invalidateWhenUpdate(
					task.getId());
			}

			if (parentID != null) {
				if (parentID.equals("")) {
					parentID = null;
				}
			}

			//send message to all step recepients
			if (post_message && Config.getInstance().isSendMail()) {
				// Notification happens only when the caller asks for it and Config enables mail;
				// each recipient id from the step adapter gets one sendNotification call, and a
				// null collection sends nothing. Reindexing follows whether or not mail was sent.
				Collection steps =
					AdapterManager.getInstance().getStepAdapterManager().getAllowedMsgRecepient(
						taskID,
						null);

				if (steps != null) {

					log.debug("Total Recepients: " + steps.size());
					Iterator it = steps.iterator();
					while (it.hasNext()) {
						AdapterManager.getInstance().getStepAdapterManager().sendNotification(
							null,
							taskID,
							(String) it.next(),
							false); //myaccess = null - we dont need this right info to send notification
					}
				}
			}

			// Save changes to index
			AdapterManager.getInstance().getIndexAdapterManager().reIndexTask(
				taskID);
		} catch (Exception e) {
			throw new CantCreateTaskException(e);
		}

	} // end saveTask()












	/**
		 * Creates new task
		 */
		public Task newTaskImpl(
			String parentTaskId, //id родительской задачи
			String userID, //id пользователя
			String categoryId, //id проекта (категории)
			String name, //наименование задачи
			Task parentTask)
			throws GranException {
			
			// Creates a task under parentTaskId in the given category, with the start status of
			// the category's workflow, that workflow's default priority, the parent's deadline and
			// the next task number. After the commit the cache and the search index are told about
			// the new id.
			log.debug("newTask called");

			try {

				Session session = Config.getInstance().getSessionFactory().openSession();
				Transaction tx = session.beginTransaction();

				Task parent = null;
				String newTaskID;
				Task task;

				try {
					// define task (here - new task) as followers of parentTaskId
					parent = TaskCacheManager.getInstance().find(parentTaskId).getTask();

					User user = UserCacheManager.getInstance().find(userID).getUser();
					// get category by categoryId
					Category category = (Category) session.load(Category.class, categoryId);
					// May be null when the workflow has no default; the task is then saved without
					// a priority.
					Priority priority = Defaults.getPriority(category.getWorkflow().getId());
					// generating new taskId
					newTaskID = (String) new UUIDHexGenerator().generate(null, null);
					log.debug("new task id " + newTaskID);

					// getting the StartStatus for current task on the base of workflow for its category
					String workflowId = category.getWorkflow().getId();
					// A workflow with no start status cannot create tasks; the thrown
					// GranException rolls the transaction back and reaches the caller wrapped
					// again.
					String statusId =
						AdapterManager.getInstance().getWorkflowAdapterManager().getStartStatus(
							workflowId);
					if (statusId == null) {
						throw new GranException("Workflow for category " + category.getWorkflow().getName() + " has no start (initial) state");
					}
					session.flush();
					// create new Task object and setting its parameters
					task =
						new Task(
							newTaskID,
							name,
							category,
							(Status) session.load(Status.class, statusId),
							null,
							user,
							null,
							parent);
					task.setSubmitdate(new Timestamp(System.currentTimeMillis()));
					task.setUpdatedate(new Timestamp(System.currentTimeMillis()));
					// The new task inherits the parent's deadline; parentTaskId must resolve to a
					// cached task, otherwise the exception rolls back.
					task.setDeadline(parent.getDeadline());
					
					task.setPriority(priority);
					// Numbers are stored as strings, which is how findByNumberImpl later matches
					// them.
					task.setNumber(TaskNumerator.getInstance().getNextTaskNumber() + "");
					
					session.flush();
					session.save(task);

					// commiting here (!)
					tx.commit();
				} catch (Exception e) {
					tx.rollback();
					throw new GranException(e);
				} finally {
					session.close();
				}
				// refresh the cache for the new task
				TaskCacheManager.getInstance().invalidateWhenInsert(newTaskID);

				// Update Index information
				AdapterManager.getInstance().getIndexAdapterManager().indexTask(
					newTaskID);
				return task;
			} catch (GranException e) {
				// GranExceptions, including the missing start status case, are rewrapped; any
				// other exception becomes a CantCreateTaskException that carries no cause.
				throw new GranException(e);
			} catch (Exception e) {
				throw new CantCreateTaskException();
			}

		} // end newTask()

	/** Delete tasks from DB and cache */
	public void deleteTasksImpl(String[] taskIDS) throws GranException {
		// Each id is deleted in its own session and transaction, so a failure stops the loop but
		// leaves earlier ids deleted; a null array does nothing.
		log.debug("deleteTasks called");

		if (taskIDS == null)
			return;

		for (int i = 0; i < taskIDS.length; i++) {
			try {
				Session session =
					Config.getInstance().getSessionFactory().openSession();
				try {
					Transaction tx = session.beginTransaction();
					Task task = null;
					try {
						task = (Task) session.load(Task.class, taskIDS[i]);

						// сбрасываем проект по умолчанию у пользователей,
						// для которых это задание является project root
						Iterator it = task.getDefaultProjectSet().iterator();
						// Before the delete, every user in the task's default-project set has that
						// default cleared and their cached entry invalidated.
						while (it.hasNext()) {
							User defUser = (User) it.next();
							defUser.setDefaultProject(null);
							UserCacheManager.getInstance().invalidateUser(
								defUser.getId());
						}

						// After the flush, the index entry, attachments and cache entry are
						// removed before commit, all inside the same try whose catch rolls back.
						session.delete(task);
						session.flush();

						// Report removal to Index module
						AdapterManager
							.getInstance()
							.getIndexAdapterManager()
							.deleteTask(
							taskIDS[i]);

						// remove all attachment to this task
						AdapterManager
							.getInstance()
							.getAttachmentAdapterManager()
							.deleteAllAttachments(
							taskIDS[i]);

						// remove task from the cache
						TaskCacheManager.getInstance().invalidateWhenRemove(
							taskIDS[i]);
					} catch (Exception e) {
						// Rolls back and names the task when it was loaded, else the raw id; the
						// original cause is not kept.
						tx.rollback();
						throw new GranException(
							"Task "
								+ (task != null ? task.getName() : taskIDS[i])
								+ " could not be deleted");
					}
					tx.commit();
				} finally {
					session.close();
				}
			} catch (Exception e) {
				// Only the message survives, so callers see for example "Task X could not be
				// deleted" as a new GranException.
				throw new GranException(e.getMessage());
			}
		} // end for
	} // end deleteTasks()

	/**
	 * Retrives tasks list for specified joinRequest object
	 * 
	 * @param parentID
	 *            Parent task ID for tasks list building
	 * @param userID
	 *            userID
	 * @param fvalue
	 *            List of filters
	 */
	public Slider getTaskListImpl(
		String parentID,
		String userID,
		FValue fvalue,
		boolean top_level,
		boolean show_all,
		int pageNumber,
		String sortOrder,
		Slider prevSlider)
		throws Exception {

		// Builds the filtered task list for parentID and the user through TaskList, then wraps it
		// in a Slider positioned at pageNumber with sortOrder.
		log.debug("getTaskList called");
		Task parentTask = TaskCacheManager.getInstance().find(parentID).getTask();
			User user = UserCacheManager.getInstance().find(userID).getUser();

			log.assertVal(parentTask != null, "Task is null");

			//onpage filter
			String onpageStr = fvalue.get(FValue.ONPAGE);
			log.debug("onPageStr=" + onpageStr);

			int onpageNumber;
			// Page size comes from the ONPAGE filter, defaulting to 20; "50" gives 50 per page,
			// and non-numeric text throws NumberFormatException out of the method.
			if (onpageStr != null && !onpageStr.equals("")) {
				onpageNumber = new Integer(onpageStr).intValue();
			} else {
				onpageNumber = 20;
			}

			TaskList jr =
				new TaskList(parentTask.getId(), user.getId());
			// show_all is passed through; the third argument is fixed at false.
			Collection taskList =
				jr.getTaskList(fvalue, show_all, false);

			Slider slider =
				new Slider(taskList, onpageNumber, parentTask.getId(), sortOrder);
			slider.setPage(pageNumber);

			return slider;
	}

	/**
	 * Finds task with specified shortname
	 * 
	 * @param shortName
	 *            Shortname to search task
	 */
	public String findByShortNameImpl(String shortName, String userID)
		throws GranException {
		try {
			// Returns the id of the first row whose shortname equals the argument exactly; with
			// duplicate short names the database decides which comes first, and no match gives
			// null.
			log.debug("findByShortName called for " + shortName);

			if (shortName == null)
				return null;

			Session session =
				Config.getInstance().getSessionFactory().openSession();
			try {
				List tasks =
					session
						.find(
						"select t.id from t in class gran.model.Task where t.shortname=?",
						shortName,
						Hibernate.STRING);

				if (tasks.size() <= 0) {
					return null;
				}

				return (String) tasks.get(0);
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Find task with specified name among the projects available to the user
	 */
	public String findByNameImpl(String userID, String taskName, String projectID)
		throws GranException {

		// Only projects the user can see, from getProjectList, are searched, by exact
		// case-sensitive name; the first match in that collection's order wins, and a null or
		// empty collection gives null.
		Collection col =
			AdapterManager.getInstance().getTaskAdapterManager().getProjectList(
				userID);

		if ((col != null) && (!col.isEmpty())) {
			Iterator it = col.iterator();

			while (it.hasNext()) {
				TaskCacheItem tci = (TaskCacheItem) it.next();
				if (tci.getTask().getName().equals(taskName)) {
					return tci.getTask().getId();
				}
			}
		}

		return null;
	} // end findByName()

	/** Find task by number */
	public String findByNumberImpl(String taskNumber, String userID)
		throws GranException {
		try {
			// Task numbers are matched as strings, so "42" finds the task whose number column is
			// "42"; duplicates resolve to the database's first row.
			log.debug("findByNumber called");

			if (taskNumber == null)
				return null;

			Session session =
				Config.getInstance().getSessionFactory().openSession();
			try {
				List tasks =
					session
						.find(
						"select t.id from t in class gran.model.Task where t.number=?",
						taskNumber,
						Hibernate.STRING);

				if (tasks.size() <= 0) {
					return null;
				}

				return (String) tasks.get(0);
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Retrives possible parents list for specified task. Returs TaskCacheItem
	 * Collection
	 * 
	 * @param taskID
	 *            TaskID
	 */
	public Collection getPossibleParentListImpl(
		String taskID,
		Collection candidates,
		Collection taskCachedList)
		throws GranException {

		try {
			log.debug("getPossibleParentList called");

			// A candidate is kept only if it is not inside taskID's subtree, is neither the task
			// itself nor its current parent, and the categories allowed under it include the
			// task's own category.
			Collection cacheItems = new ArrayList();
			TaskCacheItem cacheItem = TaskCacheManager.getInstance().find(taskID);

			Iterator it = candidates.iterator();
			while (it.hasNext()) {

				TaskCacheItem tci = (TaskCacheItem) it.next();

				//проверяем, что задача не внутри текущей
				ArrayList chain =
					AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(
						taskID,
						tci.getTask().getId());
				// A null chain from getTaskChain(taskID, candidate) means no ancestor of the
				// candidate is taskID, so moving the task under it cannot create a cycle.
				if (chain == null) {
					//проверяем, что задача в подходящей категории
					if (tci.getTask().getId().equals(taskID) == false) {
						// A root task has no current parent to skip.
						if (cacheItem.getTask().getParent() == null || tci.getTask().getId().equals(cacheItem.getTask().getParent().getId()) == false) {
							Collection categories =
								AdapterManager.getInstance().getCategoryAdapterManager().availableCategoryList(
									tci.getTask().getId(),
									null);
							if (categories.contains(cacheItem.getCategory())) {
								cacheItems.add(tci);
							}
						}
					}
				}
			}

			return cacheItems;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/** Возвращает количество подзадач задачи с данным ID */

	public int containSubtaskImpl(String taskID, int pt) throws GranException {

		try {
			log.debug("containSubtask called");

			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				// Counts direct children only, matching the parent column against taskID; deeper
				// descendants are not counted.
				List list = session.find("select count(t.id) from t in class gran.model.Task where t.parent=?", taskID, Hibernate.STRING);
				
				return ((Integer)list.get(0)).intValue();
				
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}

		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	//gets the list of all the tasks in the task's chain
	//that is, taskCurrent IN taskRoot, taskRoot's parent IN taskROOT, taskPara IN taskParaParent and so on 
	//returns null if taskCurrent is not in a taskRoot's chain 
	public ArrayList getTaskChainImpl(
		String taskRoot,
		String taskCurrent,
		ArrayList retVal)
		throws GranException {
		try {
			// Walks parent links through the task cache, inserting each item at the front, so the
			// list runs from the highest ancestor reached down to taskCurrent. With taskRoot null
			// it climbs to the top: for A > B > C, (null, "C") gives [A, B, C]. With a root it
			// stops when a parent equals the root, which is excluded: ("A", "C") gives [B, C],
			// while ("C", "A") or ("C", "C") reach the top and give null.
			ArrayList tci_array = new ArrayList();

			// A null taskCurrent gives an empty list rather than null.
			if (taskCurrent == null)
				return tci_array;

			String currentTaskID = taskCurrent;
			while (true) {
				TaskCacheItem tci =
					TaskCacheManager.getInstance().find(currentTaskID);

				// sanity check
				log.assertVal(tci != null, "tci is null");

				tci_array.add(0, tci);
				currentTaskID = null;

				if (tci.getTask().getParent() != null) {
					currentTaskID = tci.getTask().getParent().getId();
				}

				// Without a root, a missing or empty parent id ends the walk normally at the top
				// of the tree.
				if (
					(
						(currentTaskID == null)
							|| currentTaskID.equals("")
							|| currentTaskID.length() == 0)
						&& taskRoot == null)
					break;

				// With a root, running out of parents before meeting it means taskCurrent is
				// outside the root's subtree, signalled by a null result.
				if (taskRoot != null) {
					if (currentTaskID != null) {
						if (currentTaskID.equals("")
							|| currentTaskID.length() == 0) {
							tci_array = null;
							break;
						}
					} else {
						tci_array = null;
						break;
					}
				}
				// currentTaskID is non-null here whenever taskRoot is set, because the block above
				// breaks otherwise.
				if (taskRoot != null && currentTaskID.equals(taskRoot))
					break;
			}
			return tci_array;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Same walk and results as getTaskChainImpl, but collects task ids instead of cache items and
	 * has no null check on each cache lookup.
	 */
	public ArrayList getTaskIdChainImpl(
		String taskRoot,
		String taskCurrent,
		ArrayList retVal)
		throws GranException {

		try {
			ArrayList taskChain = new ArrayList();

			if (taskCurrent == null)
				return taskChain;

			String currentTaskID = taskCurrent;

			while (true) {
				TaskCacheItem tci =
					TaskCacheManager.getInstance().find(currentTaskID);

				taskChain.add(0, tci.getTask().getId());

				currentTaskID = null;
				if (tci.getTask().getParent() != null) {
					currentTaskID = tci.getTask().getParent().getId();
				}
				if (
					(
						(currentTaskID == null)
							|| currentTaskID.equals("")
							|| currentTaskID.length() == 0)
						&& taskRoot == null)
					break;

				if (taskRoot != null) {
					if (currentTaskID != null) {
						if (currentTaskID.equals("")
							|| currentTaskID.length() == 0) {
							taskChain = null;
							break;
						}
					} else {
						taskChain = null;
						break;
					}
				}
				if (taskRoot != null && currentTaskID.equals(taskRoot))
					break;
			}

			return taskChain;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Retrives Project (root) list for specified user.
	 * 
	 * @param userID
	 *            User
	 */
	public Collection getProjectListImpl(String userID, Collection taskCache)
		throws GranException {
		log.debug("getProjectList called:" + userID);
		try {

			// Sorting relies on the natural ordering of the returned TaskCacheItem objects.
			List allowedProjects = getAllowedProjects(userID);
			Collections.sort(allowedProjects);

			return allowedProjects;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/** Retrives allowed child task list */

	public HashSet allowedChildsImpl(
		String parentID,
		String userID,
		HashSet retVal)
		throws GranException {
		log.debug("allowedChilds called:" + parentID + ':' + userID);

		HashSet allowedList = new HashSet();
		Collection allHavingDirectAccess;

		TaskCacheItem tci = TaskCacheManager.getInstance().find(parentID);

		// With view access through the ACL, all direct children are returned. Otherwise, only
		// tasks the userID has direct access to are returned, and only those that lie inside this
		// task's subtree, represented by the first item of their chain.
		if (AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(parentID, userID)){
			// With view rights the result is every direct child from the cache, looked up by its
			// id string.
			Iterator it = tci.getChildren().iterator();
			while (it.hasNext()) {
				allowedList.add(
					TaskCacheManager.getInstance().find(it.next().toString()));
			}
			return allowedList;
		} else {

			allHavingDirectAccess = hasDirectAccess(userID);

			Iterator it = allHavingDirectAccess.iterator();

			while (it.hasNext()) {
				String taskID = ((Task) it.next()).getId();
				ArrayList accessList =
					AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(
						parentID,
						taskID);
				if (accessList != null) {
					// The chain's first item is the child of parentID that leads down to the
					// direct-access task; for P > A > B with access only on B, A is returned.
					// Being a HashSet, several such tasks under A add A once, as far as
					// TaskCacheItem equality allows.
					allowedList.add((TaskCacheItem) accessList.get(0));
				}
			}
			return allowedList;
		}
	}

	/** Retrives allowed child task list with it's subtasks */
	public HashSet allowedChildsWithSubtasksImpl(
		String parentID,
		String userID,
		HashSet retVal)
		throws GranException {
		log.debug(
			"allowedChildsWithSubtasks called:" + parentID + ':' + userID);

		HashSet allowedList = new HashSet();
		Collection allHavingDirectAccess = null;

		if (
			AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(parentID, userID)) {

			// With view rights the whole subtree below parentID is returned, not just its direct
			// children.
			Iterator it = getChilds(parentID).iterator();
			while (it.hasNext()) {
				allowedList.add(TaskCacheManager.getInstance().find((String) it.next()));
			}

			return allowedList;
		} else {

			allHavingDirectAccess = hasDirectAccess(userID);

			Iterator it = allHavingDirectAccess.iterator();
			while (it.hasNext()) {

				String taskID = ((Task) it.next()).getId();

				ArrayList accessList =
					AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(parentID, taskID);

				if (accessList != null) {

					// Each direct-access task inside parentID's subtree is added with its full
					// subtree, but not the tasks between it and parentID; for P > A > B with
					// access on B the result is B and B's descendants, without A.
					TaskCacheItem tci = TaskCacheManager.getInstance().find(taskID);
					allowedList.add(tci);

					Iterator it_temp = getChilds(taskID).iterator();
					while (it_temp.hasNext()) {
						allowedList.add(TaskCacheManager.getInstance().find((String) it_temp.next()));
					}
				}
			}
			return allowedList;
		}
	}

	//returns all the childs of a task (the whole subtree)
	private final Collection getChilds(String taskID) throws GranException {

		// Recurses depth-first, adding each child id followed by that child's own descendants, so
		// ids come in pre-order; a task whose cache item reports no subtasks yields an empty list.
		ArrayList allChilds = new ArrayList();
		TaskCacheItem tci = null;

		tci = TaskCacheManager.getInstance().find(taskID);

		//если задача не имеет подзадач
		if (!tci.hasSubtasks()) {
			return allChilds;
		}

		Iterator it = tci.getChildren().iterator();
		while (it.hasNext()) {
			String taskID_temp = it.next().toString();
			allChilds.add(taskID_temp);

			Iterator it_temp = getChilds(taskID_temp).iterator();
			while (it_temp.hasNext()) {
				allChilds.add((String) it_temp.next());
			}
		}

		return allChilds;
	}

	//for a given userID returns all the tasks, for which the user has definite privileges (DiectAccess)
	private final List hasDirectAccess(String userID) throws GranException {
		log.debug("hasDirectAccess called:" + userID);
		try {
			Session session =
				Config.getInstance().getSessionFactory().openSession();
			try {
				// Returns Task entities, not ids, from Pruser rows with acl = 1 for the user;
				// callers read only their ids after the session has closed.
				List Projects =
					session.find(
						"select p.task from p in class gran.model.Pruser where p.acl = 1 and p.user = ?",
						userID,
						Hibernate.STRING);
				return Projects;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/** gets the name of a project inside a task */

	public String getProjectNameImpl(String taskID, String userID) throws GranException {

		// A chain with no root runs from the top ancestor down to taskID, so the last non-empty
		// shortname seen belongs to the nearest ancestor, or the task itself, that has one. For [A
		// "PRJ", B "", C null] the result is "PRJ"; with B "SUB" it is "SUB"; with none it is
		// "ROOT".
		Collection taskChain = AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(null, taskID);

		Iterator it = taskChain.iterator();

		String currentProjectName = "ROOT";
		TaskCacheItem tci = null;

		while (it.hasNext()) {

			tci = (TaskCacheItem) it.next();
			String projectName =
				tci.getTask().getShortname();
			if (projectName != null && !projectName.equals("")) {
				currentProjectName =
					projectName; //выходим на название проекта
			}
		}

		return currentProjectName;
	}

	/** Retrives childrens id Collection  */
	public Collection getChildrenIdCollectionImpl(
		String taskID,
		Collection retVal)
		throws GranException {
		// Returns every descendant id through getChilds, not just the direct children.
		return getChilds(taskID);
	}

	/** Retrives childrens of specified task*/
	public Collection getChildsHashImpl(String taskID, Collection retVal)
		throws GranException {
		try {
			log.debug("getChildsHashImpl called");
			Collection childs = new ArrayList();

			Session session =
				Config.getInstance().getSessionFactory().openSession();
			try {
				// Unlike getChildrenIdCollectionImpl this reads only direct children, from the
				// database, and copies their ids while the session is open so the child set can
				// still be loaded.
				Task task = (Task) session.load(Task.class, taskID);
				Iterator it = task.getChildSet().iterator();

				while (it.hasNext()) {
					Task child = (Task) it.next();
					childs.add(child.getId());
				}
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}

			return childs;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	public Collection getUsersImpl(String taskID, Collection coll)
		throws GranException {

		try {
			Collection result = new ArrayList();

			Session session =
				Config.getInstance().getSessionFactory().openSession();
			try {
				// Collects ids of users holding a Pruser row with acl = 1 on the task, copied into
				// a new list.
				List list =
					session
						.find(
						"select u.id from u in class gran.model.User, p in class gran.model.Pruser where p.acl=1 and p.task=? and p.user = u.id",
						taskID,
						Hibernate.STRING);

				Iterator it = list.iterator();
				while (it.hasNext()) {
					result.add(((String) it.next()));
				}
				return result;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}

		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/** Returns number of messages of specified task */
	public int getMessageCountImpl(String taskID, int flag)
		throws GranException{
			int retVal = 0;
	
			try {
				Session session =
					Config.getInstance().getSessionFactory().openSession();
				try {
					// Counts messages attached through any Pruser row of the task; an empty result
					// leaves the count at 0.
					List list =  session.find("select count(m.id) from m in class gran.model.Message, p in class gran.model.Pruser where m.pruser=p.id and p.task =?", taskID, Hibernate.STRING);
									
					if (list.size() > 0)
						retVal = ((Integer)list.get(0)).intValue();
						
				} catch (Exception e) {
					throw new GranException(e);
				} finally {
					session.close();
				}
						
				return retVal;
			} catch (Exception e) {
				throw new GranException(e);
			}
		}
		
	public String findTaskImpl(String taskName, User user, String userID)
		throws GranException {
		String taskID = null;
		// Resolution order is short name, then number, then name among the user's projects,
		// stopping at the first hit; "42" matches a task whose short name is "42" before one
		// numbered 42. A null or empty taskName returns null without any lookup, and user must be
		// non-null once the name search is reached.
		if (taskID == null
			&& (taskName != null && taskName.length() != 0)) {
			taskID =
				AdapterManager
					.getInstance()
					.getTaskAdapterManager()
					.findByShortName(
					taskName);
		}

		if (taskID == null
			&& (taskName != null && taskName.length() != 0)) {
			// try to find task by number
			taskID =
				AdapterManager
					.getInstance()
					.getTaskAdapterManager()
					.findByNumber(
					taskName);
		}

		if (taskID == null
			&& (taskName != null && taskName.length() != 0)) {
			//try to find by name;
			taskID =
				AdapterManager.getInstance().getTaskAdapterManager().findByName(
					user.getId(),
					taskName);
		}
		return taskID;
	}
	
	//---------------------------------------------------
	//Private methods
	
	private final List getAllowedProjects(String userID) throws GranException{
		// Loads ids of all project tasks, whose category has isproject = 1 and whose status is not
		// finished (isfinish 0 or null), for every user alike, then keeps only those this user may
		// view by ACL, returned as cache items.
		List project_no_finish = new ArrayList();
		List project_finish = new ArrayList();
		
		try {
			Session session =
				Config.getInstance().getSessionFactory().openSession();
			try {
				project_no_finish =
					session.find(
						"select t.id from t in class gran.model.Task, c in class gran.model.Category, s in class gran.model.Status where t.category=c.id and c.isproject=1 and t.status = s.id and (s.isfinish=0 or s.isfinish is null)");
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}

			log.info("found " + project_no_finish.size() + " projects");

			List projectsList = new ArrayList();
			Iterator it = project_no_finish.iterator();
			while (it.hasNext()) {

				String newTaskID = (String) it.next();
				TaskCacheItem tci = TaskCacheManager.getInstance().find(newTaskID);

				//checking view access
				boolean viewAllowed =
					AdapterManager
						.getInstance()
						.getACLAdapterManager()
						.viewAllowedByACL(
						tci.getTask().getId(),
						userID);
				//if the user has view rights, adds it to the collection
				if (viewAllowed) {
					projectsList.add(tci);
				}
			}
			return projectsList;
		} catch (Exception e) {
			throw new GranException(e);
		}

	}

}
