package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * Row data for the formulator (target-formulation handler role) list: one row per handler role of
 * an object that is to be formulated. A plain mutable holder; every field stays null until set.
 */
public class FormulatorRoleListDataBO {

    /**
     * 业绩档案编号
     */
    private String perfFileNumber;

    /**
     * name of the evaluation object
     */
    private String name;

    /**
     * number of the evaluation object
     */
    private String number;

    /**
     * adminorg of the evaluation object
     */
    private String adminorg;

    /**
     * flow name, without the person's name
     */
    private String processName;

    /**
     * flow node name of the role
     */
    private String nodeName;

    /**
     * name of the handler role
     */
    private String role;

    /**
     * handlers of the role, as "name(number)" joined with ","
     */
    private String handle;

    /**
     * whether the handler is set, as a localized yes/no label
     */
    private String isSetHandler;

    /**
     * position of the evaluation object
     */
    private String job;

    /**
     * company of the evaluation object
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

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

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
}
