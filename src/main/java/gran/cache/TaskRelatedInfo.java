/*
 * Holds one node of the task tree kept by TaskRelatedManager: a task id plus totals for its
 * subtree, namely actual budget, number of descendants and latest update date. Equality and
 * ordering use only the id, so a new TaskRelatedInfo(id) serves as a lookup key for the stored
 * node.
 */
package gran.cache;

import gran.tools.Logger;

import java.sql.Timestamp;

class TaskRelatedInfo implements Comparable {

    private static Logger log = new Logger(TaskRelatedInfo.class);
    public String id;
    private Timestamp lastUpdateDate;
    private int childCount;
    private double actualBudget;

    public Timestamp getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Timestamp lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * A null count is stored as 0; the four-argument constructor receives null for new nodes.
     */
    public void setChildCount(Integer childCount) {
        if (childCount == null) this.childCount = 0;
        else this.childCount = childCount.intValue();
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public double getActualBudget() {
        return actualBudget;
    }

    public void setActualBudget(Double actualBudget) {
        if (actualBudget == null) this.actualBudget = 0;
        else this.actualBudget = actualBudget.doubleValue();
    }

    public void setActualBudget(double actualBudget) {
        this.actualBudget = actualBudget;
    }

    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        boolean result = false;
        // Only ids are compared; budgets, counts and dates are ignored.
        if (o instanceof TaskRelatedInfo && getId().equals(((TaskRelatedInfo) o).getId())) result = true;
        return result;
    }

    void invalidate() {
        setChildCount(0);
        setActualBudget(0);
        setLastUpdateDate(null);
    }

    public String toString() {
        return getId();
    }

    public int compareTo(Object o) {
        TaskRelatedInfo that = (TaskRelatedInfo) o;
        return this.id.compareTo(that.id);
    }

    /**
     * Keeps the later date: a stored null takes any new value, and otherwise a null or earlier
     * newDate is ignored, so stored 10:00 and new 09:00 leave 10:00.
     */
    public void updateUpdateDate(Timestamp newDate) {
        // update the last update date
        if (getLastUpdateDate() == null ||
                (newDate != null && getLastUpdateDate().before(newDate))) setLastUpdateDate(newDate);

    }


    private final void initFields() {
        childCount = 0;
        actualBudget = 0;
    }

    /**
     * The date goes through updateUpdateDate, which always sets it here because the field starts
     * null.
     */
    public TaskRelatedInfo(String id, Integer childCount, Double actualBudget, Timestamp updateDate) {
        initFields();
        this.id = id;
        setChildCount(childCount);
        setActualBudget(actualBudget);
        updateUpdateDate(updateDate);
    }

    public TaskRelatedInfo(String id) {
        initFields();
        this.id = id;
    }
}
