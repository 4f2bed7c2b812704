/*
 * Shows the full text of the selected query in the details dialog's read-only area and starts a
 * ScrollQueryThread to bring that text back to its start. The selected row is stored in
 * currentSel, which each ScrollQueryThread compares with its own row, so a thread gives up once
 * the selection moves on.
 */
package gran.sman;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class QuerySelectionListener
    implements ListSelectionListener
{

    final ShowDetailsListener detailsListener;

    public final void valueChanged(ListSelectionEvent listselectionevent)
    {
        // Events are ignored while the selection is still changing; only the final one is acted
        // on.
        if (listselectionevent.getValueIsAdjusting())
        {
            return;
        }
        ListSelectionModel listselectionmodel = (ListSelectionModel)listselectionevent.getSource();
        if (!listselectionmodel.isSelectionEmpty())
        {
            int i = listselectionmodel.getMinSelectionIndex();
            detailsListener.thread.listener.currentSel = i;
            detailsListener.thread.listener.viewQuery.setText("");
            detailsListener.thread.listener.viewQuery.append((String)detailsListener.thread.listener.queries.get(i));
            if (i != detailsListener.thread.listener.currentSel)
            {
                return;
            } else
            {
                (new ScrollQueryThread(this, i)).start();
                return;
            }
        } else
        {
            return;
        }
    }

    QuerySelectionListener(ShowDetailsListener showdetailslistener)
    {
        detailsListener = showdetailslistener;
    }
}
