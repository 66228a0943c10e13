/* Stand-in for the maker's swordfish framework: small reflective ORM over android.database.sqlite. */
package com.bratavik.framework.swordfish;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {
    private static final String TAG = "DbUtils";
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private final SQLiteOpenHelper helper;
    private final Set<String> createdTables = new HashSet<String>();
    private SQLiteDatabase upgrading; // the database being upgraded, while onUpgrade runs
    private boolean allowTransaction;
    private boolean debug;

    private DbUtils(Context context, String dbName, int dbVersion, final DbUpgradeListener listener) {
        helper = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener == null) {
                    return;
                }
                upgrading = db;
                try {
                    listener.onUpgrade(DbUtils.this, oldVersion, newVersion);
                } finally {
                    upgrading = null;
                }
            }
        };
    }

    /** Opens (creating or upgrading) the database; one instance per database file. */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
            DbUpgradeListener listener) {
        String key = context.getDatabasePath(dbName).getAbsolutePath();
        DbUtils utils = INSTANCES.get(key);
        if (utils == null) {
            utils = new DbUtils(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context, dbName, dbVersion, listener);
            utils.helper.getWritableDatabase();
            INSTANCES.put(key, utils);
        }
        return utils;
    }

    public DbUtils configAllowTransaction(boolean allow) {
        this.allowTransaction = allow;
        return this;
    }

    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    private SQLiteDatabase db() {
        SQLiteDatabase db = upgrading;
        return db != null ? db : helper.getWritableDatabase();
    }

    private void exec(SQLiteDatabase db, String sql, Object[] args) {
        if (debug) {
            Log.d(TAG, sql);
        }
        db.execSQL(sql, args);
    }

    /** Drops every table except SQLite's and Android's internal ones. */
    public void dropDb() throws DbException {
        try {
            SQLiteDatabase db = db();
            List<String> names = new ArrayList<String>();
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name <> 'android_metadata'", null);
            try {
                while (c.moveToNext()) {
                    names.add(c.getString(0));
                }
            } finally {
                c.close();
            }
            for (String name : names) {
                exec(db, "DROP TABLE IF EXISTS " + Selector.quote(name), new Object[0]);
            }
            synchronized (this) {
                createdTables.clear();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdate(Object entity) throws DbException {
        if (entity == null) {
            return;
        }
        try {
            save(db(), entity);
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = db();
            if (allowTransaction) {
                db.beginTransaction();
            }
            try {
                for (Object entity : entities) {
                    if (entity != null) {
                        save(db, entity);
                    }
                }
                if (allowTransaction) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (allowTransaction) {
                    db.endTransaction();
                }
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** INSERT OR REPLACE of the entity's row (the id column is the primary key). */
    private void save(SQLiteDatabase db, Object entity) throws IllegalAccessException {
        Map<String, Field> fields = columns(entity.getClass());
        ensureTable(db, entity.getClass());
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] args = new Object[fields.size()];
        int i = 0;
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            cols.append(i == 0 ? "" : ", ").append(Selector.quote(e.getKey()));
            marks.append(i == 0 ? "?" : ", ?");
            Object v = e.getValue().get(entity);
            args[i++] = v instanceof Boolean ? (((Boolean) v) ? 1L : 0L) : v;
        }
        exec(db, "INSERT OR REPLACE INTO " + Selector.quote(tableName(entity.getClass()))
                + " (" + cols + ") VALUES (" + marks + ")", args);
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) selector.getEntityType();
        List<String> args = new ArrayList<String>();
        String sql;
        try {
            sql = selector.buildSql(tableName(type), columns(type).keySet(), args);
        } catch (IllegalArgumentException e) {
            throw new DbException(e);
        }
        return query(type, sql, args.toArray(new String[0]));
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(entityType, "SELECT * FROM " + Selector.quote(tableName(entityType)), null);
    }

    /** The row whose id equals String.valueOf(id), or null. */
    public <T> T findById(Class<T> entityType, Object id) throws DbException {
        if (id == null) {
            return null;
        }
        if (!columns(entityType).containsKey("id")) {
            throw new DbException("No id column in " + entityType.getName());
        }
        List<T> list = query(entityType, "SELECT * FROM " + Selector.quote(tableName(entityType))
                + " WHERE \"id\" = ? LIMIT 1", new String[] {String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        try {
            SQLiteDatabase db = db();
            ensureTable(db, entityType);
            exec(db, "DELETE FROM " + Selector.quote(tableName(entityType)), new Object[0]);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Class<T> type, String sql, String[] args) throws DbException {
        List<T> result = new ArrayList<T>();
        try {
            SQLiteDatabase db = db();
            ensureTable(db, type);
            if (debug) {
                Log.d(TAG, sql);
            }
            Map<String, Field> fields = columns(type);
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Cursor c = db.rawQuery(sql, args);
            try {
                while (c.moveToNext()) {
                    T entity = ctor.newInstance();
                    for (Map.Entry<String, Field> e : fields.entrySet()) {
                        int idx = c.getColumnIndex(e.getKey());
                        if (idx >= 0) {
                            setField(entity, e.getValue(), c, idx);
                        }
                    }
                    result.add(entity);
                }
            } finally {
                c.close();
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return result;
    }

    private static void setField(Object entity, Field f, Cursor c, int idx)
            throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(idx)) {
            if (!t.isPrimitive()) {
                f.set(entity, null);
            }
        } else if (t == String.class) {
            f.set(entity, c.getString(idx));
        } else if (t == int.class || t == Integer.class) {
            f.set(entity, c.getInt(idx));
        } else if (t == long.class || t == Long.class) {
            f.set(entity, c.getLong(idx));
        } else if (t == short.class || t == Short.class) {
            f.set(entity, c.getShort(idx));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(entity, c.getInt(idx) != 0);
        } else if (t == double.class || t == Double.class) {
            f.set(entity, c.getDouble(idx));
        } else if (t == float.class || t == Float.class) {
            f.set(entity, c.getFloat(idx));
        }
    }

    private synchronized void ensureTable(SQLiteDatabase db, Class<?> type) {
        String table = tableName(type);
        if (createdTables.contains(table)) {
            return;
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(Selector.quote(table)).append(" (");
        int i = 0;
        for (Map.Entry<String, Field> e : columns(type).entrySet()) {
            sb.append(i++ == 0 ? "" : ", ").append(Selector.quote(e.getKey())).append(' ')
                    .append(sqlType(e.getValue().getType()));
            if ("id".equals(e.getKey())) {
                sb.append(" PRIMARY KEY");
            }
        }
        exec(db, sb.append(')').toString(), new Object[0]);
        createdTables.add(table);
    }

    private static String tableName(Class<?> type) {
        Table t = type.getAnnotation(Table.class);
        return t != null && t.name().length() > 0 ? t.name() : type.getName().replace('.', '_');
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    /** Column name to field: non-static, non-transient simple fields, superclasses included. */
    private static Map<String, Field> columns(Class<?> type) {
        Map<String, Field> map = new LinkedHashMap<String, Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || sqlType(f.getType()) == null || map.containsKey(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                map.put(f.getName(), f);
            }
        }
        return map;
    }
}
