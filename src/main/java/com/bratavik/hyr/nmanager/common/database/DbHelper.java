/*
 * Opens a DbUtils database for one of two types: a shared system database or a per-user database
 * named after the logged-in phone number. Transactions are enabled and debug output is off, and a
 * version change drops the whole database instead of migrating it.
 */
package com.bratavik.hyr.nmanager.common.database;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;

/**
 * 数据库操作帮助类
 */
public class DbHelper {
    public static final int DB_VERSION_SYS = 1;
    /**
     * Because the upgrade listener below calls dropDb, raising this number loses existing user
     * data instead of converting it.
     */
    public static final int DB_VERSION_USER = 23;
    public static final short DB_TYPE_SYS = 0;
    public static final short DB_TYPE_USER = 1;


    /**
     * Static synchronized, so calls lock on DbHelper.class and only one runs at a time. An unknown
     * dbType falls to default, leaving an empty name and version 1.
     */
    public synchronized static DbUtils getDbUtils(short dbType) {
        String dbName = "";
        int version = 1;
        switch (dbType) {
            case DB_TYPE_SYS:
                dbName = "hyr2.0_sys";
                version = DB_VERSION_SYS;
                break;
            case DB_TYPE_USER:
                // With no logged-in user the name becomes "hyr2.0_error", so every logged-out
                // caller shares one database, and each phone number gets its own.
                String user = UserUtil.isLogin(HyrApplication.hyrApp) ? UserUtil
                        .getPhone(HyrApplication.hyrApp) : "error";
                dbName = "hyr2.0_" + user;
                version = DB_VERSION_USER;
                break;
            default:
                break;
        }
        DbUtils dbUtils = DbUtils
                .create(HyrApplication.hyrApp, dbName, version, new DbUtils.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
                        try {
                            // A failure to drop is only printed; the open still goes ahead and
                            // returns the DbUtils.
                            db.dropDb();
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                });
        dbUtils.configAllowTransaction(true);
        dbUtils.configDebug(false);
        return dbUtils;
    }
}
