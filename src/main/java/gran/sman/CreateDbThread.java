/*
 * Runs database creation or upgrade on its own thread, with the mode chosen by the upgrade flag.
 * It first checks the database's state using the connection fields, then asks the db object for
 * the list of queries, shows a non-modal progress dialog with Stop, Close and Details buttons, and
 * runs the queries, which fill the progress bar. The queries and their results are stored in the
 * shared CreateDBListener fields queries and executeResults, which ShowDetailsListener and its
 * table later read by index. The main Export, Upgrade and Create buttons stay disabled until
 * Close, Details or the dialog's window close control enables them again.
 */
package gran.sman;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Keeps no state of its own beyond the mode; the buttons, dialogs and result lists live on the
 * CreateDBListener, so the other listeners can reach them.
 */
final class CreateDbThread extends Thread
{

    final ServerManager.CreateDBListener listener;
    /**
     * True upgrades a database that is already initialized; false creates one from the data file.
     */
    final boolean upgrade;

    public final void run()
    {
        // The data file path is read once, so the check below and the createDatabase call see the
        // same value.
        String dataFile = listener.manager.createDatabaseFile.getText();
        // Creation is refused on a database that already reports as initialized, and upgrade on
        // one that does not; each case shows an information message and changes nothing else.
        if (!upgrade && listener.manager.db.isDbInitialized(listener.manager.databaseUrl.getText(), listener.manager.jdbcDriver.getSelectedItem().toString().trim(), listener.manager.databaseLogin.getText(), new String(listener.manager.databasePassword.getPassword())))
        {
            JOptionPane.showMessageDialog(listener.manager, SMNaming.dbIsInitialized, SMNaming.toolsName, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (upgrade && !listener.manager.db.isDbInitialized(listener.manager.databaseUrl.getText(), listener.manager.jdbcDriver.getSelectedItem().toString().trim(), listener.manager.databaseLogin.getText(), new String(listener.manager.databasePassword.getPassword())))
        {
            JOptionPane.showMessageDialog(listener.manager, SMNaming.dbIsNotInitialized, SMNaming.toolsName, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Any answer to the backup reminder but "Yes" cancels the upgrade: "No" or closing it.
        if (upgrade && JOptionPane.showConfirmDialog(listener.manager, SMNaming.backupYourData, SMNaming.toolsName, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return;
        }
        // Creation also needs an existing, non-empty data file path. Upgrade does not use the
        // file.
        if (upgrade || dataFile != null && dataFile.length() > 0 && (new File(dataFile)).exists())
        {
            // The buttons are disabled before any work starts, so a second create, upgrade or
            // export cannot begin while this one runs.
            listener.manager.exportDataButton.setEnabled(false);
            listener.manager.upgradeDatabase.setEnabled(false);
            listener.manager.createDatabase.setEnabled(false);
            // Fresh buttons are made for each run and stored on the listener, so the anonymous
            // handlers below and ShowDetailsListener share them.
            listener.close = new JButton(SMNaming.dbCreationCloseButton);
            listener.close.setIcon(new ImageIcon("lib/images/close16x16.gif"));
            listener.detail = new JButton(SMNaming.dbCreationDetailButton);
            listener.detail.setIcon(new ImageIcon("lib/images/details16x16.gif"));
            listener.stopDbInit = new JButton(SMNaming.dbCreationStopButton);
            listener.stopDbInit.setIcon(new ImageIcon("lib/images/stop16x16.gif"));
            listener.dialogPanel = new JPanel();
            // Looks for the DBMS entry whose name equals the selected combo item. If no name
            // matches, dbmsitem is left at the last entry; it stays null, and null is passed as
            // the name, only when dbmsList is empty.
            DBMSItem dbmsitem = null;
            for (Iterator iterator = listener.manager.dbmsList.iterator(); iterator.hasNext();)
            {
                dbmsitem = (DBMSItem)iterator.next();
                if (dbmsitem.getName().equals(listener.manager.selectDBMSCombobox.getSelectedItem()))
                {
                    break;
                }
            }

            // The db object builds the query list from the DBMS entry's sgen name, and for
            // creation also from the data file. The list's size sets the bar's range; for example,
            // 40 queries give a bar from 0 to 40.
            listener.queries = upgrade ? (ArrayList)listener.manager.db.upgradeDatabase(dbmsitem == null ? null : dbmsitem.getSgenName()) : (ArrayList)listener.manager.db.createDatabase(dbmsitem == null ? null : dbmsitem.getSgenName(), dataFile);
            JProgressBar jprogressbar = new JProgressBar();
            jprogressbar.setMinimum(0);
            jprogressbar.setMaximum(listener.queries.size());
            jprogressbar.setValue(0);
            jprogressbar.setStringPainted(true);
            // The dialog is non-modal, so setVisible(true) below returns at once and this thread
            // goes on to run the queries while the dialog stays responsive.
            listener.manager.createDbDialog = new JDialog(listener.manager, SMNaming.toolsName, false);
            // Closing does nothing by itself, so it is handled by CreateDbWindowListener, which
            // also stops execution.
            listener.manager.createDbDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            listener.manager.createDbDialog.addWindowListener(new CreateDbWindowListener(this));
            Container container = listener.manager.createDbDialog.getContentPane();
            JPanel jpanel = new JPanel();
            listener.close.addActionListener(new ActionListener()
            {
                public final void actionPerformed(ActionEvent actionevent)
                {
                    listener.manager.exportDataButton.setEnabled(true);
                    listener.manager.upgradeDatabase.setEnabled(true);
                    listener.manager.createDatabase.setEnabled(true);
                    listener.manager.createDbDialog.setVisible(false);
                    listener.manager.createDbDialog.dispose();
                }

            }
);
            listener.stopDbInit.addActionListener(new ActionListener()
            {
                public final void actionPerformed(ActionEvent actionevent)
                {
                    // Raises the db object's stop flag, then enables Close and Details right away
                    // instead of after the run ends.
                    listener.manager.db.setStopQueriesExecuting(true);
                    listener.close.setEnabled(true);
                    listener.detail.setEnabled(true);
                    listener.stopDbInit.setEnabled(false);
                }

            }
);
            listener.detail.addActionListener(new ShowDetailsListener(this));
            jpanel.add(Box.createRigidArea(new Dimension(10, 0)));
            jpanel.add(listener.stopDbInit);
            // While the queries run, only Stop is enabled; Close and Details are enabled once the
            // run ends or is stopped.
            listener.stopDbInit.setEnabled(true);
            jpanel.add(Box.createRigidArea(new Dimension(10, 0)));
            jpanel.add(listener.close);
            listener.close.setEnabled(false);
            jpanel.add(Box.createRigidArea(new Dimension(10, 0)));
            jpanel.add(listener.detail);
            listener.detail.setEnabled(false);
            listener.dialogPanel.setLayout(new BorderLayout());
            listener.dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            listener.dialogPanel.add(jprogressbar, "North");
            listener.dialogPanel.add(jpanel, "Center");
            container.add(listener.dialogPanel);
            listener.manager.createDbDialog.pack();
            listener.manager.createDbDialog.setLocationRelativeTo(listener.manager);
            listener.manager.createDbDialog.setVisible(true);
            // The stop flag is cleared just before execution, so a stop raised in an earlier run
            // does not carry over.
            listener.manager.db.setStopQueriesExecuting(false);
            // This thread blocks while the queries run; each entry of the returned list is
            // compared with queryExecOk below.
            listener.executeResults = (ArrayList)listener.manager.db.executeQueryCollection(listener.queries, jprogressbar, (String)listener.manager.encodingCombo.getSelectedItem(), listener.manager.databaseUrl.getText(), listener.manager.jdbcDriver.getSelectedItem().toString().trim(), listener.manager.databaseLogin.getText(), new String(listener.manager.databasePassword.getPassword()));
            // Counts the results equal to queryExecOk. For example, 12 results with 9 ok are
            // logged as 12 total, 9 ok and 12 - 9 = 3 failed.
            int i = 0;
            for (Iterator iterator1 = listener.executeResults.iterator(); iterator1.hasNext();)
            {
                Object result = iterator1.next();
                if (result.equals(SMNaming.queryExecOk))
                {
                    i++;
                }
            }

            ServerManager.log.println((new StringBuffer()).append(SMNaming.totalExecQueriesMess).append(listener.executeResults.size()).append(SMNaming.okExecQueriesMess).append(i).append(SMNaming.failedExecQueriesMess).append(listener.executeResults.size() - i).toString());
            // The run is finished: Stop is disabled and Close and Details are enabled, the same
            // state the Stop handler leaves.
            listener.stopDbInit.setEnabled(false);
            listener.close.setEnabled(true);
            listener.detail.setEnabled(true);
            return;
        } else
        {
            return;
        }
    }

    CreateDbThread(ServerManager.CreateDBListener createdblistener, boolean upgrade)
    {
        listener = createdblistener;
        this.upgrade = upgrade;
    }
}
