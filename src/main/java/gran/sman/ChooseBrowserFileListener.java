/*
 * Lets the user pick a browser executable with a file chooser and writes its absolute path into
 * the browser field of the shared OpenWindowListener, where LaunchBrowserListener later reads it.
 */
package gran.sman;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class ChooseBrowserFileListener
    implements ActionListener
{

    final ServerManager.OpenWindowListener listener;

    public final void actionPerformed(ActionEvent actionevent)
    {
        JFileChooser jfilechooser = new JFileChooser();
        // Only an approved file is taken; cancelling leaves the field as it was.
        if (jfilechooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
        {
            // The absolute path is stored, so the launch does not depend on the working directory.
            listener.browserField.setText(jfilechooser.getSelectedFile().getAbsolutePath());
        }
    }

    ChooseBrowserFileListener(ServerManager.OpenWindowListener openwindowlistener)
    {
        listener = openwindowlistener;
    }
}
