/*
 * Swing window that edits the server's configuration, starts and stops the server process, and
 * drives database creation, upgrade and export. The constructor builds the Server, the static
 * Logger and a JdbcDatabase in that order, lays out seven tabs of fields, and copies the server's
 * settings into them with loadFields; save copies them back and has the server store them.
 * Starting hands the Process to three helper threads, two reading its output and one polling for
 * readiness. running and serverProcess are set under the window's monitor, so a start and the
 * readers' shutdown report do not interleave. Connection tests run on threads of their own.
 */
package gran.sman;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window of the Server Manager. It is run from the installation folder: the configuration
 * is read from ./etc, the SQL templates from ./etc/sql and the icons from lib/images.
 */
public class ServerManager extends JFrame {

	/**
	 * The log of the window; java.awt.Window has a private log of its own, so this one is declared
	 * here.
	 */
	static Logger log;

	/**
	 * Holds every setting the fields show: loadFields reads from it and save writes into it.
	 */
	Server srv;
	/**
	 * Built from the server's SQL directory, so srv must exist first.
	 */
	Database db;
	/**
	 * Set by exit just before the JVM stops; it is volatile, so other threads see the change.
	 */
	volatile boolean shutdown;
	/**
	 * Set by a successful start and cleared when the first output reader reports its stream
	 * closed. StopListener and exit destroy it, and exit asks for confirmation while it is set.
	 */
	volatile Process serverProcess;
	/**
	 * Prefills the browser field of the open-window dialog; it starts empty.
	 */
	String defaultBrowser = "";
	/**
	 * Presets in TreeSet order. The combo lists their names in the same order, and selectedDBMS
	 * maps a name back to its item.
	 */
	Collection dbmsList;

	JComboBox selectDBMSCombobox;
	JTextField databaseUrl = new JTextField(30);
	/**
	 * Editable, so a driver outside the preset list can be typed; save trims the text.
	 */
	JComboBox jdbcDriver = new JComboBox();
	JTextField databaseLogin = new JTextField(15);
	JPasswordField databasePassword = new JPasswordField(15);
	/**
	 * Lists every charset name the JVM knows and is editable for other names. The same value
	 * serves as the server encoding in loadFields and save.
	 */
	JComboBox encodingCombo = new JComboBox(Charset.availableCharsets().keySet().toArray());
	JTextField createDatabaseFile = new JTextField(30);
	JTextField exportDatabaseFile = new JTextField(30);
	JButton createDatabase = new JButton(SMNaming.createButtonLabel);
	JButton upgradeDatabase = new JButton(SMNaming.upgradeButtonLabel);
	JButton exportDataButton = new JButton(SMNaming.exportButtonLabel);
	JDialog createDbDialog;
	JButton openWindowButton = new JButton(SMNaming.openWindowButton);
	JMenuItem openWindowMenuItem = new JMenuItem(SMNaming.openWindowMenuItemName);

	private JButton startButton = new JButton(SMNaming.startButton);
	private JButton stopButton = new JButton(SMNaming.stopButton);
	private JMenuItem startMenuItem = new JMenuItem(SMNaming.startMenuItemName);
	private JMenuItem stopMenuItem = new JMenuItem(SMNaming.stopMenuItemName);
	/**
	 * Read-only for the user; the Logger built in the constructor writes into it.
	 */
	private JTextArea logArea = new JTextArea(10, 60);
	/**
	 * True from a start until the first of the two output readers reports its stream closed.
	 */
	private boolean running;

	/**
	 * Holds only the scheme of the site URL; host and port live in their own fields and are joined
	 * by save.
	 */
	private JComboBox protocolCombo = new JComboBox(new String[] {"http", "https"});
	private JTextField hostField = new JTextField(20);
	private JTextField portField = new JTextField(6);
	private JTextField uploadDirField = new JTextField(30);
	private JCheckBox debugCheck = new JCheckBox(SMNaming.debugLabel);

