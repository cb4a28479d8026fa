/*
 * Asks the operator, on standard output and standard input, for everything an onboarding run
 * needs: credentials, accounts, regions, tag filters, which databases to act on, and yes/no
 * choices. Every question reads through one shared reader that selectAuth creates, so selectAuth
 * must be called before any other method. Most questions repeat until the answer is valid. Running
 * out of input ends the run with an EOFException from ask, whereas the credentials menu treats it
 * as Exit.
 */
package com.calleno.sonar_onboarder;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.Tag;
import software.amazon.awssdk.services.sts.StsClient;

public class UserChoice {

    /**
     * Shared by every question and null until selectAuth runs, so calling another method first
     * throws NullPointerException.
     */
    private static BufferedReader input;

    // prints the question and reads the answer; the end of input ends the run
    private static String ask(String question) throws IOException {
        System.out.print(question + ": ");
        String answer = input.readLine();
        // readLine returns null only at end of input; throwing here keeps the retry loops below
        // from spinning forever on an exhausted stream.
        if (answer == null) {
            throw new EOFException("End of input");
        }
        return answer.trim();
    }

    // the first question of a run: opens the reader of standard input that the run's other questions use
    public static AwsCredentialsProvider selectAuth() throws IOException {
        // A new reader wraps whatever System.in is at call time, so a replaced System.in is picked
        // up from the next selectAuth call on.
        input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            System.out.println("AWS credentials:");
            System.out.println("1. Default credentials chain (environment, profile, instance role)");
            System.out.println("2. Access key and secret key");
            System.out.println("3. Exit");
            System.out.print("Choice: ");
            // The menu reads directly instead of through ask, so end of input counts as Exit and
            // returns null instead of throwing.
            String answer = input.readLine();
            if (answer == null || answer.trim().equals("3")) {
                return null;
            }
            // Any other answer, such as 4, falls through and prints the menu again.
            if (answer.trim().equals("1")) {
                return DefaultCredentialsProvider.builder().build();
            }
            if (answer.trim().equals("2")) {
                // Java evaluates arguments left to right, so the access key is asked before the
                // secret key, and each question repeats until its answer is non-empty.
                return StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(selectStringParam("Access key"), selectStringParam("Secret key")));
            }
        }
    }

    public static List<String> selectAccounts(AwsCredentialsProvider provider, StsClient stsClient) throws IOException {
        List<String> accounts = new ArrayList<>();
        // The caller's own account always comes first, read from STS with whatever credentials
        // that client was built with. Typed member accounts follow in order, and a repeat,
        // including the own account typed again, is kept as a further entry.
        accounts.add(stsClient.getCallerIdentity().account());
        System.out.println("Own account: " + accounts.get(0));
        // Splitting an empty answer gives one empty piece, which isBlank skips, so an empty answer
        // yields just the own account.
        for (String account : ask("Member account ids, comma separated (empty for none)").split(",")) {
            if (!account.isBlank()) {
                accounts.add(account.trim());
            }
        }
        return accounts;
    }

    public static List<String> selectRegions() throws IOException {
        while (true) {
            List<String> regions = new ArrayList<>();
            for (String region : ask("Regions, comma separated (e.g. us-east-1)").split(",")) {
                if (!region.isBlank()) {
                    regions.add(region.trim());
                }
            }
            // Region.of accepts any string, so each id is checked against the SDK's list of known
            // regions; one unknown id such as mars-1 rejects the whole answer.
            if (!regions.isEmpty() && regions.stream().allMatch(id -> Region.regions().contains(Region.of(id)))) {
                return regions;
            }
            System.out.println("Unknown or no region");
        }
    }

    public static List<Tag> selectTags() throws IOException {
        // The label lets a malformed pair restart the outer loop with a fresh list, discarding
        // pairs already parsed from that answer.
        ask:
        while (true) {
            List<Tag> tags = new ArrayList<>();
            for (String pair : ask("Tag filter key=value, comma separated (empty for none)").split(",")) {
                if (pair.isBlank()) {
                    continue;
                }
                if (!pair.contains("=")) {
                    System.out.println("Not key=value: " + pair.trim());
                    continue ask;
                }
                // Splitting only at the first = keeps later ones in the value, so a=b=c gives key
                // a and value b=c; an empty key or value is accepted.
                String[] keyValue = pair.split("=", 2);
                tags.add(Tag.builder().key(keyValue[0].trim()).value(keyValue[1].trim()).build());
            }
            return tags;
        }
    }

    public static List<DBInstance> selectDatabases(List<DBInstance> dbInstances) throws IOException {
        // Entries are shown numbered from 1, matching the numbers the answer is parsed against
        // below.
        for (int i = 0; i < dbInstances.size(); i++) {
            DBInstance dbInstance = dbInstances.get(i);
            System.out.println((i + 1) + ". " + dbInstance.dbInstanceIdentifier() + " " + dbInstance.engine() + " "
                    + Helper.getAccountFromDbInstance(dbInstance) + " " + Helper.getRegionFromDbInstance(dbInstance));
        }
        ask:
        while (true) {
            String answer = ask("Databases to configure, numbers comma separated (empty for all)");
            // An empty answer selects every listed instance by returning the caller's own list
            // rather than a copy.
            if (answer.isEmpty()) {
                return dbInstances;
            }
            List<DBInstance> chosen = new ArrayList<>();
            for (String number : answer.split(",")) {
                try {
                    // Typed numbers are 1-based. A non-number, or a number of 0 or less or above
                    // the list size, throws and asks again, while a repeated number adds the same
                    // instance twice.
                    chosen.add(dbInstances.get(Integer.parseInt(number.trim()) - 1));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    System.out.println("No database numbered " + number.trim());
                    continue ask;
                }
            }
            return chosen;
        }
    }

    public static boolean selectReboot() throws IOException {
        return yesNo("Reboot the databases that need it now? (y/n)");
    }

    public static boolean selectAddToDSF() throws IOException {
        return yesNo("Add the databases to DSF? (y/n)");
    }

    /**
     * Accepts y or n in either case and repeats the question on anything else, including an empty
     * answer.
     */
    private static boolean yesNo(String question) throws IOException {
        while (true) {
            String answer = ask(question);
            if (answer.equalsIgnoreCase("y")) {
                return true;
            }
            if (answer.equalsIgnoreCase("n")) {
                return false;
            }
        }
    }

    /**
     * Repeats until the trimmed answer is non-empty, then returns it trimmed.
     */
    public static String selectStringParam(String name) throws IOException {
        while (true) {
            String answer = ask(name);
            if (!answer.isEmpty()) {
                return answer;
            }
        }
    }
}
