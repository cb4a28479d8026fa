// Stand-in for AWS (STS, RDS, EC2), for trying and testing the onboarder where no AWS account can be had.
// Not AWS: an HTTP server on loopback that answers only the query-protocol actions the program calls,
// from state loaded out of a data file (aws-data.txt) and kept in memory; signatures are not checked.
// Run: java stubs/AwsStub.java <port> stubs/aws-data.txt [DescribeDBInstances page size, 100 if not given]
// then point the SDK at it: AWS_ENDPOINT_URL=http://127.0.0.1:<port>, AWS_REGION, AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsStub {

    static class Fault extends Exception {
        final int status;
        final String code;

        Fault(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // vCPUs and MiB of memory of the instance types of the data file's classes
    static final Map<String, int[]> instanceTypes = Map.of("t3.micro", new int[]{2, 1024},
            "t3.small", new int[]{2, 2048}, "m5.large", new int[]{2, 8192});
    static final Set<String> accounts = new LinkedHashSet<>();
    static final Map<String, String> issuedKeys = new HashMap<>(); // access key -> account
    // "account|region|identifier" -> fields of the instance
    static final Map<String, Map<String, String>> instances = new LinkedHashMap<>();
    static final Map<String, String> parameterGroups = new LinkedHashMap<>(); // "account|region|name" -> family
    static int pageSize = 100;

    public static void main(String[] args) throws IOException {
        pageSize = args.length > 2 ? Integer.parseInt(args[2]) : pageSize;
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            String scope = f[0] + "|" + f[1] + "|";
            String[] version = f[4].split("\\.");
            String major = f[3].equals("postgres") ? version[0] : version[0] + "." + version[1];
            Map<String, String> db = new HashMap<>(Map.of("account", f[0], "region", f[1], "id", f[2], "engine", f[3],
                    "version", f[4], "class", f[5], "status", f[6], "dbName", f[7], "tags", f.length > 8 ? f[8] : "",
                    "logs", ""));
            db.put("pg", "default." + f[3] + major);
            db.put("pgStatus", "in-sync");
            db.put("og", "default:" + f[3] + "-" + major.replace('.', '-'));
            db.put("ogStatus", "in-sync");
            accounts.add(f[0]);
            instances.put(scope + f[2], db);
            parameterGroups.put(scope + db.get("pg"), f[3] + major);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AwsStub::handle);
        server.start();
        System.out.println("AWS stand-in on http://127.0.0.1:" + args[0] + ", accounts " + accounts);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // Authorization: AWS4-HMAC-SHA256 Credential=<access key>/<date>/<region>/<service>/aws4_request, ...
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher m = Pattern.compile("Credential=([^/]+)/[^/]+/([^/]+)/([^/]+)/").matcher(auth);
        String action = p.get("Action");
        String service = m.find() ? m.group(3) : "";
        int status = 200;
        String xml;
        try {
            String account = issuedKeys.getOrDefault(m.group(1), accounts.iterator().next());
            String body = service.equals("sts") ? sts(action, p, account)
                    : service.equals("ec2") ? ec2(action, p) : rds(action, p, account + "|" + m.group(2) + "|");
            xml = tag(action + "Response", service.equals("ec2") ? tag("requestId", "stub") + body
                    : tag(action + "Result", body) + tag("ResponseMetadata", tag("RequestId", "stub")));
        } catch (Fault f) {
            status = f.status;
            String error = tag("Code", f.code) + tag("Message", f.getMessage());
            xml = service.equals("ec2") ? tag("Response", tag("Errors", tag("Error", error)) + tag("RequestID", "stub"))
                    : tag("ErrorResponse", tag("Error", tag("Type", "Sender") + error) + tag("RequestId", "stub"));
            System.out.println(service + " " + action + ": " + f.code + " " + f.getMessage());
        }
        byte[] answer = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    static String sts(String action, Map<String, String> p, String account) throws Fault {
        if ("GetCallerIdentity".equals(action)) {
            return tag("Arn", "arn:aws:iam::" + account + ":user/stub") + tag("UserId", "STUB") + tag("Account", account);
        }
        if (!"AssumeRole".equals(action)) {
            throw new Fault(400, "InvalidAction", "Not served: " + action);
        }
        // Only the role ARN's account is checked, so any role name and any caller may assume it,
        // whereas AWS requires an existing role whose trust policy admits the caller.
        String roleAccount = p.get("RoleArn").split(":")[4];
        if (!accounts.contains(roleAccount)) {
            throw new Fault(403, "AccessDenied", "Not authorized to assume " + p.get("RoleArn"));
        }
        String key = "ASIASTUB" + roleAccount + issuedKeys.size();
        issuedKeys.put(key, roleAccount);
        return tag("Credentials", tag("AccessKeyId", key) + tag("SecretAccessKey", "secret") + tag("SessionToken", "token")
                + tag("Expiration", Instant.now().plusSeconds(3600)))
                + tag("AssumedRoleUser", tag("Arn", p.get("RoleArn")) + tag("AssumedRoleId", "STUB:" + p.get("RoleSessionName")));
    }

    static String ec2(String action, Map<String, String> p) throws Fault {
        if (!"DescribeInstanceTypes".equals(action)) {
            throw new Fault(400, "InvalidAction", "Not served: " + action);
        }
        StringBuilder items = new StringBuilder();
        // Instance types missing from the table are silently left out of the answer, whereas EC2
        // fails the request with InvalidInstanceType.
        for (int i = 1; p.containsKey("InstanceType." + i); i++) {
            int[] info = instanceTypes.get(p.get("InstanceType." + i));
            if (info != null) {
                items.append(tag("item", tag("instanceType", p.get("InstanceType." + i))
                        + tag("vCpuInfo", tag("defaultVCpus", info[0])) + tag("memoryInfo", tag("sizeInMiB", info[1]))));
            }
        }
        return tag("instanceTypeSet", items);
    }

    static String rds(String action, Map<String, String> p, String scope) throws Fault {
        String id = p.get("DBInstanceIdentifier");
        String pgName = p.get("DBParameterGroupName");
        String ogName = p.get("OptionGroupName");
        switch (String.valueOf(action)) {
            case "DescribeDBInstances": {
                if (id != null) {
                    return tag("DBInstances", instanceXml(instance(scope, id)));
                }
                // the Marker is the number of instances of the scope on the pages before
                StringBuilder list = new StringBuilder();
                // MaxRecords and Filters are ignored, and the page size comes from the command
                // line. The Marker is a plain count, where RDS hands out an opaque token.
                int skip = Integer.parseInt(p.getOrDefault("Marker", "0")), seen = 0;
                for (Map<String, String> db : instances.values()) {
                    if (scope.equals(db.get("account") + "|" + db.get("region") + "|") && seen++ >= skip) {
                        if (seen > skip + pageSize) {
                            return tag("DBInstances", list) + tag("Marker", skip + pageSize);
                        }
                        list.append(instanceXml(db));
                    }
                }
                return tag("DBInstances", list.toString());
            }
            case "DescribeDBParameterGroups": {
                StringBuilder list = new StringBuilder();
                for (String key : parameterGroups.keySet()) {
                    String name = key.substring(key.lastIndexOf('|') + 1);
                    if (key.startsWith(scope) && (pgName == null || pgName.equals(name))) {
                        list.append(parameterGroupXml(name, parameterGroups.get(key)));
                    }
                }
                return tag("DBParameterGroups", list.toString());
            }
            case "CreateDBParameterGroup":
                // An existing group of the same name is silently replaced, whereas RDS fails with
                // DBParameterGroupAlreadyExists.
                parameterGroups.put(scope + pgName, p.get("DBParameterGroupFamily"));
                return parameterGroupXml(pgName, p.get("DBParameterGroupFamily"));
            case "ModifyDBParameterGroup":
                // The parameter values are not stored; only the apply status of the instances
                // using the group changes.
                if (pgName.startsWith("default.")) {
                    throw new Fault(400, "InvalidParameterValue", "Default parameter groups cannot be modified");
                }
                for (Map<String, String> db : instances.values()) {
                    // a pending-reboot parameter waits for the reboot of every instance of the group
                    if (p.containsValue("pending-reboot") && db.get("pg").equals(pgName)
                            && scope.equals(db.get("account") + "|" + db.get("region") + "|")) {
                        db.put("pgStatus", "pending-reboot");
                    }
                }
                return tag("DBParameterGroupName", pgName);
            case "CreateOptionGroup":
            case "ModifyOptionGroup":
                // Option groups are not stored: creating one twice succeeds and included options
                // are dropped, whereas RDS keeps them and refuses a duplicate name.
                return tag("OptionGroup", tag("OptionGroupName", ogName));
            case "ModifyDBInstance": {
                Map<String, String> db = instance(scope, id);
                if (pgName != null) {
                    db.put("pg", pgName);
                    db.put("pgStatus", "pending-reboot");
                }
                if (ogName != null) {
                    db.put("og", ogName);
                    db.put("ogStatus", "true".equals(p.get("ApplyImmediately")) ? "in-sync" : "pending-apply");
                }
                for (int i = 1; p.containsKey("CloudwatchLogsExportConfiguration.EnableLogTypes.member." + i); i++) {
                    db.put("logs", db.get("logs") + " " + p.get("CloudwatchLogsExportConfiguration.EnableLogTypes.member." + i));
                }
                return instanceXml(db);
            }
            case "RebootDBInstance": {
                Map<String, String> db = instance(scope, id);
                if (!db.get("status").equals("available")) {
                    throw new Fault(400, "InvalidDBInstanceState", "DBInstance " + id + " is not available.");
                }
                // The reboot takes no time: the instance stays available and its parameter status
                // turns in-sync at once, whereas RDS first reports the instance as rebooting.
                db.put("pgStatus", "in-sync");
                return instanceXml(db);
            }
            default:
                throw new Fault(400, "InvalidAction", "Not served: " + action);
        }
    }

    static Map<String, String> instance(String scope, String id) throws Fault {
        Map<String, String> db = instances.get(scope + id);
        if (db == null) {
            throw new Fault(404, "DBInstanceNotFound", "DBInstance " + id + " not found.");
        }
        return db;
    }

    static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    static String parameterGroupXml(String name, String family) {
        return tag("DBParameterGroup", tag("DBParameterGroupName", name) + tag("DBParameterGroupFamily", family));
    }

    static String instanceXml(Map<String, String> db) {
        StringBuilder tags = new StringBuilder();
        for (String pair : db.get("tags").split(",")) {
            if (pair.contains("=")) {
                tags.append(tag("Tag", tag("Key", pair.split("=", 2)[0]) + tag("Value", pair.split("=", 2)[1])));
            }
        }
        StringBuilder logs = new StringBuilder();
        for (String type : new LinkedHashSet<>(List.of(db.get("logs").trim().split(" +")))) {
            logs.append(type.isEmpty() ? "" : tag("member", type));
        }
        return tag("DBInstance", tag("DBInstanceIdentifier", db.get("id"))
                + tag("DBInstanceArn", "arn:aws:rds:" + db.get("region") + ":" + db.get("account") + ":db:" + db.get("id"))
                + tag("DBInstanceStatus", db.get("status")) + tag("DBInstanceClass", db.get("class"))
                + tag("Engine", db.get("engine")) + tag("EngineVersion", db.get("version")) + tag("DBName", db.get("dbName"))
                + tag("Endpoint", tag("Address", db.get("id") + "." + db.get("region") + ".rds.localhost")
                        + tag("Port", db.get("engine").equals("postgres") ? 5432 : 3306))
                + tag("TagList", tags)
                + tag("DBParameterGroups", tag("DBParameterGroup", tag("DBParameterGroupName", db.get("pg"))
                        + tag("ParameterApplyStatus", db.get("pgStatus"))))
                + tag("OptionGroupMemberships", tag("OptionGroupMembership", tag("OptionGroupName", db.get("og"))
                        + tag("Status", db.get("ogStatus"))))
                + tag("EnabledCloudwatchLogsExports", logs));
    }
}
