// Stand-in for the platform's entity metadata store: fills the type of an entity with the properties that the
// module's schema resource (/schema.json) gives it; an entity that it does not name keeps the properties its rows
// are given.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * The schema resource maps an entity number to its display name and fields:
 * <pre>
 * { "epa_x": { "name": "Display name",
 *              "fields": { "amount": "decimal",
 *                          "title": { "kind": "text", "name": "Title", "max": 100 },
 *                          "type": { "kind": "combo", "name": "Type", "items": [["10", "A"], ["20", "B"]] },
 *                          "org": "basedata:bos_org",
 *                          "entryentity": { "kind": "entry", "fields": { ... } } } } }
 * </pre>
 * A field is its kind, or an object with "kind" and optional "name" (display name), "max" (text length) and
 * "items" (combo). Kinds: text, decimal, long, boolean, date, datetime, combo, basedata:&lt;entity&gt;,
 * mulbasedata:&lt;entity&gt;, entry. An entity whose rows are the entry rows of another entity says so with
 * "entryof": "parent.entry" and optional "parentkey", its field that holds the parent row's id (instanceid); its
 * fields are those of that entry.
 */
public final class Schema {

    private static final String RESOURCE = "/schema.json";

    private static JSONObject entities;

    private Schema() {
    }

    public static void fill(DynamicObjectType type) {
        JSONObject entity = entities().getJSONObject(type.getName());
        if (entity == null) {
            return;
        }
        if (entity.getString("name") != null) {
            type.setDisplayName(new LocaleString(entity.getString("name")));
        }
        addFields(type, entity.getJSONObject("fields"));
        String[] parentEntry = entryOf(type.getName());
        if (parentEntry != null) {
            // the rows of an entry entity have the fields of its parent's entry rows
            addFields(type, (JSONObject) JSONPath.eval(entities(),
                    "$." + parentEntry[0] + ".fields." + parentEntry[1] + ".fields"));
        }
    }

    /** {parent, entry, parent key} of an entity whose rows are the entry rows of another ("entryof"), or null. */
    public static String[] entryOf(String entity) {
        JSONObject spec = entities().getJSONObject(entity);
        if (spec == null || spec.getString("entryof") == null) {
            return null;
        }
        String[] parentEntry = spec.getString("entryof").split("\\.");
        String key = spec.getString("parentkey");
        return new String[] {parentEntry[0], parentEntry[1], key == null ? "instanceid" : key};
    }

    private static synchronized JSONObject entities() {
        if (entities == null) {
            try (InputStream in = Schema.class.getResourceAsStream(RESOURCE)) {
                entities = in == null ? new JSONObject()
                        : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + RESOURCE, e);
            }
        }
        return entities;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue()
                    : new JSONObject().fluentPut("kind", field.getValue());
            addField(type, field.getKey(), spec);
        }
    }

    private static void addField(DynamicObjectType type, String name, JSONObject spec) {
        String kind = spec.getString("kind");
        if ("entry".equals(kind)) {
            DynamicObjectType rowType = type.entryType(name);
            setDisplayName(type.getProperty(name), spec);
            addFields(rowType, spec.getJSONObject("fields"));
            return;
        }
        DynamicProperty property = newProperty(type, name, kind, spec);
        property.setAlias(name);
        setDisplayName(property, spec);
        type.addProperty(property);
    }

    private static DynamicProperty newProperty(DynamicObjectType type, String name, String kind, JSONObject spec) {
        String ref = kind.indexOf(':') < 0 ? null : kind.substring(kind.indexOf(':') + 1);
        switch (ref == null ? kind : kind.substring(0, kind.indexOf(':'))) {
            case "text":
                TextProp text = new TextProp(name);
                if (spec.containsKey("max")) {
                    text.setMaxLenth(spec.getIntValue("max"));
                }
                return text;
            case "decimal":
                return new DecimalProp(name);
            case "long":
                return new LongProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                for (Object item : spec.getJSONArray("items")) {
                    JSONArray pair = (JSONArray) item;
                    items.add(new ValueMapItem(pair.getString(0), new LocaleString(pair.getString(1))));
                }
                return new ComboProp(name, items);
            case "basedata":
                return new BasedataProp(name, DynamicObjectType.of(ref));
            case "mulbasedata":
                EntryType itemType = new EntryType(name, type);
                itemType.addProperty(new BasedataProp("fbasedataid", DynamicObjectType.of(ref)));
                return new MulBasedataProp(name, DynamicObjectType.of(ref), itemType);
            default:
                throw new IllegalStateException("Unknown field kind '" + kind + "' of " + type.getName() + "." + name);
        }
    }

    private static void setDisplayName(DynamicProperty property, JSONObject spec) {
        if (property != null && spec.getString("name") != null) {
            property.setDisplayName(new LocaleString(spec.getString("name")));
        }
    }
}
