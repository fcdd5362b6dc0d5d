package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * Row data for the evaluator list. It is a plain mutable holder with no validation, and every
 * String field stays null until set.
 */
public class EvaluatorListDataBO {

    //业绩档案编号
    private String perfFileNumber;

    /**
     * name of the evaluator
     */
    private String name;
    /**
     * number of the evaluator
     */
    private String number;

    /**
     * adminorg of the evaluated object
     */
    private String adminorg;

    /**
     * flow name of performance flow definition
     */
    private String processName;

    /**
     * def node name of the evaluator
     */
    private String nodeName;
    /**
     * role for the evaluator in the specified flow node
     */
    private String role;

    /**
     * turnover sort for the evaluator in the specified flow node
     */
    private int turnoversort;

    /**
     * handler of the evaluator in the evaluation(ext)
     */
    private String handle;

    /**
     * is set handler of the evaluator relation
     */
    private String isSetHandler;

    /**
     * job of the evaluator
     */
    private String job;

    /**
     * the company of evaluator
     */
    private String belongCom;

    public String getPerfFileNumber() {
        return perfFileNumber;
    }

    public void setPerfFileNumber(String perfFileNumber) {
        this.perfFileNumber = perfFileNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(String adminorg) {
        this.adminorg = adminorg;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * turnoversort is a primitive int, so an unset sort reads as 0, never null.
     */
    public int getTurnoversort() {
        return turnoversort;
    }

    public void setTurnoversort(int turnoversort) {
        this.turnoversort = turnoversort;
    }

    /**
     * handle and isSetHandler are separate fields, and setting one does not touch the other.
     */
    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    /**
     * This is a String, not a boolean, and its text is stored as given.
     */
    public String getIsSetHandler() {
        return isSetHandler;
    }

    public void setIsSetHandler(String isSetHandler) {
        this.isSetHandler = isSetHandler;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getBelongCom() {
        return belongCom;
    }

    public void setBelongCom(String belongCom) {
        this.belongCom = belongCom;
    }

    @Override
    public String toString() {
        // turnoversort is printed inside quotes here, as the String fields are, although it is an
        // int. AcrossEvaluatorListDataBO prints the same value without quotes, so text from the
        // two classes differs in form.
        return "EvaluatorListDataBO{" +
                "perfFileNumber='" + perfFileNumber + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", adminorg='" + adminorg + '\'' +
                ", processName='" + processName + '\'' +
                ", nodeName='" + nodeName + '\'' +
                ", role='" + role + '\'' +
                ", turnoversort='" + turnoversort + '\'' +
                ", handle='" + handle + '\'' +
                ", isSetHandler='" + isSetHandler + '\'' +
                ", job='" + job + '\'' +
                ", belongCom='" + belongCom + '\'' +
                '}';
    }

}