	private JCheckBox useNotificationCheck = new JCheckBox(SMNaming.useNotificationLabel);
	private JTextField smtpHostField = new JTextField(20);
	private JTextField mailFromField = new JTextField(20);
	private JTextField smtpProtocolField = new JTextField(10);
	private JTextField smtpLoginField = new JTextField(15);
	private JPasswordField smtpPasswordField = new JPasswordField(15);

	private JCheckBox useSubmitCheck = new JCheckBox(SMNaming.useSubmitCheckbox);
	private JTextField storeHostField = new JTextField(20);
	private JTextField storeProtocolField = new JTextField(10);
	private JTextField storeLoginField = new JTextField(15);
	private JPasswordField storePasswordField = new JPasswordField(15);
	private JRadioButton deleteEmailsRadio = new JRadioButton(SMNaming.deleteEmailsLabel);
	private JRadioButton forwardEmailsRadio = new JRadioButton(SMNaming.forwardEmailsLabel);
	private JTextField fwdAddressField = new JTextField(20);

	private JCheckBox regPermitCheck = new JCheckBox(SMNaming.registrationPermitLabel);
	private JRadioButton regCreateTaskRadio = new JRadioButton(SMNaming.registrationCreateTaskLabel);
	private JRadioButton regExistingTaskRadio = new JRadioButton(SMNaming.registrationUseExistingTaskLabel);
	private JTextField regPrstatusField = new JTextField(10);
	private JTextField regUserField = new JTextField(10);
	private JTextField regChildsField = new JTextField(10);
	private JTextField regDaysField = new JTextField(10);
	private JTextField regParentTaskField = new JTextField(10);
	private JTextField regCategoryField = new JTextField(10);
	private JTextField regAclTaskField = new JTextField(10);

	private JCheckBox useLDAPCheck = new JCheckBox(SMNaming.useLDAPLabel);
	private JTextField ldapHostField = new JTextField(20);
	private JTextField ldapPortField = new JTextField(6);
	private JTextField ldapAuthByField = new JTextField(10);

