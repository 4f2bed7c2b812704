/*
 * Runs each task operation over the adapters in one collection, in iteration order, so that order
 * decides which adapter has the last word. Queries start from null, or 0 for the counting methods,
 * and return that start value unchanged when no adapters are held. findByShortName, findByName,
 * findByNumber, getProjectName and findTask do not pass the running result on, so each adapter
 * answers on its own and the last answer wins. An exception from any adapter stops the loop and
 * leaves the effects of earlier adapters in place.
 */
package gran.app.adapter.kernel.task;

import gran.app.filter.FValue;
import gran.app.slider.Slider;
import gran.exception.CantCreateTaskException;
import gran.exception.GranException;
import gran.model.Task;
import gran.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Chains task adapters: query methods feed each adapter's result into the next and return the
 * last one; mutations go to every adapter. Arguments that callers do not pass (an unused user or
 * project id) are given as null.
 */
public class TaskAdapterManager {
	/**
	 * Kept as the reference given to the constructor; every element must be a TaskAdapter, or the
	 * cast throws ClassCastException.
	 */
	private Collection adapters;

	/**
	 * Every adapter gets the same arguments. saveTaskImpl returns nothing, so adapters cannot see
	 * each other's work through the call, and a CantCreateTaskException from one skips the rest.
	 */
	public void saveTask(String taskID, String shortName, String name, String desc, String budgetStr,
			String budgetFormat, String deadlineStr, String categoryID, String priorityID, String parentID,
			String userID, String handlerID, boolean post_message) throws CantCreateTaskException, GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			ad.saveTaskImpl(taskID, shortName, name, desc, budgetStr, budgetFormat, deadlineStr, categoryID,
					priorityID, parentID, userID, handlerID, post_message);
		}
	}

	public Task newTask(String parentTaskId, String userID, String categoryId, String name) throws GranException {
		Task o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.newTaskImpl(parentTaskId, userID, categoryId, name, o);
		}
		return o;
	}

	public void deleteTasks(String[] taskIDS) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			ad.deleteTasksImpl(taskIDS);
		}
	}

	/**
	 * The only method here that catches exceptions: getTaskListImpl is declared to throw any
	 * Exception, and this method narrows that to GranException.
	 */
	public Slider getTaskList(String parentID, String userID, FValue fvalue, boolean top_level, boolean show_all,
			int pageNumber, String sortOrder) throws GranException {
		Slider o = null;
		try {
			for (Iterator i = adapters.iterator(); i.hasNext();) {
				TaskAdapter ad = (TaskAdapter) i.next();
				o = ad.getTaskListImpl(parentID, userID, fvalue, top_level, show_all, pageNumber, sortOrder, o);
			}
		} catch (GranException e) {
			// Rethrown as it is, so callers still see the exact GranException subclass, which the
			// wrapping branch below would hide.
			throw e;
		} catch (Exception e) {
			// Every other exception, checked or runtime, is wrapped; a NullPointerException from
			// an adapter, for example, reaches the caller as a GranException.
			throw new GranException(e);
		}
		return o;
	}

	/**
	 * The null second argument fills findByShortNameImpl's userID slot, so no user is passed to
	 * the lookup.
	 */
	public String findByShortName(String shortName) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.findByShortNameImpl(shortName, null);
		}
		return o;
	}

	/**
	 * Here the null fills the projectID slot of findByNameImpl.
	 */
	public String findByName(String userID, String taskName) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.findByNameImpl(userID, taskName, null);
		}
		return o;
	}

	public String findByNumber(String taskNumber) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.findByNumberImpl(taskNumber, null);
		}
		return o;
	}

	public Collection getPossibleParentList(String taskID, Collection candidates) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getPossibleParentListImpl(taskID, candidates, o);
		}
		return o;
	}

	/**
	 * Starts at 0 and hands each adapter the previous count. With two adapters where the first
	 * returns 3, the second receives pt = 3, and the method returns whatever the second one
	 * returns.
	 */
	public int containSubtask(String taskID) throws GranException {
		int o = 0;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.containSubtaskImpl(taskID, o);
		}
		return o;
	}

	public ArrayList getTaskChain(String taskRoot, String taskCurrent) throws GranException {
		ArrayList o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getTaskChainImpl(taskRoot, taskCurrent, o);
		}
		return o;
	}

	public ArrayList getTaskIdChain(String taskRoot, String taskCurrent) throws GranException {
		ArrayList o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getTaskIdChainImpl(taskRoot, taskCurrent, o);
		}
		return o;
	}

	public Collection getProjectList(String userID) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getProjectListImpl(userID, o);
		}
		return o;
	}

	public HashSet allowedChilds(String taskID, String userID) throws GranException {
		HashSet o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.allowedChildsImpl(taskID, userID, o);
		}
		return o;
	}

	public HashSet allowedChildsWithSubtasks(String taskID, String userID) throws GranException {
		HashSet o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.allowedChildsWithSubtasksImpl(taskID, userID, o);
		}
		return o;
	}

	public String getProjectName(String taskID) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getProjectNameImpl(taskID, null);
		}
		return o;
	}

	public Collection getChildrenIdCollection(String taskID) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getChildrenIdCollectionImpl(taskID, o);
		}
		return o;
	}

	public Collection getChildsHash(String taskID) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getChildsHashImpl(taskID, o);
		}
		return o;
	}

	public Collection getUsers(String taskID) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getUsersImpl(taskID, o);
		}
		return o;
	}

	/**
	 * Chained the same way as containSubtask, through the flag parameter, starting from 0.
	 */
	public int getMessageCount(String taskID) throws GranException {
		int o = 0;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.getMessageCountImpl(taskID, o);
		}
		return o;
	}

	/**
	 * userID is passed straight through, unlike the lookups above that pass null in its place.
	 */
	public String findTask(String taskName, User user, String userID) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			TaskAdapter ad = (TaskAdapter) i.next();
			o = ad.findTaskImpl(taskName, user, userID);
		}
		return o;
	}

	public TaskAdapterManager(Collection adapters) {
		this.adapters = adapters;
	}
}
