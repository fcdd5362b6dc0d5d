// Stand-in for the platform's DynamicObjectType: one shared type per entity number; its properties are those of
// the shipped schema (host.Schema) plus every property that a row of the type was given.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.Schema;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final DynamicObjectType parent;
    private transient DataEntityPropertyCollection properties;
    private LocaleString displayName;

    protected DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    /** The shared type of an entity number; its schema properties are read on first use. */
    public static DynamicObjectType of(String name) {
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            type = new BasedataEntityType(name);
            DynamicObjectType old = TYPES.putIfAbsent(name, type);
            if (old != null) {
                return old;
            }
            Schema.fill(type);
        }
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        if (properties == null) {
            properties = new DataEntityPropertyCollection();
            PKFieldProp pk = new PKFieldProp("id");
            pk.setParent(this);
            properties.add(pk);
        }
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) getProperties().get(name);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getProperty("id");
    }

    /** Adds a property to the type, unless it has one of that name. */
    public synchronized void addProperty(DynamicProperty property) {
        if (!getProperties().containsKey(property.getName())) {
            property.setParent(this);
            getProperties().add(property);
        }
    }

    /** The row type of the entry property of that name, made on first use. */
    public synchronized DynamicObjectType entryType(String entryName) {
        IDataEntityProperty property = getProperty(entryName);
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        EntryProp entry = new EntryProp(entryName, new EntryType(entryName, this));
        addProperty(entry);
        return entry.getDynamicCollectionItemPropertyType();
    }

    /** Records a property that a row of this type was given, by the kind of its value. */
    public void register(String propName, Object value) {
        if (value == null || propName.indexOf('.') >= 0 || getProperties().containsKey(propName)) {
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            entryType(propName);
            return;
        }
        DynamicProperty property;
        if (value instanceof DynamicObject) {
            property = new BasedataProp(propName, ((DynamicObject) value).getDynamicObjectType());
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            property = new DecimalProp(propName);
        } else if (value instanceof Number) {
            property = new LongProp(propName);
        } else if (value instanceof Boolean) {
            property = new BooleanProp(propName);
        } else if (value instanceof Date) {
            property = new DateTimeProp(propName);
        } else {
            property = new TextProp(propName);
        }
        addProperty(property);
    }

    protected Object readResolve() {
        if (parent == null) {
            return of(name);
        }
        return parent.entryType(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
