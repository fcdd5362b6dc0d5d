/*
 * Holds one display row that pairs an evaluated person with an evaluator at a particular flow
 * node. It carries the person's file number, name, number, administrative organization, area, job
 * and company, plus the flow, node, evaluator name, turnover order and handler flag. The fields
 * are filled through the setters and read back through the getters, with no checks or derived
 * values. Every field is a String except the int turnover order, so an unset order reads as 0
 * rather than null.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class AcrossEvaluatorListDataBO {
	//业绩档案编号
	private String fileNo;
	
	//被评估对象姓名
	private String name;
	//评估对象编号
	private String personNumber;
	//行政组织
	private String adminOrgName;
	//人员所在区域名称
	private String indName;
	//流程
	private String flowName;
	//角色所在环节
	private String defNodeName;
	//评估人
	private String evalName;
	//流转序号
	private int turnoversort;
	//经办人
	private String isSetHandler;
	//职务
	private String job;
	//评估对象所属公司
	private String belongCom;

	public String getPersonNumber() {
		return personNumber;
	}

	public void setPersonNumber(String personNumber) {
		this.personNumber = personNumber;
	}

	public String getDefNodeName() {
		return defNodeName;
	}

	public void setDefNodeName(String defNodeName) {
		this.defNodeName = defNodeName;
	}

	public String getEvalName() {
		return evalName;
	}

	public void setEvalName(String evalName) {
		this.evalName = evalName;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileNo() {
		return fileNo;
	}

	public void setFileNo(String fileNo) {
		this.fileNo = fileNo;
	}

	public String getAdminOrgName() {
		return adminOrgName;
	}

	public void setAdminOrgName(String adminOrgName) {
		this.adminOrgName = adminOrgName;
	}

	public String getIndName() {
		return indName;
	}

	public void setIndName(String indName) {
		this.indName = indName;
	}

	/**
	 * A plain int, so a row built without calling the setter reports 0, which callers cannot tell
	 * apart from an explicit zero.
	 */
	public int getTurnoversort() {
		return turnoversort;
	}

	public void setTurnoversort(int turnoversort) {
		this.turnoversort = turnoversort;
	}

	/**
	 * Kept as a String rather than a boolean, so whatever text the caller stored is returned
	 * unchanged.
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

	/**
	 * Prints the fields in declaration order but leaves out personNumber, so output built from it
	 * will not show the person number.
	 */
	@Override
	public String toString() {
		return "AcrossEvaluatorListDataBO{" +
				"fileNo='" + fileNo + '\'' +
				", name='" + name + '\'' +
				", adminOrgName='" + adminOrgName + '\'' +
				", indName='" + indName + '\'' +
				", flowName='" + flowName + '\'' +
				", defNodeName='" + defNodeName + '\'' +
				", evalName='" + evalName + '\'' +
				", turnoversort=" + turnoversort +
				", isSetHandler='" + isSetHandler + '\'' +
				", job='" + job + '\'' +
				", belongCom='" + belongCom + '\'' +
				'}';
	}
}
