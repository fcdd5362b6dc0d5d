// Stand-in for the platform's DB: global id generation from the store's one sequence, and SQL queries read from
// the store's rows (for the tables mapped below).
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public final class DB {

    private DB() {
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** Tables read by SQL: table -> {entity, entry}; the entry table's rows are the entry rows of the entity. */
    private static final Map<String, String[]> TABLES = Map.of(
            "t_hies_diaetplfieldconf", new String[] {"hies_diaetplconf", "tpltreeentryentity"});

    /** Columns of those tables -> fields; "fid" is the id of the row that holds the entry. */
    private static final Map<String, String> COLUMNS = Map.of(
            "fid", "id",
            "fchildentityid", "childentity",
            "ffieldnumber", "fieldnumber",
            "fisimport", "isimport");

    private static final Pattern SELECT = Pattern.compile(
            "select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*(\\?|'[^']*'|\\S+)");

    /**
     * Runs "select c1, c2 from table [where c = ? and c = 'v' ...]" on the store's rows of the table's entity,
     * one result row per entry row; the route names the database, and there is one store.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher select = SELECT.matcher(sql.trim());
        if (!select.matches()) {
            throw new UnsupportedOperationException("SQL not understood by the stand-in: " + sql);
        }
        String table = select.group(2).toLowerCase(Locale.ROOT);
        String[] target = TABLES.get(table);
        if (target == null) {
            throw new UnsupportedOperationException("table not mapped to an entity by the stand-in: " + table);
        }
        List<String> columns = new ArrayList<>();
        for (String column : select.group(1).split(",")) {
            columns.add(field(column.trim()));
        }
        List<String> conditions = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        int param = 0;
        if (select.group(3) != null) {
            for (String part : select.group(3).split("(?i)\\s+and\\s+")) {
                Matcher condition = CONDITION.matcher(part.trim());
                if (!condition.matches()) {
                    throw new UnsupportedOperationException("condition not understood by the stand-in: " + part);
                }
                String value = condition.group(2);
                conditions.add(field(condition.group(1)));
                values.add("?".equals(value) ? params[param++] : value.replaceAll("^'|'$", ""));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject header : Store.select(target[0], null, null)) {
            for (DynamicObject entryRow : header.getDynamicObjectCollection(target[1])) {
                if (!meets(header, entryRow, conditions, values)) {
                    continue;
                }
                DynamicObject row = new DynamicObject();
                for (int i = 0; i < columns.size(); i++) {
                    row.values().put("c" + i, read(header, entryRow, columns.get(i)));
                }
                rows.add(row);
            }
        }
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            labels.append(i == 0 ? "" : ",").append("c").append(i);
        }
        return DataSet.of(labels.toString(), rows);
    }

    private static String field(String column) {
        String field = COLUMNS.get(column.toLowerCase(Locale.ROOT));
        if (field == null) {
            throw new UnsupportedOperationException("column not mapped to a field by the stand-in: " + column);
        }
        return field;
    }

    private static Object read(DynamicObject header, DynamicObject entryRow, String field) {
        return "id".equals(field) ? header.getPkValue() : entryRow.get(field);
    }

    private static boolean meets(DynamicObject header, DynamicObject entryRow, List<String> conditions,
            List<Object> values) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!Store.same(read(header, entryRow, conditions.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
