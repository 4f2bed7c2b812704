/*
 * Holds one message's already formatted text columns without change: the constructor takes all ten
 * values, and each getter returns one as given, so a report design can bind them by property name.
 */
package gran.app.report.listrep;

/**
 * One message under a task of the list report. MessagesScriptlet fills it, and the
 * MessagesSubreport design reads its properties as fields of the same names.
 */
public class MsgBean {
    /**
     * There are no setters, so the values cannot change after construction.
     */
    private String user;
    private String time;
    private String type;
    private String handler;
    private String resolution;
    private String hours;
    private String description;
    private String priority;
    private String deadline;
    private String budget;

    /**
     * All ten parameters are Strings taken by position, so swapping two still compiles; callers
     * must follow this parameter order exactly.
     */
    public MsgBean(String user, String time, String type, String handler, String resolution,
        String hours, String description, String priority, String deadline, String budget) {
        this.user = user;
        this.time = time;
        this.type = type;
        this.handler = handler;
        this.resolution = resolution;
        this.hours = hours;
        this.description = description;
        this.priority = priority;
        this.deadline = deadline;
        this.budget = budget;
    }

    public String getUser() {
        return user;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getHandler() {
        return handler;
    }

    public String getResolution() {
        return resolution;
    }

    public String getHours() {
        return hours;
    }

    public String getDescription() {
        return description;
    }

    public String getPriority() {
        return priority;
    }

    public String getDeadline() {
        return deadline;
    }

    public String getBudget() {
        return budget;
    }
}
