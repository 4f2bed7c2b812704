/*
 * Table model for the details dialog that reads the shared queries and executeResults lists by row
 * index: column 0 shows a query and column 1 its result. The row count comes from executeResults,
 * so queries must have at least as many entries.
 */
package gran.sman;

import javax.swing.table.AbstractTableModel;

final class ExecuteResultsTableModel extends AbstractTableModel
{

    final ShowDetailsListener detailsListener;

    public final Object getValueAt(int i, int j)
    {
        if (j == 0)
        {
            // Newlines are removed so that a multi-line query fits in one table cell.
            return ServerManager.removeSymbol((String)detailsListener.thread.listener.queries.get(i), '\n');
        } else
        {
            return detailsListener.thread.listener.executeResults.get(i);
        }
    }

    public final int getColumnCount()
    {
        return 2;
    }

    public final int getRowCount()
    {
        return detailsListener.thread.listener.executeResults.size();
    }

    public final String getColumnName(int i)
    {
        if (i == 0)
        {
            return SMNaming.dbCreatianFirstColumnName;
        } else
        {
            return SMNaming.dbCreatianSecondColumnName;
        }
    }

    ExecuteResultsTableModel(ShowDetailsListener showdetailslistener)
    {
        detailsListener = showdetailslistener;
    }
}