	/**
	 * Builds the window on the event dispatch thread, as Swing expects for component creation.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ServerManager().setVisible(true);
			}
		});
	}

	public ServerManager() {
		super(SMNaming.mainTitle);
		// The server reads ./etc before the log exists; JettyServer allows a null log.
		srv = new JettyServer();
		logArea.setEditable(false);
		log = new Logger(logArea, srv);
		// The database needs the SQL directory from the server, and its error reports need the
		// static log assigned just above.
		db = new JdbcDatabase(srv.getSqlFilesDirectory());
		dbmsList = db.getDBMSCollection();
		selectDBMSCombobox = new JComboBox();
		// Names are added in dbmsList order, which selectedDBMS relies on when it maps the
		// selected name back to a preset.
		for (Iterator it = dbmsList.iterator(); it.hasNext();)
			selectDBMSCombobox.addItem(((DBMSItem) it.next()).getName());
		jdbcDriver.setEditable(true);
		encodingCombo.setEditable(true);

		setJMenuBar(createMenuBar());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(button(SMNaming.reloadButton, new ReloadListener()));
		buttons.add(button(SMNaming.saveButton, new SaveListener()));
		// Start and Stop get listeners here and again on their menu items in createMenuBar; both
		// paths share serverProcess and running.
		startButton.addActionListener(new StartListener(this));
		buttons.add(startButton);
		stopButton.addActionListener(new StopListener());
		buttons.add(stopButton);
		openWindowButton.addActionListener(new OpenWindowListener(this));
		buttons.add(openWindowButton);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(SMNaming.genenalTabName, null, generalTab(), SMNaming.generalTabDescription);
		tabs.addTab(SMNaming.databaseConnectivityTabName, null, dbConnectivityTab(), SMNaming.databaseConnectivityTabDescription);
		tabs.addTab(SMNaming.databaseManagementTabName, null, dbManagementTab(), SMNaming.databaseManagementTabDescription);
		tabs.addTab(SMNaming.emailNotificationTabName, null, notificationTab(), SMNaming.emailNotificationTabDescription);
		tabs.addTab(SMNaming.emailSubmissionTabName, null, submissionTab(), SMNaming.emailSubmissionTabDescription);
		tabs.addTab(SMNaming.externalUserRegistrationTabName, null, registrationTab(), SMNaming.externalUserRegistrationTabDescription);
		tabs.addTab(SMNaming.ldapTabName, null, ldapTab(), SMNaming.ldapTabDescription);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, new JScrollPane(logArea));
		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);

		// Begins in the stopped state: Start is enabled, while Stop and Open window are disabled.
		setServerControls(false);
		// Runs after the tabs are built, because selecting the configured DBMS fires the combo
		// listener added in dbConnectivityTab, which refills the driver list.
		loadFields();
		// Closing is routed through exit, which can ask about a running server and cancel the
		// close.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Each menu item gets its own listener instance; StartListener holds only the window, so a
	 * start from the menu acts the same as one from the button.
	 */
	private final JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(SMNaming.fileMenuName);
		file.add(menuItem(SMNaming.saveMenuItemName, new SaveListener()));
		file.add(menuItem(SMNaming.loadMenuItemName, new ReloadListener()));
		file.add(menuItem(SMNaming.saveLogMenuItemName, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveLogAs();
			}
		}));
		file.addSeparator();
		file.add(menuItem(SMNaming.exitMenuItemName, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		}));
		bar.add(file);
		JMenu server = new JMenu(SMNaming.serverMenuName);
		startMenuItem.addActionListener(new StartListener(this));
		server.add(startMenuItem);
		stopMenuItem.addActionListener(new StopListener());
		server.add(stopMenuItem);
		openWindowMenuItem.addActionListener(new OpenWindowListener(this));
		server.add(openWindowMenuItem);
		bar.add(server);
		JMenu about = new JMenu(SMNaming.aboutMenuName);
		about.add(menuItem(SMNaming.aboutMenuItemName, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(ServerManager.this, SMNaming.aboutMess, SMNaming.aboutDialogTitle, JOptionPane.INFORMATION_MESSAGE);
			}
		}));
		bar.add(about);
		return bar;
	}

	private static final JMenuItem menuItem(String text, ActionListener l) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(l);
		return item;
	}

	private static final JButton button(String text, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		return b;
	}

	/**
	 * A form panel; components are added by addRow in label/field pairs.
	 */
	private final JPanel form() {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return p;
	}

	/**
	 * Adds a row: the label (if any) in the first column and the component in the second.
	 */
	private final void addRow(JPanel p, String label, JComponent c) {
		GridBagConstraints g = new GridBagConstraints();
		// The row index is the number of components so far. A labelled row adds two components, so
		// labelled rows fall on 0, 2, 4, while an unlabelled row adds one. GridBagLayout gives
		// unused row indices no height, so rows stack in call order.
		g.gridy = p.getComponentCount();
		g.anchor = GridBagConstraints.WEST;
		g.insets = new Insets(2, 2, 2, 2);
		if (label != null)
			p.add(getLabel(label), g);
		// The component always sits in column 1, so unlabelled rows leave the first column blank;
		// weightx 1 gives that column the spare width.
		g.gridx = 1;
		g.weightx = 1;
		p.add(c, g);
	}

	/**
	 * Pins the form to the top of a BorderLayout, so extra height goes below the form instead of
	 * spreading out the rows.
	 */
	private final JPanel top(JPanel form) {
		JPanel p = new JPanel(new BorderLayout());
		p.add(form, BorderLayout.NORTH);
		return p;
	}

	private final JPanel generalTab() {
		JPanel p = form();
		addRow(p, SMNaming.protocolLabel, protocolCombo);
		addRow(p, SMNaming.hostLabel, hostField);
		addRow(p, SMNaming.portLabel, portField);
		addRow(p, SMNaming.uploadDirectoryLabel, uploadDirField);
		addRow(p, SMNaming.characterEncodingLabel, encodingCombo);
		addRow(p, null, debugCheck);
		return top(p);
	}

	private final JPanel dbConnectivityTab() {
		JPanel p = form();
		selectDBMSCombobox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The driver is read before fillDrivers clears the combo. If the new preset also
				// offers that driver it is selected again; otherwise the combo keeps the first
				// driver added.
				Object driver = jdbcDriver.getSelectedItem();
				fillDrivers();
				if (driver != null && selectedDBMS().getDrivers().containsKey(driver))
					jdbcDriver.setSelectedItem(driver);
			}
		});
		addRow(p, SMNaming.dbSelectLabel, selectDBMSCombobox);
		addRow(p, SMNaming.dbUrlLabel, databaseUrl);
		addRow(p, SMNaming.dbDriverLabel, jdbcDriver);
		addRow(p, SMNaming.dbLoginLabel, databaseLogin);
		addRow(p, SMNaming.dbPasswdLabel, databasePassword);
		addRow(p, null, button(SMNaming.testConnectionButton, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The test runs on its own thread so a slow connect does not freeze the window,
				// and the driver text is trimmed as save does.
				new Thread() {
					public void run() {
						String result = Database.testConnection(databaseUrl.getText(), jdbcDriver.getSelectedItem().toString().trim(), databaseLogin.getText(), new String(databasePassword.getPassword()));
						showResult(result, Database.OK_RESULT, SMNaming.dbConnFaildMess);
					}
				}.start();
			}
		}));
		return top(p);
	}

	private final JPanel dbManagementTab() {
		JPanel p = form();
		addRow(p, SMNaming.chooseSchemeLabel, fileRow(createDatabaseFile, false));
		JPanel b = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Create and upgrade share CreateDBListener and differ only in its upgrade flag.
		createDatabase.addActionListener(new CreateDBListener(this, false));
		b.add(createDatabase);
		upgradeDatabase.addActionListener(new CreateDBListener(this, true));
		b.add(upgradeDatabase);
		addRow(p, null, b);
		addRow(p, SMNaming.chooseFileForExportLabel, fileRow(exportDatabaseFile, true));
		exportDataButton.addActionListener(new ExportDataListener(this));
		addRow(p, null, exportDataButton);
		return top(p);
	}

	/**
	 * The field with a "Choose File" button that fills it from a file chooser.
	 */
	private final JPanel fileRow(final JTextField field, final boolean save) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.add(field);
		p.add(button(SMNaming.chooseFileLabel, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser starts in the working directory. The export field gets a save dialog
				// and the schema file an open dialog, and cancelling leaves the field unchanged.
				JFileChooser fc = new JFileChooser(".");
				int r = save ? fc.showSaveDialog(ServerManager.this) : fc.showOpenDialog(ServerManager.this);
				if (r == JFileChooser.APPROVE_OPTION)
					field.setText(fc.getSelectedFile().getPath());
			}
		}));
		return p;
	}

	private final JPanel notificationTab() {
		JPanel p = form();
		addRow(p, null, useNotificationCheck);
		addRow(p, SMNaming.smtpHostLabel, smtpHostField);
		addRow(p, SMNaming.mailFromLabel, mailFromField);
		addRow(p, SMNaming.smtpProtocolLabel, smtpProtocolField);
		addRow(p, SMNaming.smtpLoginLabel, smtpLoginField);
		addRow(p, SMNaming.smtpPasswordLabel, smtpPasswordField);
		addRow(p, null, button(SMNaming.testSmtpConnButton, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread() {
					public void run() {
						String result = MailManager.checkSmtpHost(smtpHostField.getText(), smtpProtocolField.getText(), smtpLoginField.getText(), new String(smtpPasswordField.getPassword()));
						showResult(result, MailManager.OK_RESULT, SMNaming.smtpConnFaildMess);
					}
				}.start();
			}
		}));
		return top(p);
	}

	private final JPanel submissionTab() {
		JPanel p = form();
		addRow(p, null, useSubmitCheck);
		addRow(p, SMNaming.storeHostLabel, storeHostField);
		addRow(p, SMNaming.storeProtocolLabel, storeProtocolField);
		addRow(p, SMNaming.storeLoginLabel, storeLoginField);
		addRow(p, SMNaming.storePasswordLabel, storePasswordField);
		// The group lets at most one of delete and forward be on; loadFields turns one on and the
		// other off based on isMailForward.
		ButtonGroup g = new ButtonGroup();
		g.add(deleteEmailsRadio);
		g.add(forwardEmailsRadio);
		addRow(p, null, deleteEmailsRadio);
		addRow(p, null, forwardEmailsRadio);
		addRow(p, SMNaming.forwardAddressLabel, fwdAddressField);
		addRow(p, null, button(SMNaming.testStoreConnButton, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread() {
					public void run() {
						String result = MailManager.checkStoreHost(storeHostField.getText(), storeProtocolField.getText(), storeLoginField.getText(), new String(storePasswordField.getPassword()));
						showResult(result, MailManager.OK_RESULT, SMNaming.storeConnFaildMess);
					}
				}.start();
			}
		}));
		return top(p);
	}

	private final JPanel registrationTab() {
		JPanel p = form();
		addRow(p, null, regPermitCheck);
		// Grouped like the mail radios; loadFields picks one of the two from isRegCreateTask.
		ButtonGroup g = new ButtonGroup();
		g.add(regCreateTaskRadio);
		g.add(regExistingTaskRadio);
		addRow(p, null, regCreateTaskRadio);
		addRow(p, null, regExistingTaskRadio);
		addRow(p, SMNaming.registrationPrstatusLabel, regPrstatusField);
		addRow(p, SMNaming.registrationUserLabel, regUserField);
		addRow(p, SMNaming.registrationChildsLabel, regChildsField);
		addRow(p, SMNaming.registrationDaysLabel, regDaysField);
		addRow(p, SMNaming.registrationParentTaskLabel, regParentTaskField);
		addRow(p, SMNaming.registrationCategoryLabel, regCategoryField);
		addRow(p, SMNaming.registrationAclTaskLabel, regAclTaskField);
		return top(p);
	}

	private final JPanel ldapTab() {
		JPanel p = form();
		addRow(p, null, useLDAPCheck);
		addRow(p, SMNaming.ldapHostLabel, ldapHostField);
		addRow(p, SMNaming.ldapPortLabel, ldapPortField);
		addRow(p, SMNaming.ldapAuthByLabel, ldapAuthByField);
		return top(p);
	}

	private final void showResult(String result, String ok, String failedPrefix) {
		// Success is detected by string equality with the expected OK text; any other result is
		// shown as an error after the failure prefix.
		if (result.equals(ok))
			JOptionPane.showMessageDialog(this, result, SMNaming.toolsName, JOptionPane.INFORMATION_MESSAGE);
		else
			JOptionPane.showMessageDialog(this, failedPrefix + result, SMNaming.toolsName, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The DBMS entry named by the combo; the last entry if none matches.
	 */
	private final DBMSItem selectedDBMS() {
		// Example: with presets A, B, C and "B" selected, the loop stops on B; with no match it
		// runs out and returns C. An empty list returns null.
		DBMSItem item = null;
		for (Iterator it = dbmsList.iterator(); it.hasNext();) {
			item = (DBMSItem) it.next();
			if (item.getName().equals(selectDBMSCombobox.getSelectedItem()))
				break;
		}
		return item;
	}

	private final void fillDrivers() {
		// Replaces the driver list with the keys of the selected preset's driver map, in hash
		// order.
		jdbcDriver.removeAllItems();
		for (Iterator it = selectedDBMS().getDrivers().keySet().iterator(); it.hasNext();)
			jdbcDriver.addItem(it.next());
	}

	/**
	 * Copies the values that the server holds into the fields.
	 */
	private final void loadFields() {
		String url = srv.getSiteUrl();
		int k = url.indexOf("://");
		protocolCombo.setSelectedItem(k == -1 ? "http" : url.substring(0, k));
		String host = k == -1 ? url : url.substring(k + 3);
		if (host.indexOf(':') != -1)
			host = host.substring(0, host.indexOf(':'));
		hostField.setText(host);
		// The port comes from the server's own port setting, not from the site URL, so the two can
		// differ until save joins them.
		portField.setText(srv.getServerPort());
		uploadDirField.setText(srv.getUploadDirectory());
		encodingCombo.setSelectedItem(srv.getEncoding());
		debugCheck.setSelected(srv.isUseDebug());

		// Each preset whose drivers include the configured driver is selected in turn, so the last
		// match in list order wins; with no match, the combo keeps its current entry.
		for (Iterator it = dbmsList.iterator(); it.hasNext();) {
			DBMSItem item = (DBMSItem) it.next();
			if (item.getDrivers().containsKey(srv.getDatabaseDriver()))
				selectDBMSCombobox.setSelectedItem(item.getName());
		}
		// The driver list is refilled for the preset now selected, and the configured driver is
		// then selected even if it is not in the list, which the editable combo allows.
		fillDrivers();
		jdbcDriver.setSelectedItem(srv.getDatabaseDriver());
		databaseUrl.setText(srv.getDatabaseUrl());
		databaseLogin.setText(srv.getDatabaseLogin());
		databasePassword.setText(srv.getDatabasePassword());

		useNotificationCheck.setSelected(srv.isUseNotification());
		smtpHostField.setText(srv.getSmtpHost());
		mailFromField.setText(srv.getMailFrom());
		smtpProtocolField.setText(srv.getTransportProtocol());
		smtpLoginField.setText(srv.getSmtpLogin());
		smtpPasswordField.setText(srv.getSmtpPassword());

		useSubmitCheck.setSelected(srv.isUseSubmitByEmail());
		storeHostField.setText(srv.getStoreHost());
		storeProtocolField.setText(srv.getStoreProtocol());
		storeLoginField.setText(srv.getStoreLogin());
		storePasswordField.setText(srv.getStorePassword());
		forwardEmailsRadio.setSelected(srv.isMailForward());
		// The two radios are set as a pair, so after loading exactly one of them is on.
		deleteEmailsRadio.setSelected(!srv.isMailForward());
		fwdAddressField.setText(srv.getFwdAddress());

		regPermitCheck.setSelected(srv.isUseReg());
		regCreateTaskRadio.setSelected(srv.isRegCreateTask());
		regExistingTaskRadio.setSelected(!srv.isRegCreateTask());
		regPrstatusField.setText(srv.getRegPrstatus());
		regUserField.setText(srv.getRegUser());
		regChildsField.setText(srv.getRegChilds());
		regDaysField.setText(srv.getRegDays());
		regParentTaskField.setText(srv.getRegParentTask());
		regCategoryField.setText(srv.getRegCategory());
		regAclTaskField.setText(srv.getRegAclTask());

		useLDAPCheck.setSelected(srv.isUseLDAP());
		ldapHostField.setText(srv.getLDAPHost());
		ldapPortField.setText(srv.getLDAPPort());
		ldapAuthByField.setText(srv.getLDAPAuthBy());
	}

	/**
	 * Copies the fields into the server, the selected DBMS's dialect included, writes the
	 * configuration files and logs what was saved.
	 */
	private final void save() {
		srv.setSiteUrl(protocolCombo.getSelectedItem() + "://" + hostField.getText().trim() + ":" + portField.getText().trim());
		srv.setServerPort(portField.getText().trim());
		srv.setUploadDirectory(uploadDirField.getText());
		srv.setEncoding(encodingCombo.getSelectedItem().toString().trim());
		srv.setUseDebug(debugCheck.isSelected());

		srv.setDatabaseUrl(databaseUrl.getText());
		// The driver comes from the combo text but the dialect from the selected preset, so a
		// typed driver is saved with that preset's dialect.
		srv.setDatabaseDriver(jdbcDriver.getSelectedItem().toString().trim());
		srv.setDatabaseLogin(databaseLogin.getText());
		srv.setDatabasePassword(new String(databasePassword.getPassword()));
		srv.setDialect(selectedDBMS().getDialect());

		srv.setUseNotification(useNotificationCheck.isSelected());
		srv.setSmtpHost(smtpHostField.getText());
		srv.setMailFrom(mailFromField.getText());
		srv.setTransportProtocol(smtpProtocolField.getText());
		srv.setSmtpLogin(smtpLoginField.getText());
		srv.setSmtpPassword(new String(smtpPasswordField.getPassword()));

		srv.setUseSubmitByEmail(useSubmitCheck.isSelected());
		srv.setStoreHost(storeHostField.getText());
		srv.setStoreProtocol(storeProtocolField.getText());
		srv.setStoreLogin(storeLoginField.getText());
		srv.setStorePassword(new String(storePasswordField.getPassword()));
		srv.setMailForward(forwardEmailsRadio.isSelected());
		srv.setFwdAddress(fwdAddressField.getText());

		srv.setUseReg(regPermitCheck.isSelected());
		srv.setRegCreateTask(regCreateTaskRadio.isSelected());
		srv.setRegPrstatus(regPrstatusField.getText());
		srv.setRegUser(regUserField.getText());
		srv.setRegChilds(regChildsField.getText());
		srv.setRegDays(regDaysField.getText());
		srv.setRegParentTask(regParentTaskField.getText());
		srv.setRegCategory(regCategoryField.getText());
		srv.setRegAclTask(regAclTaskField.getText());

		srv.setUseLDAP(useLDAPCheck.isSelected());
		srv.setLDAPHost(ldapHostField.getText());
		srv.setLDAPPort(ldapPortField.getText());
		srv.setLDAPAuthBy(ldapAuthByField.getText());

		srv.updateConfig();
		log.saveLog();
	}

	private final void saveLogAs() {
		JFileChooser fc = new JFileChooser(".");
		// Cancelling or closing the chooser returns without writing; FileWriter uses the
		// platform's default encoding.
		if (fc.showDialog(this, SMNaming.saveLogFileChooserType) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			FileWriter w = new FileWriter(fc.getSelectedFile());
			w.write(logArea.getText());
			w.close();
		} catch (Exception ex) {
			log.setPrefix("");
			log.println(ex + "");
		}
	}

	private final void exit() {
		// The question is asked only while a process started by this window is held; declining
		// keeps the window open.
		if (serverProcess != null) {
			if (JOptionPane.showConfirmDialog(this, SMNaming.serverNotStoped, SMNaming.toolsName, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
			serverProcess.destroy();
		}
		shutdown = true;
		dispose();
		System.exit(0);
	}

	/**
	 * Enables Stop while the server runs and Start otherwise; Open window waits for the poller.
	 */
	private final void setServerControls(boolean started) {
		startButton.setEnabled(!started);
		startMenuItem.setEnabled(!started);
		stopButton.setEnabled(started);
		stopMenuItem.setEnabled(started);
		openWindowButton.setEnabled(false);
		openWindowMenuItem.setEnabled(false);
	}

	/**
	 * Sets the HTTP and HTTPS site URLs from the host of the site URL and the server's ports.
	 */
	void updateServerParam() {
		String host = srv.getSiteUrl();
		int k = host.indexOf("://");
		if (k != -1)
			host = host.substring(k + 3);
		if (host.indexOf(':') != -1)
			host = host.substring(0, host.indexOf(':'));
		srv.setHTTPSiteUrl("http://" + host + ":" + srv.getHTTPPort());
		srv.setHTTPSSiteUrl("https://" + host + ":" + srv.getHTTPSPort());
	}

	/**
	 * Called by each of the two output readers when its stream ends; only the first call of a run
	 * acts.
	 */
	synchronized void serverOutputStreamClosed() {
		// running is false before any start or after the first reader's call, so the second reader
		// returns here without touching the controls.
		if (!running)
			return;
		running = false;
		// Destroying a process that has already ended has no effect. Clearing the field afterwards
		// means exit no longer asks about the server.
		if (serverProcess != null)
			serverProcess.destroy();
		serverProcess = null;
		setServerControls(false);
		log.setPrefix("");
		log.println(SMNaming.shutdownCompleteMess);
	}

	/**
	 * Package-private, so the nested listeners build labels the same way as the tabs.
	 */
	Component getLabel(String text) {
		return new JLabel(text);
	}

	/**
	 * Example: removeSymbol("a-b-c", '-') gives "abc".
	 */
	static String removeSymbol(String s, char c) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) != c)
				b.append(s.charAt(i));
		return b.toString();
	}

	private final class SaveListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			save();
		}
	}

	private final class ReloadListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The server reloads its parameters first, then loadFields overwrites every field, so
			// unsaved edits in the window are replaced.
			srv.loadParametersFromConfig();
			loadFields();
			log.setPrefix("");
			log.println(SMNaming.fieldsReloadedMess);
		}
	}

	/**
	 * Stops the server by destroying the process this window started; the readers then report the
	 * shutdown.
	 */
	private final class StopListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Copied into a local because a reader thread may set serverProcess to null between
			// the check and the call.
			Process p = serverProcess;
			if (p != null)
				p.destroy();
		}
	}

	/**
	 * Static nested class whose only link to the window is manager; the three helper threads are
	 * given this listener.
	 */
	static class StartListener implements ActionListener {
		ServerManager manager;

		StartListener(ServerManager manager) {
			this.manager = manager;
		}

		public void actionPerformed(ActionEvent e) {
			// Holds the window's lock, so serverOutputStreamClosed cannot run between storing the
			// process and setting running.
			synchronized (manager) {
				manager.serverProcess = manager.srv.startServer();
				if (manager.serverProcess == null) {
					// On failure nothing else changes: the controls stay as they were and no
					// helper thread starts.
					JOptionPane.showMessageDialog(manager, manager.srv.getCanNotStartMess(), SMNaming.toolsName, JOptionPane.ERROR_MESSAGE);
					return;
				}
				manager.running = true;
				manager.setServerControls(true);
			}
			// The readers start only after running is true, so even a stream that closes at once
			// is reported and resets the controls.
			new ServerStdoutReader(this).start();
			new ServerStderrReader(this).start();
			new ServerReadyPoller(this).start();
		}
	}

	/**
	 * Its fields hold the dialog, query list and results for the CreateDbThread that receives this
	 * listener. Every click starts a new thread sharing those same fields.
	 */
	static class CreateDBListener implements ActionListener {
		ServerManager manager;
		boolean upgrade;
		JButton close;
		JButton detail;
		JButton stopDbInit;
		JPanel dialogPanel;
		ArrayList queries;
		ArrayList executeResults;
		JDialog detailsDialog;
		JTable table;
		JTextArea viewQuery;
		JScrollPane sp;
		JButton closeDetail;
		/**
		 * Volatile, so a write on one thread is seen by the other threads that share this
		 * listener.
		 */
		volatile int currentSel;

		CreateDBListener(ServerManager manager, boolean upgrade) {
			this.manager = manager;
			this.upgrade = upgrade;
		}

		public void actionPerformed(ActionEvent e) {
			new CreateDbThread(this, upgrade).start();
		}
	}

	static class ExportDataListener implements ActionListener {
		ServerManager manager;
		JButton stopButton;
		JPanel dialogPanel;
		JLabel tableLabel;

		ExportDataListener(ServerManager manager) {
			this.manager = manager;
		}

		public void actionPerformed(ActionEvent e) {
			tableLabel = new JLabel(" ");
			new ExportDataThread(this).start();
		}
	}

	static class OpenWindowListener implements ActionListener {
		ServerManager manager;
		JTextField browserField;
		JDialog chooseBrowserDialog;

		OpenWindowListener(ServerManager manager) {
			this.manager = manager;
		}

		public void actionPerformed(ActionEvent e) {
			// Modal, so setVisible blocks until the dialog is closed; each click builds a new
			// dialog and a new browser field.
			chooseBrowserDialog = new JDialog(manager, SMNaming.toolsName, true);
			browserField = new JTextField(manager.defaultBrowser, 25);
			JPanel p = new JPanel();
			p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			p.add(manager.getLabel(SMNaming.browserLabel));
			p.add(browserField);
			p.add(button(SMNaming.chooseBrowserButton, new ChooseBrowserFileListener(this)));
			p.add(button(SMNaming.chooseBrowserOkButton, new LaunchBrowserListener(this)));
			p.add(button(SMNaming.chooseBrowserCancelButton, new CancelBrowserListener(this)));
			chooseBrowserDialog.getContentPane().add(p);
			chooseBrowserDialog.pack();
			chooseBrowserDialog.setLocationRelativeTo(manager);
			chooseBrowserDialog.setVisible(true);
		}
	}
}
