package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The area configurations of an assessment form's score system, loaded per area kind: normal
 * indicator (epa_normalconf), attach (epa_attachconf), plus-minus (epa_plusminusconf) and custom
 * (epa_customareaconf).
 */
public class AreaCollBO {

    private final DynamicObject[] normalCollection;

    private final DynamicObject[] attachCollection;

    private final DynamicObject[] plusCollection;

    private final DynamicObject[] customCollection;

    public AreaCollBO(DynamicObject[] normalCollection, DynamicObject[] attachCollection,
            DynamicObject[] plusCollection, DynamicObject[] customCollection) {
        this.normalCollection = normalCollection;
        this.attachCollection = attachCollection;
        this.plusCollection = plusCollection;
        this.customCollection = customCollection;
    }

    public DynamicObject[] getNormalCollection() {
        return normalCollection;
    }

    public DynamicObject[] getAttachCollection() {
        return attachCollection;
    }

    public DynamicObject[] getPlusCollection() {
        return plusCollection;
    }

    public DynamicObject[] getCustomCollection() {
        return customCollection;
    }
}
