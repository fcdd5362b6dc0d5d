// Stand-in for the platform's DynamicObject: an entity name plus a map of property values, read by dotted paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;
    private transient DataEntityState state;
    private transient boolean created;

    public DynamicObject() {
        this(DynamicObjectType.of(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? DynamicObjectType.of("") : type;
    }

    /** The raw values, by property name; the store and the helpers of the stand-in read them. */
    public Map<String, Object> values() {
        return values;
    }

    /** Marks a row that the host made new, all its properties at their defaults: it reads none from a stored row. */
    public DynamicObject created() {
        created = true;
        return this;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) value;
            DynamicObjectCollection own = getDynamicObjectCollection(name);
            if (own != coll) {
                own.clear();
                own.addAll(coll);
            }
            return;
        }
        if (value instanceof Integer && "id".equals(name)) {
            value = ((Integer) value).longValue();
        }
        type.register(name, value);
        values.put(name, value);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            // an empty reference (id 0) reads as null, as the platform gives it
            return value instanceof Number && ((Number) value).longValue() == 0L
                    && type.getProperty(name) instanceof BasedataProp ? null : value;
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && (values.get(ref) instanceof DynamicObject || values.get(ref) instanceof Number)) {
            // the platform's companion property of a reference: the id that it refers to
            return Store.toLong(values.get(ref));
        }
        int dot = name.indexOf('.');
        if (!values.containsKey(dot < 0 ? name : name.substring(0, dot))) {
            // a property this row was not given: read it from the stored row of the same id, as a load would
            DynamicObject stored = stored();
            return stored == null ? null : Store.copyValue(stored.get(name), this);
        }
        if (dot < 0) {
            return null;
        }
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return Store.readReference((DynamicObject) head, rest);
        }
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) head;
            return coll.isEmpty() ? null : coll.get(0).get(rest);
        }
        if (head instanceof Number && "id".equals(rest)) {
            return ((Number) head).longValue();
        }
        if (head instanceof Number) {
            DynamicObject row = Store.row(refEntity(name.substring(0, dot)), head);
            return row == null ? null : row.get(rest);
        }
        return null;
    }

    private DynamicObject stored() {
        Object id = values.get("id");
        if (created || type.getName().isEmpty() || Store.toLong(id) == 0L) {
            return null;
        }
        DynamicObject stored = Store.row(type.getName(), id);
        return stored == this ? null : stored;
    }

    /** The entity that a reference property of this row's type refers to, or "" when the type does not say. */
    public String refEntity(String name) {
        Object property = type.getProperty(name);
        String entity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
        return entity == null ? "" : entity;
    }

    /**
     * The index counts values in the order they were first set on this row, not the property order
     * of the type as on the platform, so the same index can name different properties on rows
     * filled in a different order.
     */
    public Object get(int index) {
        int i = 0;
        for (Object value : values.values()) {
            if (i++ == index) {
                return value;
            }
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toBigDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return false;
    }

    public Date getDate(String name) {
        return Store.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number && ((Number) value).longValue() != 0L) {
            DynamicObject ref = new DynamicObject(DynamicObjectType.of(refEntity(name)));
            ref.set("id", ((Number) value).longValue());
            return ref;
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            values.putIfAbsent(name, value);
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(type.entryType(name), this);
        type.register(name, coll);
        values.put(name, coll);
        return coll;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        LocaleString text = new LocaleString(value == null ? null : value.toString());
        values.put(name, text);
        return text;
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
