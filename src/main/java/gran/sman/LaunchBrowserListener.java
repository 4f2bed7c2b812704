/*
 * Starts the browser named in the browser field on the site's application page, running the
 * browser executable with the site URL followed by applicationLabel as its only argument, and then
 * closes the choice dialog.
 */
package gran.sman;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LaunchBrowserListener implements ActionListener
{

    final ServerManager.OpenWindowListener listener;

    public final void actionPerformed(ActionEvent actionevent)
    {
        String browser = listener.browserField.getText();
        // An empty field does nothing and leaves the dialog open.
        if (!browser.equals(""))
        {
            // The browser is saved as the default before launching, so it is kept even if exec
            // fails.
            listener.manager.defaultBrowser = browser;
            try
            {
                String params[] = new String[2];
                params[0] = browser;
                params[1] = (new StringBuffer()).append(listener.manager.srv.getSiteUrl()).append(SMNaming.applicationLabel).toString();
                Runtime.getRuntime().exec(params);
                listener.chooseBrowserDialog.setVisible(false);
                listener.chooseBrowserDialog.dispose();
            }
            catch (Exception exception)
            {
                // On failure the stack trace is printed and logged, and the dialog stays open for
                // another choice.
                exception.printStackTrace();
                ServerManager.log.debug((new StringBuffer()).append(exception).toString());
            }
            return;
        } else
        {
            return;
        }
    }

    LaunchBrowserListener(ServerManager.OpenWindowListener openwindowlistener)
    {
        listener = openwindowlistener;
    }
}
