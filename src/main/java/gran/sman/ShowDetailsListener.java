/*
 * Opens the details dialog for a finished or stopped create/upgrade run in place of the progress
 * dialog. It builds a single-selection table on ExecuteResultsTableModel over the run's queries
 * and results, a read-only text area that QuerySelectionListener fills with the selected query, a
 * summary line of total, ok and failed counts, and a close button wired to CloseDetailsListener.
 * All these components are stored on the CreateDBListener, so those helpers can reach them through
 * this object.
 */
package gran.sman;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

final class ShowDetailsListener
    implements ActionListener
{

    final CreateDbThread thread;

    public final void actionPerformed(ActionEvent actionevent)
    {
        // Details is disabled so that only one details dialog is built per run. The three main
        // buttons are re-enabled here because the progress dialog is disposed below without its
        // close handler running.
        thread.listener.detail.setEnabled(false);
        thread.listener.manager.exportDataButton.setEnabled(true);
        thread.listener.manager.upgradeDatabase.setEnabled(true);
        thread.listener.manager.createDatabase.setEnabled(true);
        // The dialog is non-modal and fixed in size; pack() sizes it from the preferred sizes set
        // below.
        thread.listener.detailsDialog = new JDialog(thread.listener.manager, SMNaming.queryResultWinTitle, false);
        thread.listener.detailsDialog.setResizable(false);
        thread.listener.table = new JTable(new ExecuteResultsTableModel(this));
        // Single selection, which QuerySelectionListener relies on when it reads the minimum
        // index.
        thread.listener.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        thread.listener.table.getSelectionModel().addListSelectionListener(new QuerySelectionListener(this));
        TableColumn tablecolumn = null;
        // The query column is 500 wide and the result column 60, inside the 600-wide table pane.
        for (int i = 0; i < 2; i++)
        {
            tablecolumn = thread.listener.table.getColumnModel().getColumn(i);
            if (i == 0)
            {
                tablecolumn.setPreferredWidth(500);
            } else
            {
                tablecolumn.setPreferredWidth(60);
            }
        }

        // The area is five rows by 20 columns, but the scroll pane below sets its preferred size
        // to 240 by 100.
        thread.listener.viewQuery = new JTextArea(5, 20);
        thread.listener.viewQuery.setEditable(false);
        JScrollPane jscrollpane = new JScrollPane(thread.listener.table);
        jscrollpane.setPreferredSize(new Dimension(600, 320));
        thread.listener.sp = new JScrollPane(thread.listener.viewQuery);
        thread.listener.sp.setPreferredSize(new Dimension(240, 100));
        // The progress dialog is hidden and disposed, since the details dialog takes its place.
        thread.listener.manager.createDbDialog.setVisible(false);
        thread.listener.manager.createDbDialog.dispose();
        JPanel queryPanel = new JPanel();
        queryPanel.setLayout(new BorderLayout());
        queryPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        queryPanel.add(thread.listener.manager.getLabel(SMNaming.queryDetailLabel), "Center");
        queryPanel.add(thread.listener.sp, "South");
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(jscrollpane, "North");
        contentPanel.add(queryPanel, "Center");
        // Counts results the same way as the log line in CreateDbThread. For example, 20 results
        // with 18 equal to queryExecOk give 20 total, 18 ok and 2 failed.
        int j = 0;
        for (Iterator iterator = thread.listener.executeResults.iterator(); iterator.hasNext();)
        {
            Object result = iterator.next();
            if (result.equals(SMNaming.queryExecOk))
            {
                j++;
            }
        }

        String summary = (new StringBuffer()).append(SMNaming.totalExecQueriesMess).append(thread.listener.executeResults.size()).append(SMNaming.okExecQueriesMess).append(j).append(SMNaming.failedExecQueriesMess).append(thread.listener.executeResults.size() - j).toString();
        JPanel summaryPanel = new JPanel();
        summaryPanel.setLayout(new BorderLayout());
        summaryPanel.add(thread.listener.manager.getLabel(summary), "North");
        JPanel closePanel = new JPanel();
        closePanel.setLayout(new BorderLayout());
        thread.listener.closeDetail = new JButton(SMNaming.closeDetailsButton);
        thread.listener.closeDetail.setIcon(new ImageIcon("lib/images/close16x16.gif"));
        // CloseDetailsListener only hides and disposes this dialog; it does not touch the main
        // buttons.
        thread.listener.closeDetail.addActionListener(new CloseDetailsListener(this));
        closePanel.add(thread.listener.closeDetail, "East");
        summaryPanel.add(closePanel, "South");
        contentPanel.add(summaryPanel, "South");
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        thread.listener.detailsDialog.getContentPane().add(contentPanel);
        thread.listener.detailsDialog.pack();
        thread.listener.detailsDialog.setLocationRelativeTo(thread.listener.manager);
        thread.listener.detailsDialog.setVisible(true);
    }

    ShowDetailsListener(CreateDbThread createdbthread)
    {
        thread = createdbthread;
    }
}
