package gran.app.report.distribrep;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The choices of the distribution report: the fields for the X and Y axes, the values
 * and the functions. Each map gives the display label for the raw request value
 * (XFIELD/YFIELD, VALUE, FUNCTION).
 */
public class DRLists {
    /**
     * Built once, when the class loads.
     */
    private static final DRLists instance = new DRLists();

    /**
     * LinkedHashMaps, so the choices list in the order they are put below. The getters return
     * these maps themselves, and a change through them shows in every report.
     */
    private Map fields = new LinkedHashMap();
    private Map values = new LinkedHashMap();
    private Map functions = new LinkedHashMap();

    public static DRLists getInstance() {
        return instance;
    }

    private DRLists() {
        fields.put("category", "Category");
        fields.put("status", "Status");
        fields.put("resolution", "Resolution");
        fields.put("priority", "Priority");
        fields.put("submitter", "Submitter");
        fields.put("handler", "Handler");

        values.put("count", "Number of tasks");
        values.put("budget", "Budget");
        values.put("abudget", "Actual budget");

        functions.put("sum", "Sum");
        functions.put("avg", "Average");
        functions.put("min", "Minimum");
        functions.put("max", "Maximum");
    }

    public Map getFields() {
        return fields;
    }

    public Map getValues() {
        return values;
    }

    public Map getFunctions() {
        return functions;
    }
}
