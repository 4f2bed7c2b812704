/*
 * Tests the task, message, step and ACL adapter managers on tasks created under one project made
 * in setUp, reading results back through TaskCacheManager. Each test builds its own tasks, so none
 * depends on another's run order, and checks both the returned values and the cached Task objects.
 * The status, priority and resolution ids used are those of the seed data Fixture loads.
 */
package gran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.acl.ACLAdapterManager;
import gran.app.adapter.kernel.message.MessageAdapterManager;
import gran.app.adapter.kernel.step.StepAdapterManager;
import gran.app.adapter.kernel.task.TaskAdapterManager;
import gran.app.filter.FValue;
import gran.app.task.MstatusHandlerResolutionListItem;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Task;
import gran.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3, 4, 7 and 8 of the kernel: tasks, messages, workflow and ACL.
 */
public class TaskJobsTest {
	/**
	 * Task manager and project shared by every test.
	 */
	private static TaskAdapterManager tasks;
	private static Task project;

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.logon();
		tasks = AdapterManager.getInstance().getTaskAdapterManager();
		project = tasks.newTask("1", "1", "1", Fixture.unique("Project"));
	}

	private static Task find(String id) throws Exception {
		return TaskCacheManager.getInstance().find(id).getTask();
	}

	@Test
	public void tasksAndSubtasks() throws Exception {
		// Beta is created before Alpha so the name sort below is visible.
		Task parent = tasks.newTask(project.getId(), "1", "2", "Parent");
		Task beta = tasks.newTask(parent.getId(), "1", "2", "Beta");
		Task alpha = tasks.newTask(parent.getId(), "1", "2", "Alpha");
		assertEquals(beta.getId(), tasks.findByNumber(beta.getNumber()));
		// An unknown number gives null, not an exception.
		assertNull(tasks.findByNumber("no such number"));

		FValue fv = new FValue();
		fv.put(FValue.SORTORDER, "name");
		// Sorted by name, Alpha comes first though created second.
		List view = tasks.getTaskList(parent.getId(), "1", fv, false, false, 1, "name").getView();
		assertEquals(2, view.size());
		assertEquals("Alpha", ((TaskCacheItem) view.get(0)).getTask().getName());
		assertEquals("Beta", ((TaskCacheItem) view.get(1)).getTask().getName());

		// "2:30" in format "HH:MM" is 2 h 30 min, i.e. 2 + 30/60 = 2.5 hours.
		tasks.saveTask(beta.getId(), Fixture.unique("beta"), "Beta renamed", "text", "2:30", "HH:MM", "", "2", "3",
				null, "1", "1", false);
		Task read = find(beta.getId());
		assertEquals("Beta renamed", read.getName());
		assertEquals(2.5, read.getBudget().doubleValue(), 1e-9);
		assertEquals("3", read.getPriority().getId());
		assertEquals("1", read.getHandler().getId());
		assertEquals(parent.getId(), read.getParent().getId());

		// Moves Alpha under project, so parent keeps one child.
		tasks.saveTask(alpha.getId(), null, "Alpha", null, null, null, null, "2", null, project.getId(), "1", null, false);
		assertEquals(project.getId(), find(alpha.getId()).getParent().getId());
		assertEquals(1, tasks.getTaskList(parent.getId(), "1", fv, false, false, 1, "name").getView().size());

		// After deletion, numbers no longer resolve and parent has no children.
		tasks.deleteTasks(new String[] {beta.getId(), alpha.getId()});
		assertNull(tasks.findByNumber(beta.getNumber()));
		assertEquals(0, TaskCacheManager.getInstance().find(parent.getId()).getChildren().size());
	}

	@Test
	public void messagesMoveATaskThroughTheWorkflow() throws Exception {
		MessageAdapterManager messages = AdapterManager.getInstance().getMessageAdapterManager();
		Task task = tasks.newTask(project.getId(), "1", "2", "Messages");
		TaskCacheItem item = TaskCacheManager.getInstance().find(task.getId());
		assertEquals(0, item.getMessageCount().intValue());
		// "Accept" (New -> In progress); resolution 2 belongs to "Close", so it is not applied
		messages.addMessage(task.getId(), "1", "2", "accepted", "1", "30", "1", "2", null, null, "10", "0");
		assertEquals(1, item.getMessageCount().intValue());
		Task read = find(task.getId());
		assertEquals("2", read.getStatus().getId());
		assertEquals("1", read.getHandler().getId());
		assertNull(read.getResolution());
		// The "10" argument becomes the task's budget, 10 hours.
		assertEquals(10.0, read.getBudget().doubleValue(), 1e-9);

		// Actual budget sums the two messages: 1 h 30 min plus 0 h 45 min = 2.25 hours.
		messages.addMessage(task.getId(), "1", "3", "closed", "0", "45", null, "1", null, null, null, null);
		read = find(task.getId());
		assertEquals("3", read.getStatus().getId());
		assertEquals("1", read.getResolution().getId());
		// Closing clears the handler.
		assertNull(read.getHandler());
		assertEquals(2.25, TaskCacheManager.getInstance().find(task.getId()).getActualBudget().doubleValue(), 1e-9);

		// Both messages are listed for user "1".
		Collection list = AdapterManager.getInstance().getStepAdapterManager().listMessages(task.getId(), "1");
		List types = new ArrayList();
		for (Iterator it = list.iterator(); it.hasNext();) {
			types.add(((MessageCacheItem) it.next()).getMstatus().getName());
		}
		assertEquals(2, types.size());
		assertTrue(types.contains("Accept") && types.contains("Close"));
	}

	@Test
	public void workflowTransitionsAndHandlers() throws Exception {
		StepAdapterManager steps = AdapterManager.getInstance().getStepAdapterManager();
		Task task = tasks.newTask(project.getId(), "1", "2", "Workflow");
		// Workflow "1" starts tasks in status "1".
		assertEquals("1", AdapterManager.getInstance().getWorkflowAdapterManager().getStartStatus("1"));

		List names = new ArrayList();
		MstatusHandlerResolutionListItem close = null;
		for (Iterator it = steps.availableMstatus(task.getId(), "1").iterator(); it.hasNext();) {
			MstatusHandlerResolutionListItem item = (MstatusHandlerResolutionListItem) it.next();
			names.add(item.getName());
			if (item.getId().equals("3")) {
				close = item;
			}
			if (item.getId().equals("2")) {
				assertTrue(item.getHandlerList().contains("1"));
			}
		}
		// From the start status the available steps are exactly these three, in this order.
		assertEquals("[Accept, Close, Comment]", names.toString());
		// Close offers three resolutions but no handlers.
		assertEquals(3, close.getResolutionList().size());
		assertTrue(close.getHandlerList().isEmpty());
		assertTrue(steps.getHandlerListForTask(task.getId()).contains("1"));

		AdapterManager.getInstance().getMessageAdapterManager().addMessage(task.getId(), "1", "3", "closed", null,
				null, null, "1", null, null, null, null);
		// a closed task has no handlers
		assertTrue(steps.getHandlerListForTask(task.getId()).isEmpty());
		// After closing, only Comment and Reopen remain.
		Iterator it = steps.availableMstatus(task.getId(), "1").iterator();
		assertEquals("Comment", ((MstatusHandlerResolutionListItem) it.next()).getName());
		assertEquals("Reopen", ((MstatusHandlerResolutionListItem) it.next()).getName());
		assertFalse(it.hasNext());
	}

	@Test
	public void accessControl() throws Exception {
		ACLAdapterManager acl = AdapterManager.getInstance().getACLAdapterManager();
		User user = AdapterManager.getInstance().getUserAdapterManager().createUser("1", Fixture.unique("acl"), "ACL user", "5");
		Task task = tasks.newTask(project.getId(), "1", "2", "Granted");
		Task sub = tasks.newTask(task.getId(), "1", "2", "Granted sub");
		Task other = tasks.newTask(project.getId(), "1", "2", "Not granted");

		// A grant on task is inherited by sub but not by other.
		acl.addUserACL(task.getId(), user.getId());
		assertTrue(UserJobsTest.ids(acl.listUserACL(task.getId(), "1")).contains(user.getId()));
		assertTrue(UserJobsTest.ids(acl.listInheritedUserACL(sub.getId(), "1")).contains(user.getId()));
		assertTrue(UserJobsTest.ids(acl.listUnassignedUserACL(other.getId(), "1")).contains(user.getId()));
		assertFalse(UserJobsTest.ids(acl.listUnassignedUserACL(sub.getId(), "1")).contains(user.getId()));
		assertTrue(acl.viewAllowedByACL(sub.getId(), user.getId()));
		assertFalse(acl.viewAllowedByACL(other.getId(), user.getId()));
		try {
			// Revoking where no grant exists must fail.
			acl.deleteUserACLs(other.getId(), new String[] {user.getId()});
			fail("revoked a grant that does not exist");
		} catch (GranException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("could not be deleted"));
		}

		// After revoking, the user loses view access and drops off the list.
		acl.deleteUserACLs(task.getId(), new String[] {user.getId()});
		assertFalse(acl.viewAllowedByACL(task.getId(), user.getId()));
		assertFalse(UserJobsTest.ids(acl.listUserACL(task.getId(), "1")).contains(user.getId()));
	}
}
