/* Stand-in for the maker's swordfish framework: holder for raw WHERE expression text. */
package com.bratavik.framework.swordfish.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
    private final List<String> exprs = new ArrayList<String>();

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    /** Keeps the expression text; several expressions are joined with AND. */
    public WhereBuilder expr(String expr) {
        if (expr != null && expr.length() > 0) {
            exprs.add(expr);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String e : exprs) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(e);
        }
        return sb.toString();
    }
}
