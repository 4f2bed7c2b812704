/*
 * Exercises report storage and rendering together. reportsOfEachTypeInEachFormat creates, renames,
 * lists and deletes reports through ReportGenerator, and renders each report in every format
 * through view. distributionFiguresAndMessageHours builds tasks with messages, a filter and two
 * reports, then checks the CSV figures. view assembles a servlet context, config, session, request
 * and response from Servlet fakes, runs ViewReportAction.init and then doGet, and returns the
 * response whose captured bytes and text the tests inspect. Each test makes its own project task,
 * so their report lists do not mix; setUp logs on once and caches the user that the fake session
 * hands to the action.
 */
package gran.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gran.app.AppClass;
import gran.app.Find;
import gran.app.Fixture;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.KernelJobsTest.Servlet;
import gran.app.filter.FValue;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Report;
import gran.model.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports of the four types: created, updated and deleted through ReportGenerator, and generated
 * in every output format by ViewReportAction, behind the licence check. The compiled designs are
 * read from the web content the build makes (system property webapp.dir, target/webapp by
 * default).
 */
public class ReportJobsTest {
	/**
	 * Each entry is sent as the REPTYPE parameter; the checks below branch on the name, so the
	 * order only decides which failure is reported first.
	 */
	private static final String[] FORMATS = {"pdf", "html", "xls", "csv", "xml"};
	/**
	 * Set once in setUp; the AppClass that view puts in the session returns it as the logged-in
	 * user.
	 */
	private static User admin;

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.logon();
		// User "1" is also the owner and filter user that both tests pass to ReportGenerator.
		admin = UserCacheManager.getInstance().find("1").getUser();
	}

	@Test
	public void reportsOfEachTypeInEachFormat() throws Exception {
		// The new task is the project every report here belongs to; the subtask gives list reports
		// a row whose name the text checks look for.
		String project = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", "1", "1", "Report project").getId();
		AdapterManager.getInstance().getTaskAdapterManager().newTask(project, "1", "2", "Report subtask");
		ReportGenerator rg = ReportGenerator.getInstance();
		String[] ids = new String[4];
		for (int t = 0; t < 4; t++) {
			// Types run "1" to "4"; priv 0 makes each report public and "1" is the filter, so the
			// list afterwards holds all four in creation order.
			ids[t] = rg.createReport("Report " + (t + 1), String.valueOf(t + 1), new Integer(0), "1", project, "1");
		}
		assertEquals(list(ids), ids(rg.reportsList(project, "1")));
		// Setting priv to 1 makes ids[0] private to user "1", which moves it behind the public
		// reports in the next listing.
		rg.updateReport(ids[0], "Private list", new Integer(1), "1", "1");
		Report r = Find.findReportByPrimaryKey(ids[0]);
		assertEquals("Private list", r.getName());
		assertEquals(new Integer(1), r.getPriv());
		// Public reports come first, then the user's private ones.
		assertEquals(list(new String[] {ids[1], ids[2], ids[3], ids[0]}), ids(rg.reportsList(project, "1")));
		// An unknown user still gets a list, just without the private report.
		assertFalse(ids(rg.reportsList(project, "no such user")).contains(ids[0]));

		for (int t = 0; t < 4; t++) {
			for (int f = 0; f < FORMATS.length; f++) {
				Servlet resp = view(ids[t], project, FORMATS[f], "count");
				String type = (String) resp.values.get("getContentType");
				// Binary formats go to the output stream and text formats to the writer, so both
				// are joined; ISO-8859-1 maps each byte to one char, so headers such as %PDF
				// survive as text.
				byte[] bytes = ((ByteArrayOutputStream) resp.attrs.get("bytes")).toByteArray();
				String text = new String(bytes, "ISO-8859-1") + resp.attrs.get("text");
				String where = "type " + (t + 1) + " as " + FORMATS[f] + ": " + type;
				if (FORMATS[f].equals("pdf")) {
					assertTrue(where, type.equals("application/pdf") && text.startsWith("%PDF"));
				} else if (FORMATS[f].equals("xls")) {
					// Masking with 0xff turns the signed bytes into 0 to 255 before they are
					// compared with the expected pair.
					assertTrue(where, type.equals("application/vnd.ms-excel") && (bytes[0] & 0xff) == 0xd0 && (bytes[1] & 0xff) == 0xcf);
				} else if (FORMATS[f].equals("xml")) {
					assertTrue(where, type.equals("application/xml") && text.startsWith("<?xml") && text.contains("<jasperPrint"));
				} else if (FORMATS[f].equals("html")) {
					assertTrue(where, type.equals("text/html; charset=UTF-8") && text.contains("<html"));
				} else {
					// Only csv reaches this branch.
					assertTrue(where, type.equals("text/plain; charset=UTF-8") && text.trim().length() > 0);
				}
				if (!FORMATS[f].equals("pdf") && !FORMATS[f].equals("xls")) {
					// Type 3 is the distribution type (see the second test), whose output names
					// its axes from XFIELD and YFIELD instead of listing tasks; the other types
					// list the subtask.
					assertTrue(where + "\n" + text, text.contains(t == 2 ? "X field: Status; Y field: Priority" : "Report subtask"));
				}
			}
		}

		// a saved value with ';' loads whole and does not stop the other parameters from loading
		Map params = new HashMap();
		params.put("value", "count;sum");
		params.put("xfield", "status");
		rg.saveReportParams(ids[0], params);
		assertEquals("status", rg.getReportParams(ids[0]).get("xfield"));
		assertEquals("count;sum", rg.getReportParams(ids[0]).get("value"));

		// With ids[1] and ids[2] gone, the order is still public first (ids[3]) and then the
		// private ids[0].
		rg.deleteReports(new String[] {ids[1], ids[2]});
		assertEquals("[" + ids[3] + ", " + ids[0] + "]", ids(rg.reportsList(project, "1")).toString());
		try {
			// The message names the unknown id; the count of 2 afterwards shows that ids[0] stayed
			// listed after the failed batch.
			rg.deleteReports(new String[] {ids[0], "no such report"});
			fail("an unknown report cannot be deleted");
		} catch (GranException e) {
			assertEquals("Report no such report could not be deleted", e.getMessage());
		}
		assertEquals(2, rg.reportsList(project, "1").size());
	}

	/**
	 * A distribution report of status against priority gives the count and the sum of budgets of
	 * each pair; a list report with messages shows a message's 45 minutes.
	 */
	@Test
	public void distributionFiguresAndMessageHours() throws Exception {
		AdapterManager am = AdapterManager.getInstance();
		String project = am.getTaskAdapterManager().newTask("1", "1", "1", "Figures").getId();
		// message type (Comment keeps New, Accept gives In progress), priority, budget hours and minutes
		String[][] tasks = {{"2", "3", "2", "0"}, {"2", "3", "1", "30"}, {"2", "2", "0", "50"}, {"1", "2", "4", "0"}};
		for (int i = 0; i < tasks.length; i++) {
			String id = am.getTaskAdapterManager().newTask(project, "1", "2", "Figure " + i).getId();
			// Worked through: rows 0 and 1 are In progress/High with budgets 2 h 0 and 1 h 30,
			// giving count 2 and sum 3 h 30; row 2 is In progress/Normal with 0 h 50; row 3 is
			// New/Normal with 4 h 0.
			am.getMessageAdapterManager().addMessage(id, "1", tasks[i][0], "noted", "0", "45", "1", null, tasks[i][1], null, tasks[i][2], tasks[i][3]);
		}
		String filter = am.getFilterAdapterManager().createFilter(Fixture.unique("Figures"), "", new Integer(1), new Integer(0), project, "1");
		FValue fv = new FValue();
		// The messageview column makes the list report show the message's hours.
		fv.put(FValue.USE, "tasknumber;name;status;priority;messageview");
		am.getFilterAdapterManager().setFValue(filter, fv);
		String distribution = ReportGenerator.getInstance().createReport("Distribution", "3", new Integer(0), filter, project, "1");
		// VALUE picks the figure that FUNCTION sum adds up per status/priority pair, so count
		// gives task counts and budget gives summed budgets.
		String csv = view(distribution, project, "csv", "count").attrs.get("text").toString();
		assertTrue(csv, csv.contains("Status,Priority,Sum: Number of tasks\nIn progress,High,2\nIn progress,Normal,1\nNew,Normal,1\n"));
		csv = view(distribution, project, "csv", "budget").attrs.get("text").toString();
		assertTrue(csv, csv.contains("In progress,High,3 h 30 min\nIn progress,Normal,0 h 50 min\nNew,Normal,4 h 0 min\n"));
		String list = ReportGenerator.getInstance().createReport("List", "1", new Integer(0), filter, project, "1");
		csv = view(list, project, "csv", "count").attrs.get("text").toString();
		// Every message was added with 0 hours 45 minutes.
		assertTrue(csv, csv.contains(",0 h 45 min,"));
	}

	/** Runs ViewReportAction for the report and returns the response. */
	private static Servlet view(String reportId, String taskId, String format, String value) throws Exception {
		Servlet context = new Servlet();
		// The action reads the compiled designs under this folder through the servlet context.
		context.values.put("webapp", System.getProperty("webapp.dir", "target/webapp"));
		Servlet config = new Servlet();
		config.values.put("getServletContext", context.as(ServletContext.class));
		Servlet session = new Servlet();
		// The logged-in user that AppClass.logon would give.
		session.attrs.put("App", new AppClass() {
			public User getLoggedUser() {
				return admin;
			}
		});
		Servlet req = new Servlet();
		req.values.put("getSession", session.as(HttpSession.class));
		req.values.put("getContextPath", "/TrackStudio");
		req.params.put("REPORTID", reportId);
		req.params.put("ID", taskId);
		req.params.put("REPTYPE", format);
		req.params.put("XFIELD", "status");
		req.params.put("YFIELD", "priority");
		req.params.put("VALUE", value);
		req.params.put("FUNCTION", "sum");
		Servlet resp = new Servlet();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringWriter text = new StringWriter();
		resp.attrs.put("bytes", bytes);
		resp.attrs.put("text", text);
		// Writes go straight into the byte buffer that the tests read through attrs "bytes".
		resp.values.put("getOutputStream", new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}
		});
		resp.values.put("getWriter", new PrintWriter(text));
		ViewReportAction servlet = new ViewReportAction();
		// init comes first so the action holds the servlet context, and with it the webapp folder,
		// before doGet runs.
		servlet.init((ServletConfig) config.as(ServletConfig.class));
		servlet.doGet((HttpServletRequest) req.as(HttpServletRequest.class), (HttpServletResponse) resp.as(HttpServletResponse.class));
		((PrintWriter) resp.values.get("getWriter")).flush();
		return resp;
	}

	/**
	 * Copies into an ArrayList so that equals compares against ids() element by element, in order.
	 */
	private static Collection list(String[] ids) {
		Collection l = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			l.add(ids[i]);
		}
		return l;
	}

	/**
	 * Each element must be a Report; the ids keep the order in which reportsList returned the
	 * reports.
	 */
	private static Collection ids(Collection reports) {
		Collection ids = new ArrayList();
		for (Iterator i = reports.iterator(); i.hasNext();) {
			ids.add(((Report) i.next()).getId());
		}
		return ids;
	}
}
