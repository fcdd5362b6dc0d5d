// Stand-in for the platform's ComboProp: a drop-down field with its items (value and caption).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
    }

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name);
        this.comboItems.addAll(comboItems);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
