/*
 * Serializable holder that carries an area config object and an area entry object together. The
 * constructor sets both, and either can be replaced later through its setter.
 */
package kd.opmc.epa.business.domain.indicator.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class AreaNameMappingBo implements Serializable {

    /**
     * Kept fixed so that serialized instances stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = 1724718635704052822L;

    private DynamicObject areaConfig;

    private DynamicObject areaEntry;

    public AreaNameMappingBo(DynamicObject areaConfig, DynamicObject areaEntry) {
        this.areaConfig  = areaConfig;
        this.areaEntry = areaEntry;
    }


    public DynamicObject getAreaConfig() {
        return areaConfig;
    }

    public void setAreaConfig(DynamicObject areaConfig) {
        this.areaConfig = areaConfig;
    }

    public DynamicObject getAreaEntry() {
        return areaEntry;
    }

    public void setAreaEntry(DynamicObject areaEntry) {
        this.areaEntry = areaEntry;
    }
}
