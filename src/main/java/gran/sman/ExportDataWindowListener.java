/*
 * Handles the window close control of the export progress dialog, which does nothing on close by
 * itself: it raises the export stop flag, disposes the dialog and re-enables the three main
 * buttons, as the Stop button does.
 */
package gran.sman;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExportDataWindowListener extends WindowAdapter
{

    final ExportDataThread thread;

    public final void windowClosing(WindowEvent e)
    {
        thread.listener.manager.db.setStopExportExecuting(true); // we don't need to execute queries anymore
        thread.listener.manager.createDbDialog.setVisible(false);
        thread.listener.manager.createDbDialog.dispose();
        thread.listener.manager.exportDataButton.setEnabled(true);
        thread.listener.manager.upgradeDatabase.setEnabled(true);
        thread.listener.manager.createDatabase.setEnabled(true);
    }

    ExportDataWindowListener(ExportDataThread exportdatathread)
    {
        thread = exportdatathread;
    }
}
