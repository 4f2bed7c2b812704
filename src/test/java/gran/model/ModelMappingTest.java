/*
 * Checks the Hibernate mappings against the schema and seed rows that Fixture.buildDatabase puts
 * into a named in-memory HSQLDB. One session first runs a plain from query for each entity and
 * then each entry of QUERIES, comparing the row count, or for count queries the counted value. It
 * also checks the root task and the admin user. A second session on the same factory reloads two
 * relation entities to check that copies from different sessions compare equal.
 */
package gran.model;

import static org.junit.Assert.assertEquals;

import gran.app.Fixture;
import gran.tools.MD5;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;
import net.sf.hibernate.type.Type;

import org.junit.Test;

/**
 * Builds the schema and seed data from etc/sql through SchemaGenerator on an in-memory HSQLDB,
 * opens a SessionFactory on the mappings, loads every entity (all mapped columns) and runs one of
 * the tree's queries per entity against the seeded rows (count queries compare the count).
 */
public class ModelMappingTest {

	/**
	 * Each name is both a class under gran.model that addClass registers and the entity queried by
	 * name in the test; an entity missing here is neither mapped nor checked.
	 */
	private static final String[] CLASSES = {"Task", "User", "Category", "Workflow", "Status", "Mstatus",
		"Transition", "Priority", "Resolution", "Prstatus", "Role", "Rolestatus", "Pruser", "Longtext",
		"Subscriber", "Notification", "Fvalue", "Report", "Rtype", "EmailType", "MailImport", "Udfsource",
		"Udf", "Udflist", "Udfval", "Filter", "Message", "Catrelation", "Cprstatus", "Mprstatus"};

	/** expected row count | HQL | parameters (strings) */
	private static final String[] QUERIES = {
		"1|select t.id from t in class gran.model.Task, c in class gran.model.Category, s in class gran.model.Status where t.category=c.id and c.isproject=1 and t.status = s.id and (s.isfinish=0 or s.isfinish is null)",
		"10|select r.name from r in class gran.model.Role, rs in class gran.model.Rolestatus, p in class gran.model.Prstatus, u in class gran.model.User where rs.role=r.id and rs.prstatus=p.id and u.prstatus=p.id and u.id = ?|1",
		"10|select r from r in class gran.model.Rolestatus where r.prstatus=?|5",
		"1|select p from p in class gran.model.Prstatus, u in class gran.model.User where p.user=? and u.id = p.user order by p.name|1",
		"1|select u.id from u in class gran.model.User, p in class gran.model.Pruser where p.user=u.id and p.acl=1 and p.task=? order by u.name|1",
		"1|select p.filter from p in class gran.model.Pruser where p.task=? and p.user=?|1|1",
		"0|select count(m.id) from m in class gran.model.Message, p in class gran.model.Pruser where m.pruser=p.id and p.task =?|1",
		"2|from c in class gran.model.Category where c.workflow=? and c.task=? order by c.name|1|1",
		"2|select c from c in class gran.model.Category, catrel in class gran.model.Catrelation where catrel.category = ? and c.id = catrel.child|1",
		"2|select c from c in class gran.model.Category, cpr in class gran.model.Cprstatus, u in class gran.model.User where u.id = ? and cpr.type = ? and cpr.prstatus = u.prstatus and cpr.category = c.id|1|C",
		"3|select m from m in class gran.model.Mstatus, tr in class gran.model.Transition, t in class gran.model.Task where tr.start=t.status and tr.mstatus=m.id and m.workflow=? and t.id=? order by m.name|1|1",
		"1|select t.finish from t in class gran.model.Transition where t.start=? and t.mstatus=?|1|2",
		"3|select t2.mstatus.id from t1 in class gran.model.Transition, t2 in class gran.model.Transition where t1.mstatus.id=? and t1.finish=t2.start and t1.start=?|4|3",
		"3|select mp.type from mp in class gran.model.Mprstatus where mp.prstatus=? and mp.mstatus=?|5|1",
		"1|from p in class gran.model.Priority where p.workflow=? and p.isdefault=1 order by p.id|1",
		"3|from r in class gran.model.Resolution where r.mstatus=? order by r.name|3",
		"2|select c.workflow from c in class gran.model.Category where c.task=?|1",
		"1|from f in class gran.model.Filter where f.priv=0 and f.task=?|1",
		"0|from s in class gran.model.Subscriber where s.user = ? and s.filter = ? and s.task = ?|1|1|1",
		"0|from n in class gran.model.Notification where n.task=? and n.user=?|1|1",
		"0|from r in class gran.model.Report where r.priv=1 and r.owner=? and r.task=?|1|1",
		"4|from rt in class gran.model.Rtype",
		"2|from e in class gran.model.EmailType",
		"0|from m in class gran.model.MailImport where m.task=?|1",
		"0|select l.value from l in class gran.model.Longtext where l.reference=? order by l.order|1",
		"0|select u from u in class gran.model.Udf, us in class gran.model.Udfsource where u.udfsource=us.id and us.workflow=? order by u.order|1",
		"0|select udf from udf in class gran.model.Udflist where udf.udf=? order by udf.order|1",
		"0|from uv in class gran.model.Udfval where uv.udf=? and uv.udfsource=?|1|1"};

