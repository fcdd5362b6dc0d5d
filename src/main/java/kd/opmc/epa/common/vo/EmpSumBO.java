package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The employee info configuration (epa_empinfoconf) and summary configuration (epa_sumconf) of an
 * assessment form, with the area registration of the employee info area.
 */
public class EmpSumBO {

    private final DynamicObject empInfoConfDynamicObject;

    private final DynamicObject areaPageDynamicObject;

    private final DynamicObject sumConfDynamicObject;

    public EmpSumBO(DynamicObject empInfoConfDynamicObject, DynamicObject areaPageDynamicObject,
            DynamicObject sumConfDynamicObject) {
        this.empInfoConfDynamicObject = empInfoConfDynamicObject;
        this.areaPageDynamicObject = areaPageDynamicObject;
        this.sumConfDynamicObject = sumConfDynamicObject;
    }

    public DynamicObject getEmpInfoConfDynamicObject() {
        return empInfoConfDynamicObject;
    }

    public DynamicObject getAreaPageDynamicObject() {
        return areaPageDynamicObject;
    }

    public DynamicObject getSumConfDynamicObject() {
        return sumConfDynamicObject;
    }
}
