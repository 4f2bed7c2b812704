/*
 * Builds every adapter manager once and hands them out through getters, so all callers share the
 * same managers. Calling getInstance the first time runs the private constructor, which makes each
 * manager in turn. Most managers get a one-element list from adapters, which runs the adapter's
 * init before the manager exists. The auth, registration and workflow managers get no adapter
 * list, so no init runs for them here. In the code shown, Daemon reaches the index, filter-notify,
 * mail-import, user, message, task, attachment and longtext managers only through these getters.
 */
package gran.app.adapter;

import gran.app.adapter.email.BaseFilterNotifyAdapter;
import gran.app.adapter.email.FilterNotifyAdapterManager;
import gran.app.adapter.export.ExportAdapterManager;
import gran.app.adapter.export.XMLExportAdapter;
import gran.app.adapter.kernel.acl.ACLAdapterManager;
import gran.app.adapter.kernel.acl.BaseACLAdapter;
import gran.app.adapter.kernel.attachment.AttachmentAdapterManager;
import gran.app.adapter.kernel.attachment.BaseAttachmentAdapter;
import gran.app.adapter.kernel.auth.AuthAdapterManager;
import gran.app.adapter.kernel.category.BaseCategoryAdapter;
import gran.app.adapter.kernel.category.CategoryAdapterManager;
import gran.app.adapter.kernel.filter.BaseFilterAdapter;
import gran.app.adapter.kernel.filter.FilterAdapterManager;
import gran.app.adapter.kernel.index.BaseIndexAdapter;
import gran.app.adapter.kernel.index.IndexAdapterManager;
import gran.app.adapter.kernel.license.BaseLicenseAdapter;
import gran.app.adapter.kernel.license.LicenseAdapterManager;
import gran.app.adapter.kernel.longtext.BaseLongtextAdapter;
import gran.app.adapter.kernel.longtext.LongtextAdapterManager;
import gran.app.adapter.kernel.mailimport.BaseMailImportAdapter;
import gran.app.adapter.kernel.mailimport.MailImportAdapterManager;
import gran.app.adapter.kernel.message.BaseMessageAdapter;
import gran.app.adapter.kernel.message.MessageAdapterManager;
import gran.app.adapter.kernel.prstatus.BasePrstatusAdapter;
import gran.app.adapter.kernel.prstatus.PrstatusAdapterManager;
import gran.app.adapter.kernel.registration.RegistrationAdapterManager;
import gran.app.adapter.kernel.step.BaseStepAdapter;
import gran.app.adapter.kernel.step.StepAdapterManager;
import gran.app.adapter.kernel.task.BaseTaskAdapter;
import gran.app.adapter.kernel.task.TaskAdapterManager;
import gran.app.adapter.kernel.udf.BaseUDFAdapter;
import gran.app.adapter.kernel.udf.UDFAdapterManager;
import gran.app.adapter.kernel.user.BaseUserAdapter;
import gran.app.adapter.kernel.user.UserAdapterManager;
import gran.app.adapter.kernel.workflow.WorkflowAdapterManager;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds one manager per kind of adapter. Each manager gets the collection of its adapters, here
 * the one Base adapter of its package, created and initialized once.
 */
public class AdapterManager {
	/**
	 * Used only by adapters, to record at debug level an init that returned false or threw.
	 */
	private static Logger log = new Logger("gran.app.adapter.AdapterManager");
	/**
	 * Null until the first getInstance call, so that first caller pays for building every manager
	 * and running each adapter's init.
	 */
	private static AdapterManager instance;

	private ACLAdapterManager aclAdapterManager;
	private AttachmentAdapterManager attachmentAdapterManager;
	private AuthAdapterManager authAdapterManager;
	private CategoryAdapterManager categoryAdapterManager;
	private ExportAdapterManager exportAdapterManager;
	private FilterAdapterManager filterAdapterManager;
	private FilterNotifyAdapterManager filterNotifyAdapterManager;
	private IndexAdapterManager indexAdapterManager;
	private LicenseAdapterManager licenseAdapterManager;
	private LongtextAdapterManager longtextAdapterManager;
	private MailImportAdapterManager mailImportAdapterManager;
	private MessageAdapterManager messageAdapterManager;
	private PrstatusAdapterManager prstatusAdapterManager;
	private RegistrationAdapterManager registrationAdapterManager;
	private StepAdapterManager stepAdapterManager;
	private TaskAdapterManager taskAdapterManager;
	private UDFAdapterManager udfAdapterManager;
	private UserAdapterManager userAdapterManager;
	private WorkflowAdapterManager workflowAdapterManager;

	/**
	 * Being synchronized, two first callers cannot both run the constructor and init the adapters
	 * twice. The whole build, every init included, runs under the class lock, so other callers
	 * wait until it ends.
	 */
	public static synchronized AdapterManager getInstance() {
		if (instance == null) {
			instance = new AdapterManager();
		}
		return instance;
	}

	/**
	 * Calls init on the adapter and returns a collection holding it. A failing init is only
	 * logged: BaseLicenseAdapter.init fails while no licence is set, and its expireTest runs init
	 * again at every logon.
	 */
	private static Collection adapters(Adapter adapter) {
		// A false return and an exception are treated alike: both are only logged, and the adapter
		// is still put in the list. A manager can therefore hold an adapter whose init did not
		// finish.
		try {
			if (!adapter.init()) {
				log.debug("init returned false: " + adapter.getDescription());
			}
		} catch (Exception e) {
			log.debug("init failed: " + adapter.getDescription() + ": " + e);
		}
		// A new ArrayList for each call, so no two managers share a list, and each list holds just
		// the one adapter passed in.
		Collection c = new ArrayList();
		c.add(adapter);
		return c;
	}

