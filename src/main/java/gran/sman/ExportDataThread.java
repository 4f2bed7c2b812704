/*
 * Exports database data to the file named in the export path field, on its own thread so the
 * window stays responsive. It disables the three main buttons, shows a small non-modal dialog
 * holding the listener's tableLabel and a Stop button, and calls the db object's exportData with
 * that same label, the path, the connection fields and the chosen encoding. When exportData
 * returns, the dialog is disposed and the buttons are re-enabled. Stop and the window close
 * control raise the export stop flag and do the same cleanup at once.
 */
package gran.sman;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

final class ExportDataThread extends Thread
{

    final ServerManager.ExportDataListener listener;

    ExportDataThread(ServerManager.ExportDataListener exportdatalistener)
    {
        listener = exportdatalistener;
    }

    public final void run()
    {
        // A null or empty path does nothing: no dialog appears, no message is shown, and the
        // buttons are left as they were.
        String filePath = listener.manager.exportDatabaseFile.getText();
        if (filePath != null && filePath.length() > 0)
        {
            listener.manager.exportDataButton.setEnabled(false);
            listener.manager.upgradeDatabase.setEnabled(false);
            listener.manager.createDatabase.setEnabled(false);
            listener.stopButton = new JButton(SMNaming.dbCreationStopButton);
            listener.stopButton.setIcon(new ImageIcon("lib/images/stop16x16.gif"));
            listener.dialogPanel = new JPanel();
            // The dialog is stored in the same createDbDialog field that the create/upgrade run
            // uses; the disabled buttons stop the two from being started together.
            listener.manager.createDbDialog = new JDialog(listener.manager, SMNaming.exportProgress, false);
            // Closing does nothing by itself; ExportDataWindowListener stops the export and cleans
            // up.
            listener.manager.createDbDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            listener.manager.createDbDialog.addWindowListener(new ExportDataWindowListener(this));
            Container container = listener.manager.createDbDialog.getContentPane();
            JPanel buttonsPanel = new JPanel();
            // Stop does not wait for exportData to return; it closes the dialog and re-enables the
            // buttons right away.
            listener.stopButton.addActionListener(new ActionListener()
            {
                public final void actionPerformed(ActionEvent actionevent)
                {
                    listener.manager.db.setStopExportExecuting(true);
                    listener.manager.createDbDialog.setVisible(false);
                    listener.manager.createDbDialog.dispose();
                    listener.manager.exportDataButton.setEnabled(true);
                    listener.manager.upgradeDatabase.setEnabled(true);
                    listener.manager.createDatabase.setEnabled(true);
                }

            }
);
            buttonsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonsPanel.add(listener.stopButton);
            listener.stopButton.setEnabled(true);
            buttonsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            listener.dialogPanel.setLayout(new BorderLayout());
            listener.dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            JPanel tablePanel = new JPanel();
            tablePanel.setLayout(new BorderLayout());
            // The label sits in the centre panel and is also passed to exportData below.
            tablePanel.add(listener.tableLabel);
            listener.dialogPanel.add(tablePanel, "Center");
            listener.dialogPanel.add(buttonsPanel, "South");
            container.add(listener.dialogPanel);
            listener.manager.createDbDialog.setSize(200, 100);
            listener.manager.createDbDialog.setLocationRelativeTo(listener.manager);
            // The dialog is non-modal, so this call returns at once and the export runs on this
            // thread below.
            listener.manager.createDbDialog.setVisible(true);
            listener.manager.db.setStopQueriesExecuting(false);
            listener.manager.db.exportData(listener.tableLabel, filePath, listener.manager.databaseUrl.getText(), listener.manager.jdbcDriver.getSelectedItem().toString().trim(), listener.manager.databaseLogin.getText(), new String(listener.manager.databasePassword.getPassword()), (String)listener.manager.encodingCombo.getSelectedItem());
            // Runs once exportData returns, whether the export finished or was stopped.
            listener.manager.createDbDialog.setVisible(false);
            listener.manager.createDbDialog.dispose();
            listener.manager.exportDataButton.setEnabled(true);
            listener.manager.upgradeDatabase.setEnabled(true);
            listener.manager.createDatabase.setEnabled(true);
            return;
        } else
        {
            return;
        }
    }
}
