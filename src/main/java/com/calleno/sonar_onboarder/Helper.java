package com.calleno.sonar_onboarder;

import com.calleno.audit.api.CloudVendor;
import com.calleno.audit.api.DBInfo;
import com.calleno.audit.api.DBType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.model.DBInstance;

public class Helper {

    public static String buildDSFAssetPayload(DBInstance dbInstance, String emailAddress,
                                              String dbUsername, String dbPassword,
                                              String scanRegion, String gatewayId, String parentAssetId){

        // RDS allows for databases to be created upon instance creation so the name can be null
        // we want a non-null value so we set it to empty if null
        String dbName = "";
        if (dbInstance.dbName() != null){
            dbName = dbInstance.dbName();
        }

        //TODO maybe take into account more versions? gov cloud etc
        String serverType;
        switch (dbInstance.engine().toLowerCase(Locale.ROOT)){
            case "postgres":
                serverType = "AWS RDS POSTGRESQL";
                break;
            case "mysql":
                serverType = "AWS RDS MYSQL";
                break;
            case "mariadb":
                serverType = "AWS RDS MARIADB";
                break;
            case "oracle-ee":
            case "oracle-ee-cdb":
            case "oracle-se2":
            case "oracle-se2-cdb":
                serverType = "AWS RDS ORACLE";
                break;
            case "sqlserver-ee":
            case "sqlserver-se":
            case "sqlserver-ex":
            case "sqlserver-web":
                serverType = "AWS RDS MS SQL SERVER";
                break;
            case "aurora":
            case "aurora-mysql":
                serverType = "AWS RDS AURORA MYSQL";
                break;
            case "aurora-postgresql":
                serverType = "AWS RDS AURORA POSTGRESQL";
                break;
            default:
                //TODO dont return empty string, fix that
                System.out.println("Unsupported engine: " + dbInstance.engine());
                return "";
        }

        //TODO dont return string, but object that we can then convert to JSON string using jackson (add library?)
        String payload = "{\"data\":{\"applianceType\":\"DSF_HUB\"," +
                "\"applianceId\":1," +
                "\"serverType\":\"" + serverType + "\"," +
                "\"gatewayId\":\"" + gatewayId + "\"," +
                "\"parentAssetId\":\"" + parentAssetId + "\"," +
                "\"assetData\":{" +
                "\"Server Port\":\"" + dbInstance.endpoint().port() + "\"," +
                "\"database_name\":\"" + dbName + "\"," +
                "\"db_engine\":\"" + dbInstance.engine() + "\"," +
                "\"auth_mechanism\":\"password\"," +
                "\"username\":\"" + escapeJson(dbUsername) + "\"," +
                "\"password\":\"" + escapeJson(dbPassword) + "\"," +
                "\"region\":\"" + scanRegion + "\",\"asset_source\":\"AWS\"," +
                "\"Server Host Name\":\"" + dbInstance.endpoint().address() + "\"," +
                "\"admin_email\":\"" + escapeJson(emailAddress) + "\"," +
                "\"arn\":\"" + dbInstance.dbInstanceArn() + "\"," +
                "\"asset_display_name\":\"" + dbInstance.dbInstanceIdentifier() + "\"},\"isMonitored\":true}}";
        return payload;
    }

    public static String buildDSFCloudPayload(String email, String gwid, String accountARN, String region) {

        //TODO create object to use jackson
        String payload = "{\n" +
                "  \"data\": {" +
                "    \"applianceId\": 1," +
                "    \"applianceType\": \"DSF_HUB\"," +
                "    \"id\": \"" + accountARN + "\"," +
                "    \"serverType\": \"AWS\"," +
                "    \"auditState\": \"NO\"," +
                "    \"assetData\": {" +
                "      \"admin_email\": \"" + escapeJson(email) + "\"," +
                "      \"Server Port\": \"443\"," +
                "      \"asset_display_name\": \"Auto Onboard AWS Account\"," +
                "      \"auth_mechanism\":\"default\"," +
                "      \"arn\":\"" + accountARN + "\"," +
                "      \"region\": \""+region+"\"" +
                "    }," +
                "    \"gatewayId\": \"" + gwid + "\"" +
                "  }}";
        return payload;
    }

    // Escapes a value for use inside a JSON string literal; null stays "null" as in plain concatenation
    private static String escapeJson(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // GET when the payload is empty, POST with the payload as JSON body otherwise
    public static String dsfRequest(String resource, String hostname, String token, String payload) throws IOException {

        URL url = new URL("https://"+hostname+":8443/dsf/api/v1/"+resource);
        //try for the cases where the API might be down or failing request make up error output
        //TODO we need to find a more efficient way of dealing with these requests
        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(payload.isEmpty() ? "GET" : "POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "Chrome");
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setDoOutput(true);
            if (!payload.isEmpty()) {
                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder responseB = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    responseB.append(responseLine.trim());
                }
                System.out.println("Success");
                System.out.println();
                return responseB.toString();
            }
        }
        catch (Exception e){
            System.out.println("DSF API FAILED. Resource: "+ resource);
            throw e;
        }
    }

    public static DBInfo buildDbInfo(DBInstance dbInstance, Region region) {
        //TODO when building DBInfo we have to worry a bit about some arrgoances, especially with oracle or
        // with aurora. Some fields wont be filled and that's ok
        return new DBInfo(CloudVendor.AWS, DBType.getDbType(dbInstance.engine()),
                dbInstance.engine(), dbInstance.engineVersion(),
                dbInstance.dbInstanceIdentifier(), dbInstance.dbClusterIdentifier(), region.id());
    }

    public static Region getRegionFromDbInstance(DBInstance instance){
        return getRegionFromARN(instance.dbInstanceArn());
    }

    public static Region getRegionFromARN(String arn){
        return Region.of(arn.split(":")[3]);
    }

    public static String getAccountFromDbInstance(DBInstance instance){
        return getAccountFromARN(instance.dbInstanceArn());
    }

    public static String getAccountFromARN(String arn){
        return arn.split(":")[4];
    }

    public static String getIdentifierFromARN(String arn){
        String[] splitted = arn.split(":");
        return splitted[splitted.length-1];
    }


}
