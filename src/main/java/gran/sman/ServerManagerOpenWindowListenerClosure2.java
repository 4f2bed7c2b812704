package gran.sman;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancels the browser choice dialog without changing the default browser.
 */
final class ServerManagerOpenWindowListenerClosure2
    implements ActionListener
{

    final ServerManager.OpenWindowListener listener;

    public final void actionPerformed(ActionEvent actionevent)
    {
        listener.chooseBrowserDialog.setVisible(false);
        listener.chooseBrowserDialog.dispose();
    }

    ServerManagerOpenWindowListenerClosure2(ServerManager.OpenWindowListener openwindowlistener)
    {
        listener = openwindowlistener;
    }
}
