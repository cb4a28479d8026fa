package com.calleno.sonar_onboarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.model.DBInstance;

// Runs the program against the stand-ins of stubs/, which the build points the SDK at (see pom.xml);
// the AWS stand-in answers DescribeDBInstances one instance a page
class MainTest {

    private static Process aws, hub;

    @BeforeAll
    static void startStandIns() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        aws = new ProcessBuilder(java, "stubs/AwsStub.java", "4566", "stubs/aws-data.txt", "1").redirectErrorStream(true)
                .redirectOutput(new File("target/aws-stub.log")).start();
        hub = new ProcessBuilder(java, "stubs/HubStub.java", "hub-token", "target/hub-stub.p12").redirectErrorStream(true)
                .redirectOutput(new File("target/hub-stub.log")).start();
        // Waits until each port accepts a TCP connection: tries 0 to 151 make 152 attempts with
        // 200 ms pauses, about 30 s, before the last connection error fails the class.
        for (int port : new int[]{4566, 8443}) {
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (tries > 150) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
        }
    }

    @AfterAll
    static void stopStandIns() {
        aws.destroy();
        hub.destroy();
    }

    /**
     * Swaps System.in and System.out for one run of main and restores them in finally, even if
     * main throws; each run gets fresh input because selectAuth builds its reader from System.in
     * anew.
     */
    private static String run(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Echoes the captured output to the real console, so it can be read next to a failing
        // assertion.
        System.out.println(output);
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void scansOwnAndMemberAccountsAndGoesOnAfterARefusedRole() {
        String output = run("1\n333333333333,222222222222\nus-east-1\n\n");
        assertTrue(output.contains("Scanning account: 111111111111\nRegion us-east-1\nInstances: 2 vCPUs: 4 Memory(GB): 3.0"));
        assertTrue(output.contains("Account: 333333333333 Failed."));
        assertTrue(output.contains("Scanning account: 222222222222\nRegion us-east-1\nInstances: 1 vCPUs: 2 Memory(GB): 8.0"));
    }

    @Test
    void findsNothingWhenNoTagMatches() {
        // env=none matches no instance's tags in the data file.
        assertTrue(run("1\n\nus-east-1\nenv=none\n").contains("No databases found"));
    }

    @Test
    void asksAgainAfterEmptyOrInvalidAnswers() {
        // 4 is no menu choice, so the menu is printed again. After the empty member-account line,
        // an empty region and mars-1 give the two region refusals. env lacks =, and 5 and x are
        // refused before 1 picks a database. maybe makes the DSF question repeat, so its text
        // appears twice.
        String output = run("4\n1\n\n\nmars-1\nus-east-1\nenv\nenv=dev\n5\nx\n1\nmaybe\nn\n");
        assertEquals(2, output.split("Unknown or no region").length - 1);
        assertTrue(output.contains("Not key=value: env"));
        assertTrue(output.contains("No database numbered 5") && output.contains("No database numbered x"));
        assertTrue(output.contains("shop-mysql - in-sync"));
        assertEquals(2, output.split("Add the databases to DSF").length - 1);
    }

    @Test
    void configuresAuditAndLogExport() {
        // 1,2 selects both listed instances. orders-pg answers pending-reboot because its pgaudit
        // parameters wait for a reboot, and shop-mysql answers in-sync because its option group
        // change applied immediately.
        String output = run("1\n\nus-east-1\n\n1,2\nn\nn\n");
        assertTrue(output.contains("orders-pg - pending-reboot"));
        assertTrue(output.contains("shop-mysql - in-sync"));
        try (RdsClient rds = RdsClient.create()) {
            DBInstance pg = rds.describeDBInstances(r -> r.dbInstanceIdentifier("orders-pg")).dbInstances().get(0);
            assertEquals("orders-pg-audit", pg.dbParameterGroups().get(0).dbParameterGroupName());
            assertTrue(pg.enabledCloudwatchLogsExports().contains("postgresql"));
            DBInstance mysql = rds.describeDBInstances(r -> r.dbInstanceIdentifier("shop-mysql")).dbInstances().get(0);
            assertEquals("shop-mysql-audit", mysql.optionGroupMemberships().get(0).optionGroupName());
            assertTrue(mysql.enabledCloudwatchLogsExports().contains("audit"));
        }
    }

    @Test
    void rebootsTheDatabasesThatWaitForIt() {
        // env=prod narrows the list to orders-pg, whose parameters wait for a reboot, and y asks
        // for that reboot.
        String output = run("1\n\nus-east-1\nenv=prod\n\ny\nn\n");
        assertTrue(output.contains("orders-pg - available - pending-reboot - REBOOTING"));
    }

    @Test
    void registersAccountAndDatabaseAssetsInTheHub() {
        // After y come the hub address, token, admin email, parent asset ARN, gateway id, and
        // database user and password, matching the fields asserted in the printed payload.
        String output = run("1\n\nus-east-1\nenv=dev\n\ny\n127.0.0.1\nhub-token\nops@example.com\n"
                + "arn:aws:iam::111111111111:root\ngw-1\nadmin\nsecret\n");
        assertTrue(output.contains("\"serverType\":\"AWS RDS MYSQL\",\"gatewayId\":\"gw-1\","
                + "\"parentAssetId\":\"arn:aws:iam::111111111111:root\""));
        assertFalse(output.contains("DSF API FAILED"));
        // the hub's certificate names 127.0.0.1 only
        output = run("1\n\nus-east-1\nenv=dev\n\ny\nlocalhost\nhub-token\nops@example.com\narn\ngw\nadmin\nsecret\n");
        assertTrue(output.contains("DSF API FAILED") && output.contains("SSLHandshakeException"));
    }

    @Test
    void sevenArgumentsAnswerTheRebootAndHubQuestions() {
        // With seven arguments, the ARN, database credentials, hub address, token, gateway id and
        // reboot choice come from the command line, so only the admin email is typed after y.
        String output = run("1\n\nus-east-1\nenv=prod\n\ny\nops@example.com\n",
                "arn:aws:iam::111111111111:root", "admin", "pw", "127.0.0.1", "hub-token", "gw-7", "true");
        assertTrue(output.contains(" - REBOOTING"));
        assertTrue(output.contains("\"serverType\":\"AWS RDS POSTGRESQL\",\"gatewayId\":\"gw-7\""));
        assertFalse(output.contains("Reboot the databases") || output.contains("DSF Hostname"));
    }

    @Test
    void wrongHubTokenSendsNoDatabaseAsset() {
        // The wrong token makes the data-sources request fail, and no database asset line follows.
        String output = run("1\n\nus-east-1\nenv=dev\n\ny\n127.0.0.1\nwrong\nops@example.com\narn\ngw\nadmin\nsecret\n");
        assertTrue(output.contains("DSF API FAILED. Resource: data-sources"));
        assertFalse(output.contains("shop-mysql :"));
    }

    @Test
    void wrongArgumentCountPrintsTheUsage() {
        // Two arguments are neither none nor seven, so the usage line is printed; 3 would pick
        // Exit if the credentials menu came up.
        assertTrue(run("3\n", "a", "b").contains("[arn] [db username] [db password] [hub ip] [hub token] [gw id] [reboot (true/false)]"));
    }
}
