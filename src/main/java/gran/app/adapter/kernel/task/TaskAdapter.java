/*
 * Declares the task operations each adapter in TaskAdapterManager supplies. Many methods end with
 * a parameter that TaskAdapterManager fills with the previous adapter's result, null or 0 for the
 * first adapter. Each return value is then passed on to the next adapter.
 */
package gran.app.adapter.kernel.task;

import gran.app.adapter.kernel.KernelAdapter;
import gran.app.filter.FValue;
import gran.app.slider.Slider;
import gran.exception.CantCreateTaskException;
import gran.exception.GranException;
import gran.model.Task;
import gran.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Kernel operations on tasks and the task tree.
 */
public interface TaskAdapter extends KernelAdapter {

	public void saveTaskImpl(String taskID, String shortName, String name, String desc, String budgetStr,
			String budgetFormat, String deadlineStr, String categoryID, String priorityID, String parentID,
			String userID, String handlerID, boolean post_message) throws CantCreateTaskException, GranException;

	/**
	 * parentTask receives the Task returned by the previous adapter in TaskAdapterManager.newTask,
	 * null for the first adapter.
	 */
	public Task newTaskImpl(String parentTaskId, String userID, String categoryId, String name, Task parentTask)
			throws GranException;

	public void deleteTasksImpl(String[] taskIDS) throws GranException;

	/**
	 * May throw any Exception; TaskAdapterManager.getTaskList passes a GranException on unchanged
	 * and wraps every other exception.
	 */
	public Slider getTaskListImpl(String parentID, String userID, FValue fvalue, boolean top_level,
			boolean show_all, int pageNumber, String sortOrder, Slider prevSlider) throws Exception;

	/**
	 * TaskAdapterManager.findByShortName passes null for userID.
	 */
	public String findByShortNameImpl(String shortName, String userID) throws GranException;

	/**
	 * TaskAdapterManager.findByName passes null for projectID.
	 */
	public String findByNameImpl(String userID, String taskName, String projectID) throws GranException;

	public String findByNumberImpl(String taskNumber, String userID) throws GranException;

	public Collection getPossibleParentListImpl(String taskID, Collection candidates, Collection taskCachedList)
			throws GranException;

	/**
	 * pt carries the previous adapter's count, 0 for the first.
	 */
	public int containSubtaskImpl(String taskID, int pt) throws GranException;

	/**
	 * Returns the TaskCacheItems from taskRoot (or the tree root for null) down to taskCurrent, or
	 * null when taskCurrent is not under taskRoot.
	 */
	public ArrayList getTaskChainImpl(String taskRoot, String taskCurrent, ArrayList retVal) throws GranException;

	public ArrayList getTaskIdChainImpl(String taskRoot, String taskCurrent, ArrayList retVal) throws GranException;

	public Collection getProjectListImpl(String userID, Collection taskCache) throws GranException;

	public HashSet allowedChildsImpl(String parentID, String userID, HashSet retVal) throws GranException;

	public HashSet allowedChildsWithSubtasksImpl(String parentID, String userID, HashSet retVal) throws GranException;

	public String getProjectNameImpl(String taskID, String userID) throws GranException;

	public Collection getChildrenIdCollectionImpl(String taskID, Collection retVal) throws GranException;

	public Collection getChildsHashImpl(String taskID, Collection retVal) throws GranException;

	public Collection getUsersImpl(String taskID, Collection coll) throws GranException;

	/**
	 * flag carries the previous adapter's count, 0 for the first.
	 */
	public int getMessageCountImpl(String taskID, int flag) throws GranException;

	/**
	 * Has no parameter for an earlier result, so when several adapters run,
	 * TaskAdapterManager.findTask returns only the last adapter's answer.
	 */
	public String findTaskImpl(String taskName, User user, String userID) throws GranException;
}
