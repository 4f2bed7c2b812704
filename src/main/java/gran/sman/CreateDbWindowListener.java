/*
 * Handles the window close control of the create/upgrade progress dialog, which is set to do
 * nothing on close: it raises the stop flag, disposes the dialog and re-enables the three main
 * buttons, as the Close button does.
 */
package gran.sman;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CreateDbWindowListener extends WindowAdapter
{

    final CreateDbThread thread;

    public final void windowClosing(WindowEvent e)
    {
        thread.listener.manager.db.setStopQueriesExecuting(true); // we don't need to execute queries anymore
        thread.listener.manager.createDbDialog.setVisible(false);
        thread.listener.manager.createDbDialog.dispose();
        thread.listener.manager.exportDataButton.setEnabled(true);
        thread.listener.manager.upgradeDatabase.setEnabled(true);
        thread.listener.manager.createDatabase.setEnabled(true);
    }

    CreateDbWindowListener(CreateDbThread createdbthread)
    {
        thread = createdbthread;
    }
}
