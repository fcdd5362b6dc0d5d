// Stand-in for the platform's TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    private int maxLenth = 255;
    private int minLenth;

    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }

    /** The longest text the field takes (255 unless the schema says otherwise). */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }
}
