/*
 * Scrolls the details query view back to its top after a short delay, but only if the row it was
 * started for is still the current selection.
 */
package gran.sman;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

final class ScrollQueryThread extends Thread
{

    final QuerySelectionListener selectionListener;
    final int selectedRow;

    public final void run()
    {
        try
        {
            if (selectedRow != selectionListener.detailsListener.thread.listener.currentSel)
            {
                return;
            }
            // Sleeps four times for 20 ms, about 80 ms in all, and checks currentSel after each
            // sleep, so when the selection changes quickly only the latest thread scrolls.
            for (int i = 0; i < 4; i++)
            {
                sleep(20L);
                if (selectedRow != selectionListener.detailsListener.thread.listener.currentSel)
                {
                    return;
                }
            }

            // Scrolls to the top-left corner so a long query is shown from its start.
            // On the event thread, as Swing needs.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    selectionListener.detailsListener.thread.listener.viewQuery.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                    selectionListener.detailsListener.thread.listener.viewQuery.repaint();
                }
            });
        }
        catch (Exception e)
        {
            // An interrupted sleep ends the thread here without scrolling.
            e.printStackTrace();
        }
    }

    ScrollQueryThread(QuerySelectionListener queryselectionlistener, int i)
    {
        selectionListener = queryselectionlistener;
        selectedRow = i;
    }
}
