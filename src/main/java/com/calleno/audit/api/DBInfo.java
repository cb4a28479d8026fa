/*
 * Holds the facts about one database that audit setup reads, each set once in the constructor.
 * These are the type, which chooses parameter-group or option-group handling, the engine name and
 * version needed to create an option group, the instance identifier and the region name.
 */
package com.calleno.audit.api;

public class DBInfo {

    private final DBType dbType;
    private final String engine;
    private final String engineVersion;
    private final String dbIdentifier;
    private final String region;

    public DBInfo(CloudVendor cloudVendor, DBType dbType, String engine, String engineVersion,
                  String dbIdentifier, String clusterIdentifier, String region) {
        this.dbType = dbType;
        this.engine = engine;
        this.engineVersion = engineVersion;
        this.dbIdentifier = dbIdentifier;
        this.region = region;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getEngine() {
        return engine;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public String getDbIdentifier() {
        return dbIdentifier;
    }

    public String getRegion() {
        return region;
    }
}
