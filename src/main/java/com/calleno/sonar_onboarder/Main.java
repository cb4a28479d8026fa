/*
 * Audits selected AWS RDS databases end to end: it reads credentials and scope interactively,
 * scans accounts and regions for available instances, configures auditing on each chosen instance,
 * reboots those that need it, and can register them with the DSF hub over HTTPS. `main` drives
 * every step in order. The static base credentials and STS client must be set before any helper
 * runs, because `AssumeSubAccount`, `scanForDatabases` and `processSingleDB` all read them. RDS
 * clients are cached under an "accountId:regionId" key. The scan fills the cache, processing and
 * the reboot poll reuse it, and `main`'s finally block closes every client in it.
 */
package com.calleno.sonar_onboarder;

import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.AuditLevel;
import com.calleno.audit.api.DBInfo;
import com.calleno.audit.api.DBType;
import com.calleno.audit.bl.AuditServiceImpl;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypesResponse;
import software.amazon.awssdk.services.ec2.model.InstanceTypeInfo;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.model.CloudwatchLogsExportConfiguration;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.DBParameterGroupStatus;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesRequest;
import software.amazon.awssdk.services.rds.model.ModifyDbInstanceRequest;
import software.amazon.awssdk.services.rds.model.RdsException;
import software.amazon.awssdk.services.rds.model.RebootDbInstanceRequest;
import software.amazon.awssdk.services.rds.model.Tag;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

public class Main {

    private static StsClient stsClient;
    private static AwsCredentialsProvider awsBasicCredentials;
    /**
     * Keyed as account id, a colon, then region id, e.g. "123456789012:us-east-1". The scan,
     * `processSingleDB` and the reboot loop must all build the key this same way, or lookups
     * return null.
     */
    private static final Map<String, RdsClient> rdsClientMap = new HashMap<>();
    /**
     * Resolved once from the chosen provider so that `processSingleDB` can pass raw keys to the
     * audit service, which takes `AuthCredentials` rather than an SDK provider.
     */
    private static String accessKey, secretKey;
    /**
     * The reboot poll stops once `tries` exceeds this, so it runs at most 11 rounds, about 88
     * seconds of sleeping at 8 seconds each.
     */
    private static final int MaxTries = 10;