	@Test
	public void mappingsMatchTemplateAndSeed() throws Exception {
		// The same URL is used for seeding and for the Hibernate connection, so Hibernate reads
		// the seeded rows; the name keeps this database apart from the other in-memory ones the
		// tests use.
		String url = "jdbc:hsqldb:mem:modelmapping";
		Fixture.buildDatabase(url);

		Properties props = new Properties();
		props.setProperty("hibernate.dialect", "net.sf.hibernate.dialect.HSQLDialect");
		props.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbcDriver");
		props.setProperty("hibernate.connection.url", url);
		props.setProperty("hibernate.connection.username", "sa");
		props.setProperty("hibernate.connection.password", "");
		Configuration cfg = new Configuration().setProperties(props);
		for (int i = 0; i < CLASSES.length; i++) {
			cfg.addClass(Class.forName("gran.model." + CLASSES[i]));
		}
		SessionFactory sf = cfg.buildSessionFactory();
		Session s = sf.openSession();
		try {
			for (int i = 0; i < CLASSES.length; i++) {
				// Loading every row of each entity reads all its mapped columns, so a property
				// whose column is missing or mistyped fails here.
				s.find("from gran.model." + CLASSES[i]);
			}
			for (int i = 0; i < QUERIES.length; i++) {
				// The bar is escaped because split takes a regex; for example, "2|from ...|1|1"
				// gives q[0] "2", q[1] the HQL and two parameters, while "4|from rt ..." gives
				// none. The HQL itself must not contain a bar.
				String[] q = QUERIES[i].split("\\|");
				Object[] params = new Object[q.length - 2];
				Type[] types = new Type[params.length];
				for (int j = 0; j < params.length; j++) {
					params[j] = q[j + 2];
					// Every parameter is bound as a string, ids included.
					types[j] = Hibernate.STRING;
				}
				List result = s.find(q[1], params, types);
				// A count query returns one row holding the count, so "0|select count(m.id) ..."
				// compares that Integer with 0 instead of the row count 1.
				int got = q[1].startsWith("select count") ? ((Integer) result.get(0)).intValue() : result.size();
				assertEquals(q[1], Integer.parseInt(q[0]), got);
			}
			Task root = (Task) s.load(Task.class, "1");
			assertEquals("1", root.getNumber());
			assertEquals(true, root.getSubmitdate() != null);
			User admin = (User) s.find("from u in class gran.model.User where user_login=?", "admin", Hibernate.STRING).get(0);
			assertEquals("1", admin.getId());
			// The seed stores the MD5 of the password, not the password itself.
			assertEquals(MD5.encode("admin"), admin.getPassword());
			// relations loaded again by a second session are equal in a hash set too
			Session s2 = sf.openSession();
			for (int i = 0; i < 2; i++) {
				String hql = "from gran.model." + (i == 0 ? "Catrelation" : "Cprstatus");
				// Objects from two sessions are distinct instances, so with n rows the set stays
				// at n only if equals and hashCode treat reloaded copies alike; identity equality
				// would give 2n.
				Set set = new HashSet(s.find(hql));
				set.addAll(s2.find(hql));
				assertEquals(hql, s.find(hql).size(), set.size());
			}
			s2.close();
		} finally {
			// The factory is closed after its last session, even when an assertion fails.
			s.close();
			sf.close();
		}
	}
}
