package gran.app.report.distribrep;

import gran.app.report.detailedrep.DetailedReport;
import gran.cache.TaskCacheItem;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The figures of the distribution report, which its RowSubreport lists. Over the tasks that the
 * other report types take (the report's filter from the report's task downwards), the function
 * (DRLists' sum, avg, min, max) of the value (count, budget, abudget) for each pair of an X field
 * value and a Y field value that the tasks hold. A row a pair, in order of the names: a map of
 * xname, yname and figure.
 */
public class Distribution {

    /**
     * An unknown function gives the sum. An unknown field puts every task under "". An unknown
     * value counts each task as 1.
     */
    public static Collection rows(String reportId, String taskId, String userId, String xfield, String yfield,
            String value, String function) throws GranException {
        // X name -> (Y name -> {sum, count, min, max})
        Map cells = new TreeMap();
        for (Iterator i = DetailedReport.taskList(reportId, taskId, userId).iterator(); i.hasNext();) {
            TaskCacheItem tci = (TaskCacheItem) i.next();
            String x = name(tci, xfield);
            Map row = (Map) cells.get(x);
            if (row == null) {
                row = new TreeMap();
                cells.put(x, row);
            }
            double v = value(tci, value);
            String y = name(tci, yfield);
            double[] cell = (double[]) row.get(y);
            if (cell == null) {
                // A cell is {sum, count, min, max}. Its first task sets min and max to that task's
                // value.
                row.put(y, new double[] {v, 1, v, v});
            } else {
                cell[0] += v;
                cell[1]++;
                cell[2] = Math.min(cell[2], v);
                cell[3] = Math.max(cell[3], v);
            }
        }
        List rows = new ArrayList();
        for (Iterator i = cells.entrySet().iterator(); i.hasNext();) {
            Map.Entry x = (Map.Entry) i.next();
            for (Iterator j = ((Map) x.getValue()).entrySet().iterator(); j.hasNext();) {
                Map.Entry y = (Map.Entry) j.next();
                double[] cell = (double[]) y.getValue();
                Map r = new HashMap();
                r.put("xname", x.getKey());
                r.put("yname", y.getKey());
                // Example: budgets 2, 4 and 9 in one cell give sum 15, avg 5, min 2 and max 9.
                // Every cell holds at least one task, so count is never 0.
                r.put("figure", new Double("avg".equals(function) ? cell[0] / cell[1]
                        : "min".equals(function) ? cell[2] : "max".equals(function) ? cell[3] : cell[0]));
                rows.add(r);
            }
        }
        return rows;
    }

    /** The name of the task's value of the field; "" when it has none. */
    private static String name(TaskCacheItem tci, String field) throws GranException {
        if ("category".equals(field)) {
            return tci.getCategory() != null ? tci.getCategory().getName() : "";
        } else if ("status".equals(field)) {
            return tci.getStatus() != null ? tci.getStatus().getName() : "";
        } else if ("resolution".equals(field)) {
            return tci.getResolution() != null ? tci.getResolution().getName() : "";
        } else if ("priority".equals(field)) {
            return tci.getPriority() != null ? tci.getPriority().getName() : "";
        } else if ("submitter".equals(field)) {
            return tci.getSubmitter() != null ? tci.getSubmitter().getName() : "";
        } else if ("handler".equals(field)) {
            return tci.getHandler() != null ? tci.getHandler().getName() : "";
        }
        // The same "" serves for an unknown field and for a task with no value.
        return "";
    }

    /** The task's value in hours, a budget that is not given counting 0; 1 for the number of tasks. */
    private static double value(TaskCacheItem tci, String value) throws GranException {
        Double v;
        if ("budget".equals(value)) {
            v = tci.getTask().getBudget();
        } else if ("abudget".equals(value)) {
            v = tci.getActualBudget();
        } else {
            return 1;
        }
        // A missing budget counts as 0, so it pulls the average and the minimum down.
        return v != null ? v.doubleValue() : 0;
    }
}
