/* Stand-in for the maker's swordfish framework: builds a SELECT over one entity's table. */
package com.bratavik.framework.swordfish.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Selector {
    private static final List<String> OPS = Arrays.asList("=", "<", ">", "<=", ">=", "!=");

    private final Class<?> entityType;
    private final List<String[]> wheres = new ArrayList<String[]>(); // {column, op, value}
    private final List<String> orders = new ArrayList<String>();     // column, or "-column" for DESC
    private int limit = -1;
    private int offset = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** Adds "columnName op ?" (ANDed with earlier ones); the value is bound as a string. */
    public Selector where(String columnName, String op, Object value) {
        if (!OPS.contains(op)) {
            throw new IllegalArgumentException("Unsupported operator: " + op);
        }
        String v;
        if (value == null) {
            if (!"=".equals(op) && !"!=".equals(op)) {
                throw new IllegalArgumentException("null only works with = or !=");
            }
            v = null;
        } else if (value instanceof Boolean) {
            v = ((Boolean) value) ? "1" : "0";
        } else {
            v = String.valueOf(value);
        }
        wheres.add(new String[] {columnName, op, v});
        return this;
    }

    public Selector orderBy(String columnName) {
        return orderBy(columnName, false);
    }

    public Selector orderBy(String columnName, boolean desc) {
        orders.add(desc ? "-" + columnName : columnName);
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Builds the SQL for the given table, adding bind values to args. Column names must be in
     * columns (IllegalArgumentException otherwise). Called by DbUtils.
     */
    public String buildSql(String table, Set<String> columns, List<String> args) {
        StringBuilder sb = new StringBuilder("SELECT * FROM ").append(quote(table));
        for (int i = 0; i < wheres.size(); i++) {
            String[] w = wheres.get(i);
            sb.append(i == 0 ? " WHERE " : " AND ").append(column(w[0], columns));
            if (w[2] == null) {
                sb.append("=".equals(w[1]) ? " IS NULL" : " IS NOT NULL");
            } else {
                sb.append(' ').append(w[1]).append(" ?");
                args.add(w[2]);
            }
        }
        for (int i = 0; i < orders.size(); i++) {
            String o = orders.get(i);
            boolean desc = o.startsWith("-");
            sb.append(i == 0 ? " ORDER BY " : ", ")
                    .append(column(desc ? o.substring(1) : o, columns))
                    .append(desc ? " DESC" : " ASC");
        }
        if (limit >= 0 || offset > 0) {
            sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(Math.max(offset, 0));
        }
        return sb.toString();
    }

    private static String column(String name, Set<String> columns) {
        if (!columns.contains(name)) {
            throw new IllegalArgumentException("No such column: " + name);
        }
        return quote(name);
    }

    /** Quotes an identifier for SQL text. */
    public static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
