package com.calleno.audit.api;

import java.util.Locale;

public enum DBType {
    POSTGRESQL, MYSQL, MARIADB;

    // maps an RDS engine name to the database type whose audit can be configured
    public static DBType getDbType(String engine) {
        switch (String.valueOf(engine).toLowerCase(Locale.ROOT)) {
            case "postgres":
                return POSTGRESQL;
            case "mysql":
                return MYSQL;
            case "mariadb":
                return MARIADB;
            default:
                throw new IllegalArgumentException("Audit is not supported for engine: " + engine);
        }
    }
}
