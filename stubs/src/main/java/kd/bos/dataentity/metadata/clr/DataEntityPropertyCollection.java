// Stand-in for the platform's DataEntityPropertyCollection: the properties of a type, in order, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public void put(String name, IDataEntityProperty property) {
        IDataEntityProperty old = get(name);
        if (old != null) {
            remove(old);
        }
        add(property);
    }
}
