/*
 * Renders filter "1" as a task list page would, with the administrator logged on in setUp. The
 * first test creates a task under "1" and builds the header and one line per task from TaskList.
 * It checks the task's name, id and number appear, then checks the add-message form, and that a
 * message-submitter condition filters no task. The second test clears status and submitter in the
 * database and sets a far deadline. It invalidates the cached task so it is reread, and checks
 * that the task is still listed and drawn.
 */
package gran.app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gran.app.Fixture;
import gran.app.adapter.AdapterManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.model.Task;
import gran.model.User;
import gran.app.session.SessionManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collection;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A task list of the seeded filter rendered by TaskListViewWeb, as a page builds it: the header
 * line, one line per task of TaskList, and the inline add-message form.
 */
public class TaskListViewWebTest {
	/**
	 * The user logged in by Fixture.logon, shared by both tests.
	 */
	private static User admin;

	@BeforeClass
	public static void setUp() throws Exception {
		admin = SessionManager.getInstance().getSessionContext(Fixture.logon()).getLoggedUser();
	}

	@Test
	public void rendersTheFilteredTasks() throws Exception {
		String name = Fixture.unique("View task ");
		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", admin.getId(), "2", name);
		// One FValue feeds both the view and TaskList, so each task line has the header's columns.
		FValue fv = AdapterManager.getInstance().getFilterAdapterManager().getFValue("1");
		TaskListViewWeb view = new TaskListViewWeb(admin, "1", fv);
		StringBuffer html = new StringBuffer(view.getHeaderLine());
		Collection tasks = new TaskList("1", admin.getId()).getTaskList(fv, true);
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			html.append(view.getTaskLine("/TrackStudio", admin.getDateFormatter(), (TaskCacheItem) it.next(), ""));
		}
		String s = html.toString();
		// The task's name and number appear as link text, and its id as an input value.
		assertTrue(s, s.indexOf(">" + name + "</a>") > 0);
		assertTrue(s, s.indexOf("value=\"" + task.getId() + "\"") > 0);
		assertTrue(s, s.indexOf(">" + task.getNumber() + "</a>") > 0);

		Collection mstatuses = AdapterManager.getInstance().getStepAdapterManager().availableMstatus(task.getId(), admin.getId());
		// Building the form sets view.addMsg; the form holds a BUGNOTE field named with the task
		// id and no "'<tr>" sequence.
		String form = view.addMsgForm(task.getId(), mstatuses, "/TrackStudio", "/skin");
		assertTrue(form, view.addMsg && form.indexOf("name=\"BUGNOTE" + task.getId() + "\"") > 0);
		assertTrue(form, form.indexOf("'<tr>") < 0);

		// passTask does not test messages, so a message condition rejects no task
		FValue msg = new FValue();
		msg.put(FValue.USE, FValue.MSGSUBMITTER);
		assertTrue(new TaskList("1", admin.getId()).passTask(TaskCacheManager.getInstance().find(task.getId()), msg, false));
	}

	/** Status and submitter are optional: a task with a deadline and neither is listed and drawn. */
	@Test
	public void listsATaskWithoutStatusOrSubmitter() throws Exception {
		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", admin.getId(), "2", Fixture.unique("Bare task "));
		// The row is changed over plain JDBC, past the managers, so the cached task must be
		// invalidated before it is read again.
		Connection c = DriverManager.getConnection(Fixture.DB_URL, "sa", "");
		c.createStatement().executeUpdate("update gr_task set status_id=null, submitter_id=null, deadline='2999-01-01 00:00:00' where id='" + task.getId() + "'");
		c.close();
		TaskCacheManager.getInstance().invalidateWhenUpdate(task.getId());
		FValue fv = AdapterManager.getInstance().getFilterAdapterManager().getFValue("1");
		TaskCacheItem item = TaskCacheManager.getInstance().find(task.getId());
		assertTrue(new TaskList("1", admin.getId()).getTaskList(fv, true).contains(item));
		// With the deadline set, the item's arrow id is "time" even though it has no status.
		assertEquals("time", item.getArrowId());
		String line = new TaskListViewWeb(admin, "1", fv).getTaskLine("/TrackStudio", admin.getDateFormatter(), item, "");
		assertTrue(line, line.indexOf("value=\"" + task.getId() + "\"") > 0);
	}
}
