/*
 * Enables audit logging on one RDS instance and reports the resulting apply status. configAudit
 * first turns the given keys into credentials, exchanging them for an assumed role through STS
 * when asked. It then uses one RDS client to read the instance, change its parameter group or
 * option group, and read the instance again. A group whose name marks it as an RDS default is
 * never edited: a per-instance group is created from the same family or engine version, attached
 * in its place, and edited instead.
 */
package com.calleno.audit.bl;

import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.AuditLevel;
import com.calleno.audit.api.DBInfo;
import com.calleno.audit.api.DBType;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.model.ApplyMethod;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.OptionConfiguration;
import software.amazon.awssdk.services.rds.model.OptionSetting;
import software.amazon.awssdk.services.rds.model.Parameter;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;

public class AuditServiceImpl {

    // Turns on audit of the RDS instance (pgaudit for PostgreSQL, the MariaDB audit plugin for MySQL and MariaDB)
    // and answers with the status of the change: in-sync, applying, pending-reboot or pending-apply
    public ApiResult configAudit(AuditLevel auditLevel, DBInfo dbInfo, AuthCredentials authCredentials) {
        // Region.of accepts any name without checking it, so a misspelled region only fails once a
        // client makes its first call.
        Region region = Region.of(dbInfo.getRegion());
        // The static keys serve directly for AUTH_EXPLICIT_KEYS, and for the role method they are
        // the identity that calls STS.
        AwsCredentialsProvider credentials = StaticCredentialsProvider.create(
                AwsBasicCredentials.create(authCredentials.getAccessKey(), authCredentials.getSecretKey()));
        StsClient stsClient = null;
        // The assume-role provider keeps this STS client to fetch and later refresh temporary
        // keys. The client must therefore stay open until the RDS calls are done, which is why it
        // is closed only in the finally block.
        if (authCredentials.getAuthMethod() == AuthCredentials.AuthMethod.AUTH_EXPLICIT_ROLE_USING_KEYS) {
            stsClient = StsClient.builder().credentialsProvider(credentials).region(region).build();
            credentials = StsAssumeRoleCredentialsProvider.builder().stsClient(stsClient)
                    .refreshRequest(r -> r.roleArn(authCredentials.getRoleArn()).roleSessionName("audit"))
                    .build();
        }
        String id = dbInfo.getDbIdentifier();
        // try-with-resources closes the RDS client on every exit, including when an SDK call
        // throws.
        try (RdsClient rdsClient = RdsClient.builder().credentialsProvider(credentials).region(region).build()) {
            // Describing by identifier yields at most one instance; an identifier RDS does not
            // know makes the SDK throw rather than return an empty list.
            DBInstance dbInstance = rdsClient.describeDBInstances(r -> r.dbInstanceIdentifier(id)).dbInstances().get(0);
            // Name of the group created when the instance still uses a default group: orders-pg,
            // for example, becomes orders-pg-audit.
            String auditGroup = id + "-audit";
            if (dbInfo.getDbType() == DBType.POSTGRESQL) {
                // Only the first parameter group membership is read and changed.
                String group = dbInstance.dbParameterGroups().get(0).dbParameterGroupName();
                // RDS default parameter groups are named default. followed by the family and
                // cannot be modified, so the audit settings need a custom group of the same
                // family.
                if (group.startsWith("default.")) {
                    String family = rdsClient.describeDBParameterGroups(r -> r.dbParameterGroupName(group))
                            .dbParameterGroups().get(0).dbParameterGroupFamily();
                    // The new group starts with the family's default values; only the two audit
                    // parameters are set below.
                    rdsClient.createDBParameterGroup(r -> r.dbParameterGroupName(auditGroup)
                            .dbParameterGroupFamily(family).description("Audit of " + id));
                    // Attaching the new group with applyImmediately swaps it now, but RDS still
                    // waits for a reboot before its values take effect.
                    rdsClient.modifyDBInstance(r -> r.dbInstanceIdentifier(id).dbParameterGroupName(auditGroup)
                            .applyImmediately(true));
                }
                // group still holds the name read before any change, so the target is chosen again
                // here. It is the new audit group if a default was swapped out; otherwise it is
                // the custom group already attached, which is edited in place for every instance
                // that shares it.
                String target = group.startsWith("default.") ? auditGroup : group;
                // shared_preload_libraries is a static parameter, so both values wait for a
                // reboot, and setting it to pgaudit replaces whatever library list the group held.
                rdsClient.modifyDBParameterGroup(r -> r.dbParameterGroupName(target).parameters(
                        Parameter.builder().parameterName("shared_preload_libraries").parameterValue("pgaudit")
                                .applyMethod(ApplyMethod.PENDING_REBOOT).build(),
                        Parameter.builder().parameterName("pgaudit.log").parameterValue("all")
                                .applyMethod(ApplyMethod.PENDING_REBOOT).build()));
            } else {
                // MySQL and MariaDB use option groups, whose defaults are named default: followed
                // by engine and version and cannot be modified either.
                String group = dbInstance.optionGroupMemberships().get(0).optionGroupName();
                if (group.startsWith("default:")) {
                    // Option groups belong to a two-part major version: 8.0.35 splits into 8, 0
                    // and 35 and gives 8.0. A version without a dot makes version[1] throw
                    // ArrayIndexOutOfBoundsException.
                    String[] version = dbInfo.getEngineVersion().split("\\.");
                    rdsClient.createOptionGroup(r -> r.optionGroupName(auditGroup).engineName(dbInfo.getEngine())
                            .majorEngineVersion(version[0] + "." + version[1]).optionGroupDescription("Audit of " + id));
                    rdsClient.modifyDBInstance(r -> r.dbInstanceIdentifier(id).optionGroupName(auditGroup)
                            .applyImmediately(true));
                }
                String target = group.startsWith("default:") ? auditGroup : group;
                // applyImmediately adds the plugin now rather than in the next maintenance window;
                // SERVER_AUDIT_EVENTS limits the log to connections and queries.
                rdsClient.modifyOptionGroup(r -> r.optionGroupName(target).applyImmediately(true).optionsToInclude(
                        OptionConfiguration.builder().optionName("MARIADB_AUDIT_PLUGIN").optionSettings(
                                OptionSetting.builder().name("SERVER_AUDIT_EVENTS").value("CONNECT,QUERY").build())
                                .build()));
            }
            // The instance is described a second time because the first description predates the
            // changes made above.
            dbInstance = rdsClient.describeDBInstances(r -> r.dbInstanceIdentifier(id)).dbInstances().get(0);
            // PostgreSQL reports the parameter group's apply status and the other engines the
            // option group membership status, each for the first group only.
            return new ApiResult(dbInfo.getDbType() == DBType.POSTGRESQL
                    ? dbInstance.dbParameterGroups().get(0).parameterApplyStatus()
                    : dbInstance.optionGroupMemberships().get(0).status());
        } finally {
            // stsClient is set only on the assume-role path, so with plain keys there is nothing
            // to close.
            if (stsClient != null) {
                stsClient.close();
            }
        }
    }
}
