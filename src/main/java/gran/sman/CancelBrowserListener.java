/*
 * Closes the browser-choice dialog held by the OpenWindowListener it was built with, hiding and
 * then disposing it when its button is pressed, without launching anything.
 */
package gran.sman;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelBrowserListener
    implements ActionListener
{

    final ServerManager.OpenWindowListener listener;

    public final void actionPerformed(ActionEvent actionevent)
    {
        listener.chooseBrowserDialog.setVisible(false);
        listener.chooseBrowserDialog.dispose();
    }

    CancelBrowserListener(ServerManager.OpenWindowListener openwindowlistener)
    {
        listener = openwindowlistener;
    }
}
