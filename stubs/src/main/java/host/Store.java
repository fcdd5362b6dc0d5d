// Stand-in for the platform's database: the one in-memory store of rows by entity number and id, which every
// data call of the stand-in reads and writes; it loads and writes JSON {"entity": [ {row}, ... ]}.
package host;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    /** The key of a seeded nested object that names the entity it refers to. */
    public static final String ENTITY_KEY = "_entity";

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    /** The rows of the entities whose rows are entry rows of another, by entry row. */
    private static final Map<DynamicObject, DynamicObject> VIEWS = new WeakHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    private Store() {
    }

    /** The next id of the one sequence that every id generator shares. */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    /** The stored row itself (not a copy; of an entry entity, the view of its entry row), or null. */
    public static synchronized DynamicObject row(String entity, Object id) {
        if (Schema.entryOf(entity) != null && id != null) {
            return rows(entity).get(toLong(id));
        }
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null || id == null) {
            return null;
        }
        return table.get(toLong(id));
    }

    /**
     * The rows of an entity by id; for an entity whose rows are the entry rows of another ("entryof" in the
     * schema), those entry rows, each with its parent key (its parent's id), before the rows stored under its own
     * name.
     */
    private static Map<Long, DynamicObject> rows(String entity) {
        Map<Long, DynamicObject> table = TABLES.getOrDefault(entity, new LinkedHashMap<>());
        String[] parentEntry = Schema.entryOf(entity);
        if (parentEntry == null) {
            return table;
        }
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject parent : TABLES.getOrDefault(parentEntry[0], new LinkedHashMap<>()).values()) {
            if (parent.values().get(parentEntry[1]) instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) parent.values().get(parentEntry[1])) {
                    // one row per entry row, so that a row read from the store is the stored row itself
                    DynamicObject row = VIEWS.computeIfAbsent(entry, e -> new DynamicObject(DynamicObjectType.of(entity)));
                    row.values().clear();
                    entry.values().forEach(row::set);
                    row.set(parentEntry[2], parent.getPkValue());
                    rows.put(toLong(row.getPkValue()), row);
                }
            }
        }
        table.forEach(rows::putIfAbsent);
        return rows;
    }

    /** Copies of the rows of an entity that meet all filters, in the order asked. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        // When no order is asked, rows come in the order they were stored, with an entry entity's
        // entry rows ahead of its own rows. A database query without ORDER BY promises no order,
        // so a caller that gets a fixed order here may not get it from the database.
        for (DynamicObject row : rows(entity).values()) {
            if (test(row, filters)) {
                result.add(copy(row));
            }
        }
        sort(result, orderBy);
        return result;
    }

    /**
     * Query rows as the platform's query does: copies of the matching rows, one per entry row when the selected
     * fields name an entry's fields; the selected dotted fields are set under their literal names (or aliases).
     */
    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> rows = select(entity, filters, null);
        List<String[]> fields = parseFields(selectFields);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            String entry = null;
            for (String[] field : fields) {
                int dot = field[0].indexOf('.');
                if (dot > 0 && row.values().get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field[0].substring(0, dot);
                    break;
                }
            }
            if (entry == null) {
                result.add(flatten(row, null, null, fields));
            } else {
                DynamicObjectCollection entries = (DynamicObjectCollection) row.values().get(entry);
                for (DynamicObject entryRow : entries) {
                    // only the entry rows that meet the filters, as the database's join gives them
                    DynamicObject view = copy(row);
                    DynamicObjectCollection one = (DynamicObjectCollection) view.values().get(entry);
                    one.clear();
                    one.add(entryRow);
                    if (test(view, filters)) {
                        result.add(flatten(view, entry, entryRow, fields));
                    }
                }
            }
        }
        sort(result, orderBy);
        if (top > 0 && result.size() > top) {
            return new ArrayList<>(result.subList(0, top));
        }
        return result;
    }

    private static DynamicObject flatten(DynamicObject row, String entry, DynamicObject entryRow,
            List<String[]> fields) {
        DynamicObject flat = copy(row);
        for (String[] field : fields) {
            String name = field[0];
            Object value;
            if (entry != null && name.startsWith(entry + ".")) {
                String rest = name.substring(entry.length() + 1);
                value = entryRow.get(rest);
            } else {
                value = row.get(name);
            }
            if (value instanceof DynamicObject && !name.contains(".")) {
                value = copy((DynamicObject) value);
            }
            if (name.contains(".") || field[1] != null) {
                flat.values().put(field[1] == null ? name : field[1], value);
            }
        }
        return flat;
    }

    private static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            String alias = null;
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                alias = words[2];
            } else if (words.length == 2) {
                alias = words[1];
            }
            fields.add(new String[] {words[0], alias});
        }
        return fields;
    }

    public static boolean test(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stores a copy of a row of an entity, giving it (and its entry rows) new ids where they have none. */
    public static synchronized DynamicObject save(String entity, DynamicObject obj) {
        giveIds(obj);
        DynamicObject stored = copy(obj);
        String[] parentEntry = Schema.entryOf(entity);
        DynamicObject parent = parentEntry == null ? null : row(parentEntry[0], obj.values().get(parentEntry[2]));
        if (parent != null) {
            // a row of an entry entity is the entry row of the same id in its parent
            DynamicObjectCollection entries = parent.getDynamicObjectCollection(parentEntry[1]);
            DynamicObject entry = entries.stream().filter(e -> toLong(e.getPkValue()) == toLong(obj.getPkValue()))
                    .findFirst().orElseGet(entries::addNew);
            stored.values().forEach((name, value) -> {
                if (!parentEntry[2].equals(name)) {
                    entry.set(name, value);
                }
            });
            table(entity).remove(toLong(obj.getPkValue()));
            return obj;
        }
        if (!entity.equals(obj.getDynamicObjectType().getName())) {
            DynamicObject typed = new DynamicObject(DynamicObjectType.of(entity));
            stored.values().forEach(typed::set);
            stored = typed;
        }
        table(entity).put(toLong(obj.getPkValue()), stored);
        return obj;
    }

    private static void giveIds(DynamicObject obj) {
        if (toLong(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (entryRow != null) {
                        giveIds(entryRow);
                    }
                }
            }
        }
    }

    /** Removes the rows of an entity that meet all filters; gives how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        String[] parentEntry = Schema.entryOf(entity);
        if (parentEntry != null) {
            // the entry rows that the rows of an entry entity are
            Map<Long, DynamicObject> rows = rows(entity);
            for (DynamicObject parent : TABLES.getOrDefault(parentEntry[0], new LinkedHashMap<>()).values()) {
                if (parent.values().get(parentEntry[1]) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection entries = (DynamicObjectCollection) parent.values().get(parentEntry[1]);
                    int before = entries.size();
                    entries.removeIf(entry -> test(rows.get(toLong(entry.getPkValue())), filters));
                    count += before - entries.size();
                }
            }
        }
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            return count;
        }
        int before = table.size();
        table.values().removeIf(row -> test(row, filters));
        return count + before - table.size();
    }

    public static synchronized boolean remove(String entity, Object id) {
        if (Schema.entryOf(entity) != null) {
            return delete(entity, new QFilter[] {new QFilter("id", "=", toLong(id))}) > 0;
        }
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table != null && table.remove(toLong(id)) != null;
    }

    /** Reads a path below a nested reference: from the stored row that it refers to where there is one. */
    public static Object readReference(DynamicObject ref, String rest) {
        String entity = ref.getDynamicObjectType().getName();
        DynamicObject stored = entity.isEmpty() ? null : row(entity, ref.getPkValue());
        if (stored != null && stored != ref) {
            Object value = stored.get(rest);
            if (value != null) {
                return copyValue(value, ref);
            }
        }
        return ref.get(rest);
    }

    /** The values that a path gives on a row: one per entry row where the path crosses an entry. */
    public static List<Object> values(DynamicObject row, String path) {
        if (row.values().containsKey(path)) {
            return single(row.values().get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return single(row.get(path));
        }
        Object head = row.values().get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject entryRow : (DynamicObjectCollection) head) {
                all.addAll(values(entryRow, rest));
            }
            return all.isEmpty() ? single(null) : all;
        }
        if (head instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) head;
            String entity = ref.getDynamicObjectType().getName();
            DynamicObject stored = entity.isEmpty() ? null : row(entity, ref.getPkValue());
            if (stored != null && stored != ref && (stored.values().containsKey(rest.split("\\.")[0]))) {
                return values(stored, rest);
            }
            return values(ref, rest);
        }
        if (head instanceof Number && !"id".equals(rest)) {
            DynamicObject stored = row(row.refEntity(path.substring(0, dot)), head);
            return stored == null ? single(null) : values(stored, rest);
        }
        return single(row.get(path));
    }

    private static List<Object> single(Object value) {
        List<Object> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }

    /** Whether a row meets one condition. */
    public static boolean matches(DynamicObject row, String property, String cp, Object target) {
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        List<Object> candidates = values(row, property);
        for (Object candidate : candidates) {
            if (matchesValue(candidate, op, target)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesValue(Object value, String op, Object target) {
        switch (op) {
            case "=":
                return same(value, target);
            case "!=":
            case "<>":
                return !same(value, target);
            case "in":
                return inValues(value, target);
            case "not in":
                return !inValues(value, target);
            case ">":
                return compare(value, target) > 0;
            case ">=":
                return compare(value, target) >= 0;
            case "<":
                return compare(value, target) < 0;
            case "<=":
                return compare(value, target) <= 0;
            case "like":
            case "ilike":
                return like(value, target, "ilike".equals(op));
            case "not like":
                return !like(value, target, false);
            case "is null":
                return isEmpty(value);
            case "is not null":
                return !isEmpty(value);
            default:
                throw new IllegalArgumentException("compare operator not supported: " + op);
        }
    }

    private static boolean isEmpty(Object value) {
        Object plain = plain(value);
        return plain == null || "".equals(plain);
    }

    private static boolean inValues(Object value, Object target) {
        for (Object one : asList(target)) {
            if (same(value, one)) {
                return true;
            }
        }
        return false;
    }

    /** A value, a collection or an array as a list. */
    public static List<Object> asList(Object target) {
        List<Object> list = new ArrayList<>();
        if (target instanceof Collection) {
            list.addAll((Collection<?>) target);
        } else if (target instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) target));
        } else if (target != null && target.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(target);
            for (int i = 0; i < length; i++) {
                list.add(java.lang.reflect.Array.get(target, i));
            }
        } else if (target != null) {
            list.add(target);
        }
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /** Equality as the database sees it: numbers by value, a missing value as its field's default. */
    public static boolean same(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isDefault(other);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isDefault(Object value) {
        if (value instanceof Boolean) {
            return !(Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0.0d;
        }
        return "".equals(value);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.isEmpty() && text.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(text);
            }
        }
        return null;
    }

    /** Order of two values: numbers by value, dates by time, else text; a missing value comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object value, Object pattern, boolean ignoreCase) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex.toString(), flags).matcher(plain(value).toString()).matches();
    }

    /** Sorts rows by "field [asc|desc], ...". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            Comparator<DynamicObject> one = (x, y) -> compare(values(x, field).get(0), values(y, field).get(0));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            rows.sort(order);
        }
    }

    /** A deep copy of a row: its entries and nested references copied too. */
    public static DynamicObject copy(DynamicObject source) {
        if (source == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> entry : source.values().entrySet()) {
            copy.values().put(entry.getKey(), copyValue(entry.getValue(), copy));
        }
        return copy;
    }

    /** A copy of a value: rows, entries and dates copied, plain values as they are. */
    public static Object copyValue(Object value, DynamicObject parent) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection coll;
            if (value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
                coll = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                        source.getDynamicObjectType(), parent);
            } else {
                coll = new DynamicObjectCollection(source.getDynamicObjectType(), parent);
            }
            for (DynamicObject row : source) {
                coll.add(copy(row));
            }
            return coll;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            LocaleString text = new LocaleString();
            text.putAll((LocaleString) value);
            return text;
        }
        return value;
    }

    public static long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            return toLong(((DynamicObject) id).getPkValue());
        }
        String text = id.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    /** A date from a Date, a time in milliseconds or a text "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    /** Loads the rows of a JSON seed (date texts become dates, as dump writes them) {"entity": [ {row}, ... ]} into the store. */
    public static synchronized void load(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) > 0) {
            text.append(buffer, 0, read);
        }
        JSONObject seed = JSON.parseObject(text.toString());
        for (Map.Entry<String, Object> table : seed.entrySet()) {
            DynamicObjectType type = DynamicObjectType.of(table.getKey());
            for (Object row : (JSONArray) table.getValue()) {
                DynamicObject obj = fromJson((JSONObject) row, type);
                long id = toLong(obj.getPkValue());
                if (id >= SEQUENCE.get()) {
                    SEQUENCE.set(id);
                }
                save(table.getKey(), obj);
            }
        }
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        String entity = json.getString(ENTITY_KEY);
        DynamicObject obj = new DynamicObject(entity != null ? DynamicObjectType.of(entity) : type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (ENTITY_KEY.equals(key)) {
                continue;
            }
            if (value instanceof JSONObject) {
                JSONObject nested = (JSONObject) value;
                obj.set(key, fromJson(nested, DynamicObjectType.of(nested.containsKey(ENTITY_KEY)
                        ? nested.getString(ENTITY_KEY) : "")));
            } else if (value instanceof JSONArray && isRowArray((JSONArray) value)) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    coll.add(fromJson((JSONObject) row, coll.getDynamicObjectType()));
                }
            } else if (value instanceof JSONArray) {
                obj.set(key, new ArrayList<>((JSONArray) value));
            } else if (value instanceof Integer) {
                obj.set(key, ((Integer) value).longValue());
            } else if (value instanceof java.math.BigInteger) {
                obj.set(key, ((java.math.BigInteger) value).longValue());
            } else if (value instanceof String && DATE_TEXT.matcher((String) value).matches()) {
                obj.set(key, toDate(value));
            } else {
                obj.set(key, value);
            }
        }
        return obj;
    }

    private static boolean isRowArray(JSONArray array) {
        return !array.isEmpty() && array.get(0) instanceof JSONObject;
    }

    /** Writes the rows of the entities named (all when none is) as JSON {"entity": [ {row}, ... ]}. */
    public static synchronized void dump(Writer writer, String... entities) throws IOException {
        JSONObject out = new JSONObject(true);
        List<String> names = entities == null || entities.length == 0 ? new ArrayList<>(TABLES.keySet())
                : Arrays.asList(entities);
        for (String name : names) {
            JSONArray json = new JSONArray();
            for (DynamicObject row : rows(name).values()) {
                json.add(toJson(row));
            }
            out.put(name, json);
        }
        writer.write(JSON.toJSONString(out, SerializerFeature.PrettyFormat));
        writer.flush();
    }

    /** A row as JSON: nested objects, entries as arrays, dates as text. */
    public static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : row.values().entrySet()) {
            json.put(entry.getKey(), jsonValue(entry.getValue()));
        }
        return json;
    }

    private static Object jsonValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return toJson((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }
}
