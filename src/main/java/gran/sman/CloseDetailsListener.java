/*
 * Hides and disposes the query-results details dialog when its close button is pressed, reaching
 * the dialog through the ShowDetailsListener and CreateDbThread that own it.
 */
package gran.sman;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDetailsListener
    implements ActionListener
{

    final ShowDetailsListener detailsListener;

    public final void actionPerformed(ActionEvent actionevent)
    {
        detailsListener.thread.listener.detailsDialog.setVisible(false);
        detailsListener.thread.listener.detailsDialog.dispose();
    }

    CloseDetailsListener(ShowDetailsListener showdetailslistener)
    {
        detailsListener = showdetailslistener;
    }
}