	/**
	 * The managers are built in the order written, and the inits run in that same order. An init
	 * must not call AdapterManager.getInstance: instance stays null until this constructor
	 * returns. The same thread can enter the synchronized getInstance again, so it would start a
	 * second construction.
	 */
	private AdapterManager() {
		aclAdapterManager = new ACLAdapterManager(adapters(new BaseACLAdapter()));
		attachmentAdapterManager = new AttachmentAdapterManager(adapters(new BaseAttachmentAdapter()));
		// Built with no argument, so unlike most managers here it gets no adapter list and no init
		// call. The registration and workflow managers below are built the same way.
		authAdapterManager = new AuthAdapterManager();
		categoryAdapterManager = new CategoryAdapterManager(adapters(new BaseCategoryAdapter()));
		// The export manager's single adapter is XMLExportAdapter, still passed through adapters
		// so its init runs like the others.
		exportAdapterManager = new ExportAdapterManager(adapters(new XMLExportAdapter()));
		filterAdapterManager = new FilterAdapterManager(adapters(new BaseFilterAdapter()));
		filterNotifyAdapterManager = new FilterNotifyAdapterManager(adapters(new BaseFilterNotifyAdapter()));
		indexAdapterManager = new IndexAdapterManager(adapters(new BaseIndexAdapter()));
		licenseAdapterManager = new LicenseAdapterManager(adapters(new BaseLicenseAdapter()));
		longtextAdapterManager = new LongtextAdapterManager(adapters(new BaseLongtextAdapter()));
		mailImportAdapterManager = new MailImportAdapterManager(adapters(new BaseMailImportAdapter()));
		messageAdapterManager = new MessageAdapterManager(adapters(new BaseMessageAdapter()));
		prstatusAdapterManager = new PrstatusAdapterManager(adapters(new BasePrstatusAdapter()));
		registrationAdapterManager = new RegistrationAdapterManager();
		stepAdapterManager = new StepAdapterManager(adapters(new BaseStepAdapter()));
		taskAdapterManager = new TaskAdapterManager(adapters(new BaseTaskAdapter()));
		udfAdapterManager = new UDFAdapterManager(adapters(new BaseUDFAdapter()));
		userAdapterManager = new UserAdapterManager(adapters(new BaseUserAdapter()));
		workflowAdapterManager = new WorkflowAdapterManager();
	}

	/**
	 * Each getter returns a field set once in the constructor and never reassigned, so every call
	 * gives the same manager object.
	 */
	public ACLAdapterManager getACLAdapterManager() {
		return aclAdapterManager;
	}

	public AttachmentAdapterManager getAttachmentAdapterManager() {
		return attachmentAdapterManager;
	}

	public AuthAdapterManager getAuthAdapterManager() {
		return authAdapterManager;
	}

	public CategoryAdapterManager getCategoryAdapterManager() {
		return categoryAdapterManager;
	}

	public ExportAdapterManager getExportAdapterManager() {
		return exportAdapterManager;
	}

	public FilterAdapterManager getFilterAdapterManager() {
		return filterAdapterManager;
	}

	/**
	 * Daemon.runSubscriptions sends each due subscription's message through this manager. A
	 * failure there leaves that subscription's nextrun unchanged.
	 */
	public FilterNotifyAdapterManager getFilterNotifyAdapterManager() {
		return filterNotifyAdapterManager;
	}

	/**
	 * Daemon calls index() on this at start when the index folder is missing. It also calls
	 * reIndexTask after storing a mailed task's description.
	 */
	public IndexAdapterManager getIndexAdapterManager() {
		return indexAdapterManager;
	}

	public LicenseAdapterManager getLicenseAdapterManager() {
		return licenseAdapterManager;
	}

	public LongtextAdapterManager getLongtextAdapterManager() {
		return longtextAdapterManager;
	}

	/**
	 * Daemon asks this for the import rules once per mailbox check, then tests every mail against
	 * all of them.
	 */
	public MailImportAdapterManager getMailImportAdapterManager() {
		return mailImportAdapterManager;
	}

	/**
	 * Daemon.addReply passes the eleven form fields to addMessage through this manager; an
	 * exception there makes the reply count as refused.
	 */
	public MessageAdapterManager getMessageAdapterManager() {
		return messageAdapterManager;
	}

	public PrstatusAdapterManager getPrstatusAdapterManager() {
		return prstatusAdapterManager;
	}

	public RegistrationAdapterManager getRegistrationAdapterManager() {
		return registrationAdapterManager;
	}

	public StepAdapterManager getStepAdapterManager() {
		return stepAdapterManager;
	}

	public TaskAdapterManager getTaskAdapterManager() {
		return taskAdapterManager;
	}

	public UDFAdapterManager getUDFAdapterManager() {
		return udfAdapterManager;
	}

	/**
	 * Daemon finds the sender's user id through this, by address, personal name and the rule's
	 * task; a null id moves on to the next rule.
	 */
	public UserAdapterManager getUserAdapterManager() {
		return userAdapterManager;
	}

	public WorkflowAdapterManager getWorkflowAdapterManager() {
		return workflowAdapterManager;
	}
}
