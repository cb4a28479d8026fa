package com.calleno.sonar_onboarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.model.DBInstance;

class HelperTest {

    private static DBInstance db(String engine) {
        return DBInstance.builder().engine(engine).dbInstanceIdentifier("db1").engineVersion("19.0")
                .dbInstanceArn("arn:aws:rds:eu-west-1:222222222222:db:db1").endpoint(e -> e.address("h").port(1)).build();
    }

    @Test
    void payloadServerTypeFollowsTheEngine() {
        assertTrue(Helper.buildDSFAssetPayload(db("aurora-postgresql"), "e", "u", "p", "r", "g", "a")
                .contains("\"serverType\":\"AWS RDS AURORA POSTGRESQL\""));
        assertEquals("", Helper.buildDSFAssetPayload(db("db2-se"), "e", "u", "p", "r", "g", "a"));
    }

    @Test
    void payloadEscapesUserValues() {
        String payload = Helper.buildDSFAssetPayload(db("mysql"), "a\nb", "u\"1", "p\\2", "r", "g", "a");
        assertTrue(payload.contains("\"username\":\"u\\\"1\",\"password\":\"p\\\\2\""));
        assertTrue(payload.contains("\"admin_email\":\"a\\u000ab\""));
    }

    @Test
    void arnPartsAreRegionAccountAndIdentifier() {
        String arn = "arn:aws:rds:eu-west-1:222222222222:db:db1";
        assertEquals(Region.EU_WEST_1, Helper.getRegionFromARN(arn));
        assertEquals("222222222222", Helper.getAccountFromARN(arn));
        assertEquals("db1", Helper.getIdentifierFromARN(arn));
    }

    @Test
    void auditRefusesAnUnsupportedEngine() {
        Exception e = assertThrows(IllegalArgumentException.class, () -> Helper.buildDbInfo(db("oracle-ee"), Region.EU_WEST_1));
        assertTrue(e.getMessage().contains("oracle-ee"));
    }
}