    /**
     * Takes either no arguments or exactly seven. Any other count prints the usage text and then
     * carries on interactively with every argument value left null.
     */
    public static void main(String[] args) {
        System.setProperty("LOG_LEVEL", "ERROR");
        String arn = null, username = null, pw = null, hubIP = null, hubToken = null, gwID = null;
        Boolean rebootArg = null;
        if (args.length > 0) {
            if (args.length == 7) {
                arn = args[0];
                username = args[1];
                pw = args[2];
                hubIP = args[3];
                hubToken = args[4];
                gwID = args[5];
                // Only the exact string "true" enables reboot; "TRUE", "yes" or any other text
                // yields false without prompting.
                rebootArg = args[6].equals("true");
            } else {
                System.out.println("Invalid Arguments. Should be:");
                System.out.println("[arn] [db username] [db password] [hub ip] [hub token] [gw id] [reboot (true/false)]");
            }
        }
        try {
            // single pass; break leaves early
            do {
                awsBasicCredentials = UserChoice.selectAuth();
                if (awsBasicCredentials == null) {
                    break;
                }
                // Both keys are read from one provider, so they belong to the same credential set
                // used to build the STS client.
                accessKey = awsBasicCredentials.resolveCredentials().accessKeyId();
                secretKey = awsBasicCredentials.resolveCredentials().secretAccessKey();
                stsClient = StsClient.builder().credentialsProvider(awsBasicCredentials).build();
                List<String> accounts = UserChoice.selectAccounts(awsBasicCredentials, stsClient);
                List<String> regions = UserChoice.selectRegions();
                List<Tag> tags = UserChoice.selectTags();
                System.out.println();
                System.out.println();
                // Every RDS client created here is cached in `rdsClientMap`, which the later
                // processing and reboot steps depend on.
                List<DBInstance> dbInstances = scanForDatabases(accounts, regions, tags);
                if (dbInstances.isEmpty()) {
                    System.out.println("No databases found");
                    break;
                }
                List<DBInstance> dbs = UserChoice.selectDatabases(dbInstances);

                List<DBInstance> needRebootDbInstances = new ArrayList<>();
                for (DBInstance dbInstance : dbs) {
                    try {
                        // An exception from one database is printed and skipped, so the remaining
                        // databases are still processed. A failed database never enters the reboot
                        // list, but it is still passed to `sendToHub` later.
                        if (processSingleDB(dbInstance)) {
                            needRebootDbInstances.add(dbInstance);
                        }
                    } catch (Exception e) {
                        System.out.println("Failed");
                        System.out.println(e.toString());
                        e.printStackTrace();
                    }
                }

                System.out.println();
                if (!needRebootDbInstances.isEmpty()) {
                    // The command-line flag, when given, replaces the interactive question.
                    boolean reboot = rebootArg != null ? rebootArg : UserChoice.selectReboot();
                    if (reboot) {
                        int tries = 0;
                        // Each round re-reads every pending instance and drops it from the list
                        // once it is rebooted or needs nothing. Instances still "applying", or
                        // pending reboot but not yet "available", are kept for the next round.
                        while (!needRebootDbInstances.isEmpty()) {
                            if (tries > MaxTries) {
                                System.out.println(
                                        "Error: timeout reached. Make sure to reboot the following instances:");
                                for (DBInstance dbInstance : needRebootDbInstances) {
                                    System.out.println(dbInstance.dbInstanceArn());
                                }
                                break;
                            }
                            System.out.println("Waiting for changes to take effect, this might take several minutes...");
                            Thread.sleep(8000);

                            for (Iterator<DBInstance> it = needRebootDbInstances.iterator(); it.hasNext();) {
                                DBInstance dbInstance = it.next();
                                // No null check is needed here. Every instance in this list went
                                // through `processSingleDB`, which adds a client for its key if
                                // one is missing.
                                RdsClient rdsClient = rdsClientMap.get(
                                        Helper.getAccountFromDbInstance(dbInstance) + ":" + Helper.getRegionFromDbInstance(dbInstance).id());
                                dbInstance = rdsClient
                                        .describeDBInstances(
                                                DescribeDbInstancesRequest.builder()
                                                        .dbInstanceIdentifier(dbInstance.dbInstanceIdentifier())
                                                        .build())
                                        .dbInstances().get(0);
                                System.out
                                        .print(dbInstance.dbInstanceArn() + " - " + dbInstance.dbInstanceStatus() + " - ");
                                String statuses = "";
                                for (DBParameterGroupStatus dbParameterGroup : dbInstance.dbParameterGroups()) {
                                    statuses += dbParameterGroup.parameterApplyStatus() + ", ";
                                }
                                // Removes the trailing ", " left by the loop, e.g.
                                // "pending-reboot, in-sync, " becomes "pending-reboot, in-sync".
                                statuses = statuses.substring(0, statuses.length() - 2);
                                System.out.print(statuses);
                                // A reboot is issued only when the instance itself is "available";
                                // one that is still modifying stays in the list and is retried.
                                if (statuses.contains("pending-reboot")
                                        && dbInstance.dbInstanceStatus().equalsIgnoreCase("available")) {
                                    rdsClient.rebootDBInstance(RebootDbInstanceRequest.builder()
                                            .dbInstanceIdentifier(
                                                    dbInstance.dbInstanceIdentifier())
                                            .build());
                                    System.out.print(" - REBOOTING");
                                    it.remove();
                                }
                                // This check and the reboot check above cannot both remove the
                                // same element, since one requires "pending-reboot" and the other
                                // its absence. That matters because calling `it.remove()` twice
                                // would throw.
                                if (!statuses.contains("applying") && !statuses.contains("pending-reboot")) {
                                    System.out.print(" - No reboot need");
                                    it.remove();
                                }
                                System.out.println();
                            }
                            tries++;
                        }
                    }
                    System.out.println();
                    System.out.println("DONE!");
                }

                boolean addToDSF = UserChoice.selectAddToDSF();
                if (addToDSF) {
                    // Values supplied on the command line are used as given; only missing ones are
                    // prompted for.
                    String hostname = hubIP != null ? hubIP : UserChoice.selectStringParam("DSF Hostname");
                    String token = hubToken != null ? hubToken : UserChoice.selectStringParam("DSF Token");
                    String email = UserChoice.selectStringParam("Email");
                    // The seven arguments are set together, so a non-null `arn` means the gateway
                    // id, username and password came from the command line too. Email is always
                    // prompted for.
                    if (arn == null) {
                        arn = UserChoice.selectStringParam("AWS account ARN (parent asset)");
                        gwID = UserChoice.selectStringParam("Gateway ID");
                        username = UserChoice.selectStringParam("DB username");
                        pw = UserChoice.selectStringParam("DB password");
                    }
                    System.out.println();
                    sendToHub(dbs, hostname, token, email, arn, username, pw, gwID);
                    System.out.println("DONE!");
                }
            } while (false);

        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        } finally {
            // Runs even after an exception, closing the RDS clients cached by the scan and
            // processing, and the STS client if it was built.
            for (RdsClient rdsClient : rdsClientMap.values())
                if (rdsClient != null)
                    rdsClient.close();
            if (stsClient != null)
                stsClient.close();
        }
    }

