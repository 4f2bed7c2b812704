/*
 * Exercises the category, filter, long-text and user-defined-field adapter managers on the shared
 * Fixture database, each test building its own tasks under one project made in setUp. Each test
 * writes through a manager, reads back through the same manager or the task cache, and then
 * deletes what it made, in an order the managers accept (rules and child links before the category
 * itself). The helpers ids, find and value reduce the returned collections and maps to ids and
 * plain values for the assertions.
 */
package gran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.category.CategoryAdapterManager;
import gran.app.adapter.kernel.filter.FilterAdapterManager;
import gran.app.adapter.kernel.longtext.LongtextAdapterManager;
import gran.app.adapter.kernel.udf.UDFAdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.app.filter.FValue;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Category;
import gran.model.Filter;
import gran.model.Task;
import gran.model.Udf;
import gran.model.Udflist;
import gran.model.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 5, 9, 10 and 11 of the kernel: categories, filters, long texts and user-defined fields.
 */
public class SettingsJobsTest {
	/**
	 * Shared parent for every task the tests create, so they stay out of the root's lists.
	 */
	private static Task project;

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.logon();
		project = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", "1", "1", Fixture.unique("Settings"));
	}

	@Test
	public void categoriesAndTheirRules() throws Exception {
		CategoryAdapterManager categories = AdapterManager.getInstance().getCategoryAdapterManager();
		// A fresh status, so the category rules added below affect only this test's user.
		String status = AdapterManager.getInstance().getPrstatusAdapterManager().createPrstatus(Fixture.unique("Cat"), "1");
		User user = AdapterManager.getInstance().getUserAdapterManager().createUser("1", Fixture.unique("cat"), "Cat", status);
		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask(project.getId(), "1", "2", "Category host");

		// Defined on project, so it is available to tasks under it such as task.
		String cat = categories.addCategory(project.getId(), "Bug", "1", "0");
		categories.updateCategory(cat, "Defect", "1", "0");
		// The rename must show in the map of categories available to the task.
		assertEquals("Defect", categories.availableCategoryMap(task.getId()).get(cat));
		categories.addChildCategory("2", cat);
		assertTrue(ids(categories.getChildCategories("2")).contains(cat));

		// Three rule codes added out of order; the sorted copy reads [C, D, E] whatever order the
		// manager returns them in.
		categories.addCategoryRule(cat, status, "C");
		categories.addCategoryRule(cat, status, "E");
		categories.addCategoryRule(cat, status, "D");
		List rules = new ArrayList(categories.getCategoryRule(cat, status));
		Collections.sort(rules);
		assertEquals("[C, D, E]", rules.toString());
		// With all three rules, the user's status can create, edit and delete cat, and no other
		// category.
		assertEquals(ids(categories.listCreatableCategories(user.getId(), task.getId())), UserJobsTest.list(cat));
		assertEquals(ids(categories.listEditableCategories(user.getId(), task.getId())), UserJobsTest.list(cat));
		assertEquals(ids(categories.listDeletableCategories(user.getId(), task.getId())), UserJobsTest.list(cat));

		// Dropping the create rule leaves the other two, so the count goes from 3 to 2.
		categories.deleteCreatableCategory(cat, status);
		assertTrue(categories.listCreatableCategories(user.getId(), task.getId()).isEmpty());
		assertEquals(2, categories.getCategoryRule(cat, status).size());
		assertTrue(categories.canChangeWorkflow(cat));
		// Category "2" is the one the tests' tasks use, so its deletion must fail with this exact
		// message.
		try {
			categories.deleteCategories(new String[] {"2"});
			fail("deleted a category that tasks use");
		} catch (GranException e) {
			assertEquals("Category Task could not be deleted", e.getMessage());
		}

		// The remaining rules and the child link are removed before cat itself is deleted.
		categories.deleteEditableCategory(cat, status);
		categories.deleteDeletableCategory(cat, status);
		categories.deleteChildCategory("2", cat);
		categories.deleteCategories(new String[] {cat});
		assertNull(categories.availableCategoryMap(task.getId()).get(cat));
	}

	@Test
	public void filters() throws Exception {
		FilterAdapterManager filters = AdapterManager.getInstance().getFilterAdapterManager();
		User admin = UserCacheManager.getInstance().find("1").getUser();
		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask(project.getId(), "1", "2", "Filtered");
		// the Base order: name, description, active, private, task, owner
		String id = filters.createFilter("Mine", "my tasks", new Integer(1), new Integer(0), task.getId(), "1");
		// Sort by name, ten per page; the comparison with what getFValue returns relies on
		// FValue's equals.
		FValue criteria = new FValue();
		criteria.put(FValue.SORTORDER, "name");
		criteria.put(FValue.ONPAGE, "10");
		filters.setFValue(id, criteria);
		assertEquals(criteria, filters.getFValue(id));
		assertTrue(ids(filters.listFilters(task.getId(), "1")).contains(id));

		// The copy must carry the same criteria as the original.
		String copy = filters.copyFilter(id, task.getId(), admin);
		assertEquals(criteria, filters.getFValue(copy));
		filters.updateFilter(copy, "Copied", "copied tasks", new Integer(1));
		// Stays null if copy is not listed, making the name assertion fail with an exception.
		Filter read = null;
		for (Iterator it = filters.listFilters(task.getId(), "1").iterator(); it.hasNext();) {
			Filter f = (Filter) it.next();
			if (f.getId().equals(copy)) {
				read = f;
			}
		}
		assertEquals("Copied", read.getName());

		// Makes id the filter chosen for this task and user "1".
		filters.setFilter(task.getId(), "1", id);
		assertEquals(id, filters.getFilter(task.getId(), "1"));

		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Start, stop and next run all now, interval 60; only existence is checked here.
		filters.createSubscriber(null, "1", id, task.getId(), now, now, now, new Integer(60));
		assertNotNull(filters.getSubscribe("1", id, task.getId()));
		filters.unSubscribe("1", id, task.getId());
		assertNull(filters.getSubscribe("1", id, task.getId()));

		filters.deleteFilters(new String[] {id, copy, "1"});
		// the default filter "1" is kept, and the user's choice falls back to it
		assertEquals("1", filters.getFilter(task.getId(), "1"));
		assertFalse(ids(filters.listFilters(task.getId(), "1")).contains(id));
		// Filter "1" keeps its criteria after the delete that listed it.
		assertNotNull(filters.getFValue("1").get(FValue.USE));
	}

	@Test
	public void longTexts() throws Exception {
		LongtextAdapterManager longtexts = AdapterManager.getInstance().getLongtextAdapterManager();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; buf.length() < 4500; i++) {
			buf.append("line ").append(i).append('\n');
		}
		String text = buf.toString();
		String id = longtexts.createLongtext(text);
		assertEquals(text, longtexts.getLongtext(id));
		longtexts.removeLongtext(id);
		try {
			// The second removal must fail because the first already removed the text.
			longtexts.removeLongtext(id);
			fail("removed a long text twice");
		} catch (GranException e) {
			// there is nothing left to remove
		}

		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask(project.getId(), "1", "2", "Long");
		// The long text is saved as the task's description.
		AdapterManager.getInstance().getTaskAdapterManager().saveTask(task.getId(), null, "Long", text, null, null, null,
				"2", null, null, "1", null, false);
		// The Task itself holds no description; the full text comes back through the cache item.
		assertNull(TaskCacheManager.getInstance().find(task.getId()).getTask().getDescription());
		assertEquals(text, TaskCacheManager.getInstance().find(task.getId()).getDescription());
		AdapterManager.getInstance().getMessageAdapterManager().addMessage(task.getId(), "1", "1", text, null, null,
				null, null, null, null, null, null);
		// The task's only message, so its description must be the full text as well.
		MessageCacheItem message = (MessageCacheItem) TaskCacheManager.getInstance().find(task.getId()).getMessages().iterator().next();
		assertEquals(text, message.getDescription());
	}

	@Test
	public void userDefinedFields() throws Exception {
		UDFAdapterManager udfs = AdapterManager.getInstance().getUDFAdapterManager();
		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask(project.getId(), "1", "2", "Fields");
		String source = udfs.getUDFSource(task.getId(), 1);
		// Parallel to values; the reads below show "0" and "5" give strings, "1" a Double, "2" a
		// Timestamp, "3" a list option's text and "4" an Integer.
		String[] types = {"0", "5", "1", "2", "3", "4"};
		String[] values = {"text", "memo text", "1.5", "0", null, "42"};
		String[] ids = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			// The field of type "3" gets "first" as its initial option.
			ids[i] = udfs.addUDF(source, "Field " + types[i], "" + (i + 1), "", "0", types[i], "1", "0", null,
					types[i].equals("3") ? "first" : null);
		}
		try {
			// "abc" is not a number, so a field of type "1" must refuse it as default.
			udfs.addUDF(source, "Bad", "9", "abc", "0", "1", "1", "0", null, null);
			fail("a float field took the default abc");
		} catch (GranException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Value mismatches the type"));
		}
		// The list field now has two options; its value is set to the option's id, not its text,
		// and read back as "second".
		udfs.addUL(ids[4], "second");
		Udf list = (Udf) find(udfs.listUDF(task.getId(), 1), ids[4]);
		assertEquals(2, list.getUL().size());
		Udflist second = (Udflist) list.getUL().get(1);
		assertEquals("second", second.getVal());
		values[4] = second.getId();
		for (int i = 0; i < types.length; i++) {
			udfs.setUDFValue(ids[i], task.getId(), 1, values[i], new Integer(types[i]));
		}

		Collection defined = udfs.listUDF(task.getId(), 1);
		for (int i = 0; i < ids.length; i++) {
			assertNotNull(find(defined, ids[i]));
		}
		HashMap read = udfs.getUDFValues(task.getId(), 1, defined);
		assertEquals("text", value(read, ids[0]));
		assertEquals("memo text", value(read, ids[1]));
		assertEquals(new Double(1.5), value(read, ids[2]));
		assertEquals(new Timestamp(0), value(read, ids[3]));
		assertEquals("second", value(read, ids[4]));
		assertEquals(new Integer(42), value(read, ids[5]));

		User user = AdapterManager.getInstance().getUserAdapterManager().createUser("1", Fixture.unique("udf"), "UDF", "5");
		// The same calls work with kind 2 on a user's id and with kind 5 on id "1".
		String userField = udfs.addUDF(udfs.getUDFSource(user.getId(), 2), "Phone", "1", "", "0", "0", "1", "0", null, null);
		udfs.setUDFValue(userField, user.getId(), 2, "555", new Integer(0));
		assertEquals("555", value(udfs.getUDFValues(user.getId(), 2, udfs.listUDF(user.getId(), 2)), userField));

		String wfField = udfs.addUDF(udfs.getUDFSource("1", 5), "Cost", "1", "", "0", "1", "1", "0", null, null);
		udfs.setUDFValue(wfField, "1", 5, "2.5", new Integer(1));
		assertEquals(new Double(2.5), value(udfs.getUDFValues("1", 5, udfs.listUDF("1", 5)), wfField));

		// Deletion is checked through listUDF for both a task field and the kind-5 field.
		udfs.deleteUDFs(ids);
		udfs.deleteUDFs(new String[] {userField, wfField});
		assertNull(find(udfs.listUDF(task.getId(), 1), ids[0]));
		assertNull(find(udfs.listUDF("1", 5), wfField));
	}

	private static Object value(HashMap values, String id) {
		// Reads the value held for the field id; a missing id makes the cast-and-call throw.
		return ((UDFValue) values.get(id)).getValue(null);
	}

	private static Object find(Collection udfs, String id) {
		for (Iterator it = udfs.iterator(); it.hasNext();) {
			Udf udf = (Udf) it.next();
			if (udf.getId().equals(id)) {
				return udf;
			}
		}
		return null;
	}

	private static List ids(Collection c) {
		List l = new ArrayList();
		for (Iterator it = c.iterator(); it.hasNext();) {
			Object o = it.next();
			// Anything not a Category is cast to Filter.
			l.add(o instanceof Category ? ((Category) o).getId() : ((Filter) o).getId());
		}
		return l;
	}
}