	/**
	 * Makes one call to register the cloud account, taking the region from the first selected
	 * database. It then posts one asset payload per database to the data-sources endpoint on port
	 * 8443. If the account call fails, no assets are sent.
	 */
	private static void sendToHub(List<DBInstance> dbs, String hostname, String token, String email,
                                  String arn, String username, String pw, String gwID) {
        URL url;
        try {
            url = new URL("https://" + hostname + ":8443/dsf/api/v1/data-sources");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        // The account must be registered before its databases, so an `IOException` here ends the
        // method before any asset is posted.
        try {
            Helper.dsfRequest("data-sources", hostname, token, Helper.buildDSFCloudPayload(email, gwID, arn,
                    Helper.getRegionFromDbInstance(dbs.get(0)).id()));
        } catch (IOException e) {
            System.out.println(e.toString());
            return;
        }

        for (DBInstance dbInstance : dbs) {
            System.out.println(dbInstance.dbInstanceIdentifier() + " :");
            String payload = Helper.buildDSFAssetPayload(dbInstance, email, username, pw,
                    Helper.getRegionFromDbInstance(dbInstance).id(), gwID, arn);
            try {
                // Each database gets its own connection, so a failed POST affects only that one
                // asset, and the loop moves on.
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("User-Agent", "Chrome");
                con.setRequestProperty("Authorization", "Bearer " + token);
                con.setDoOutput(true);

                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // Reading the response also sends the request. `HttpURLConnection` throws here for
                // error statuses, which lands in the catch below. Lines are trimmed and joined
                // with no separator.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder responseB = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        responseB.append(responseLine.trim());
                    }
                    System.out.println(responseB);
                }
                System.out.println();
            } catch (Exception e) {
                System.out.println("DSF API FAILED. Payload:");
                System.out.println(payload);
                System.out.println(e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns only instances whose status is "available" and that carry every requested tag; an
     * empty tag list disables the tag filter. For each account and region it prints totals of
     * instance count, vCPUs and memory looked up from EC2 instance types. An `RdsException` skips
     * only that region, and any other exception skips the rest of that account.
     */
    private static List<DBInstance> scanForDatabases(List<String> accounts, List<String> regions, List<Tag> tags) {
        List<DBInstance> dbInstances = new ArrayList<>();
        Ec2Client ec2Client = Ec2Client.builder().credentialsProvider(awsBasicCredentials).build();
        for (String accountId : accounts) {
            System.out.println("Scanning account: " + accountId);
            try {
                for (String region : regions) {
                    try {
                        System.out.println("Region " + region);
                        RdsClient rdsClient = AssumeSubAccount(accountId, Region.of(region));
                        rdsClientMap.put(accountId + ":" + region, rdsClient);
                        int totalInstances = 0;
                        int totalVCpu = 0;
                        float totalRamGB = 0;
                        // The paginator fetches further pages as the loop advances, so all
                        // instances in the region are seen, not just the first page.
                        for (DBInstance dbInstance : rdsClient.describeDBInstancesPaginator().dbInstances()) {
                            if (!dbInstance.dbInstanceStatus().equalsIgnoreCase("available")) {
                                continue;
                            }
                            // `containsAll` compares whole `Tag` objects, so both key and value
                            // must match; a tag with the right key but another value is excluded.
                            if (!tags.isEmpty()) {
                                if (!dbInstance.tagList().containsAll(tags)) {
                                    continue;
                                }
                            }
                            dbInstances.add(dbInstance);
                            totalInstances++;
                            // RDS classes carry a "db." prefix that EC2 instance-type names lack,
                            // e.g. "db.r5.large" is looked up as "r5.large".
                            String dbClass = dbInstance.dbInstanceClass();
                            if (dbClass.startsWith("db.")) {
                                dbClass = dbClass.substring(3);
                            }
                            DescribeInstanceTypesResponse describeInstanceTypesResponse = ec2Client
                                    .describeInstanceTypes(
                                            DescribeInstanceTypesRequest.builder()
                                                    .instanceTypesWithStrings(dbClass)
                                                    .build());
                            if (!describeInstanceTypesResponse.instanceTypes().isEmpty()) {
                                InstanceTypeInfo instanceType = describeInstanceTypesResponse.instanceTypes().get(0);
                                totalVCpu += instanceType.vCpuInfo().defaultVCpus();
                                // MiB are converted to GB by dividing by 1024, e.g. 16384 MiB adds
                                // 16.0 to the total.
                                totalRamGB += instanceType.memoryInfo().sizeInMiB() / 1024f;
                            } else {
                                System.out.println("Couldn't fetch class metadata: " + dbInstance.dbInstanceClass());
                            }
                        }
                        if (totalInstances > 0) {
                            System.out
                                    .println("Instances: " + totalInstances + " vCPUs: " + totalVCpu + " Memory(GB): " + totalRamGB);
                        }
                    } catch (RdsException e) {
                        System.out.println(e.getMessage());
                    }
                }
            } catch (Exception e) {
                System.out.println();
                System.out.println("Account: " + accountId + " Failed. " + e.getMessage());
            }
        }
        return dbInstances;
    }

    /**
     * Uses the base credentials directly when the target is the caller's own account. Otherwise it
     * builds a client that assumes OrganizationAccountAccessRole in the target account.
     */
    private static RdsClient AssumeSubAccount(String accountId, Region region) {
        // `getCallerIdentity` makes an STS call each time; it finds the account the base
        // credentials belong to.
        if (stsClient.getCallerIdentity().account().equals(accountId)) {
            return RdsClient.builder().credentialsProvider(awsBasicCredentials).region(region).build();
        }
        String roleArn = "arn:aws:iam::" + accountId + ":role/OrganizationAccountAccessRole";

        // The session name is the account id. The provider calls this supplier whenever it
        // refreshes the assumed-role credentials, so long runs keep working after the first
        // session expires.
        Supplier<AssumeRoleRequest> assumeRoleRequestSupplier = () -> AssumeRoleRequest.builder()
                .roleArn(roleArn)
                .roleSessionName(accountId)
                .build();

        final StsAssumeRoleCredentialsProvider assumeRoleCredentialsProvider = StsAssumeRoleCredentialsProvider.builder()
                .refreshRequest(assumeRoleRequestSupplier)
                .stsClient(stsClient)
                .build();
        return RdsClient.builder().credentialsProvider(assumeRoleCredentialsProvider).region(region).build();
    }

    /**
     * Configures full auditing on one instance and makes sure its audit log type is exported to
     * CloudWatch. It returns true when the audit result is "applying" or "pending-reboot", and
     * false for "in-sync", "pending-apply" or "success". Any other result throws, which `main`
     * reports as a failure for that database.
     */
    private static boolean processSingleDB(DBInstance dbInstance) throws Exception {
        System.out.print(dbInstance.dbInstanceIdentifier() + " - ");
        AuthCredentials authCredentials;
        String accountId = stsClient.getCallerIdentity().account();
        Region region = Helper.getRegionFromDbInstance(dbInstance);
        String dbAccountId = Helper.getAccountFromDbInstance(dbInstance);

        // Builds and caches a client when none exists for this key, so later lookups by the reboot
        // loop succeed.
        RdsClient rdsClient = rdsClientMap.get(dbAccountId + ":" + region.id());
        if (rdsClient == null) {
            rdsClient = AssumeSubAccount(dbAccountId, region);
            rdsClientMap.put(dbAccountId + ":" + region.id(), rdsClient);
        }

        // The audit service gets the same identity the RDS client uses: the organization role
        // assumed with the base keys for another account, or the keys alone for the caller's own
        // account.
        if (!accountId.equals(dbAccountId)) {
            String roleArn = "arn:aws:iam::" + dbAccountId + ":role/OrganizationAccountAccessRole";
            authCredentials = AuthCredentials.newBuilder()
                    .setAuthMethod(AuthCredentials.AuthMethod.AUTH_EXPLICIT_ROLE_USING_KEYS)
                    .setRoleArn(roleArn)
                    .setAccessKey(accessKey)
                    .setSecretKey(secretKey)
                    .build();
        } else {
            authCredentials = AuthCredentials.newBuilder()
                    .setAuthMethod(AuthCredentials.AuthMethod.AUTH_EXPLICIT_KEYS)
                    .setAccessKey(accessKey)
                    .setSecretKey(secretKey)
                    .build();
        }
        DBInfo dbInfo = Helper.buildDbInfo(dbInstance, region);
        ApiResult configStatus = new AuditServiceImpl().configAudit(AuditLevel.AUDIT_ALL, dbInfo, authCredentials);
        // PostgreSQL instances export the "postgresql" log type, and every other engine exports
        // "audit".
        String exportLog = dbInfo.getDbType().equals(DBType.POSTGRESQL) ? "postgresql" : "audit";
        // The export change is requested before the audit result is checked, so it is sent even
        // when the method later throws for an unknown result.
        if (!dbInstance.enabledCloudwatchLogsExports().contains(exportLog)) {
            ModifyDbInstanceRequest request = ModifyDbInstanceRequest.builder().dbInstanceIdentifier(dbInfo.getDbIdentifier())
                    .cloudwatchLogsExportConfiguration(CloudwatchLogsExportConfiguration.builder().enableLogTypes(exportLog).build()).build();
            rdsClient.modifyDBInstance(request);
        }
        System.out.println(configStatus.getCallResult());

        // Both statuses mean a pending parameter change, so the instance joins `main`'s reboot
        // poll.
        if (configStatus.getCallResult().equalsIgnoreCase("applying")
                || configStatus.getCallResult().equalsIgnoreCase("pending-reboot")) {
            return true;
        }
        if (!(configStatus.getCallResult().equalsIgnoreCase("in-sync")
                || configStatus.getCallResult().equalsIgnoreCase("pending-apply")
                || configStatus.getCallResult().equalsIgnoreCase("success"))) {
            throw new Exception("Error: Unknown call result: " + configStatus.getCallResult());
        }
        return false;
    }
}
