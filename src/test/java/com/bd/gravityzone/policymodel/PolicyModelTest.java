/*
 * Checks three policy-model conversions, using Gson both to build the inputs and to compare the
 * results. These are DeviceDetailsData.diffFrom, the ordering and equality of AppInfo, and
 * ParsedPassword.buildFromPassword. Each test parses JSON literals into the model classes and
 * matches the serialized result against an expected JSON string.
 */
package com.bd.gravityzone.policymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PolicyModelTest {
    /**
     * One shared Gson parses the fixtures and serializes the results; comparing JSON text means
     * null fields drop out, since Gson omits them by default.
     */
    final Gson gson = new Gson();

    @Test
    public void deviceDetailsDiffCarriesOnlyWhatChangedAndWhatWentMissing() {
        Event.DeviceDetailsData first = gson.fromJson("{\"manufacturer\":\"Acme\",\"modelNumber\":\"X1\",\"imei\":\"111\","
                + "\"totalStorage\":64,\"freeStorage\":10,\"encryptionStatus\":1}", Event.DeviceDetailsData.class);
        // With no previous snapshot the diff is the object itself, and its unset map names the six
        // fields this input left out, each marked with 1.
        assertSame(first, first.diffFrom(null));
        assertEquals("{\"serialNumber\":1,\"cellularTechnology\":1,\"carrier\":1,\"phoneNumber\":1,\"imsi\":1,\"wifiMacAddress\":1}",
                gson.toJson(first.unset));

        Event.DeviceDetailsData now = gson.fromJson("{\"manufacturer\":\"Acme\",\"imei\":\"222\",\"totalStorage\":64,"
                + "\"freeStorage\":9,\"carrier\":\"Net\",\"encryptionStatus\":1}", Event.DeviceDetailsData.class);
        // Against first: imei went from 111 to 222 and freeStorage from 10 to 9, carrier is new,
        // and modelNumber was present but is now gone, so it lands under unset; manufacturer,
        // totalStorage and encryptionStatus are unchanged and dropped.
        assertEquals("{\"imei\":\"222\",\"freeStorage\":9,\"carrier\":\"Net\",\"unset\":{\"modelNumber\":1}}", gson.toJson(now.diffFrom(first)));
    }

    /**
     * Builds an AppInfo with only its id and version set, for the ordering and equality checks
     * below.
     */
    static Event.AppInfo app(String id, String version) {
        Event.AppInfo a = new Event.AppInfo();
        a.appId = id;
        a.appVersion = version;
        return a;
    }

    @Test
    public void appsAreOrderedAndMatchedByIdAlone() {
        List<Event.AppInfo> apps = new ArrayList<>(Arrays.asList(app("com.b", "1"), app("com.a", "1"), app(null, "1")));
        // A null comparator makes List.sort use AppInfo's own compareTo.
        apps.sort(null);
        // A null id sorts before any set id, and set ids sort in string order.
        assertEquals(Arrays.asList(null, "com.a", "com.b"), apps.stream().map(a -> a.appId).collect(Collectors.toList()));
        // Another version of an installed app is the same app: how an update is told from an install.
        assertEquals(2, apps.indexOf(app("com.b", "2")));
        // Two apps with null ids are equal whatever their versions.
        assertEquals(app(null, "1"), app(null, "2"));
        // A null id never equals a set one in either direction, and equals(null) is false.
        assertFalse(app(null, "1").equals(app("com.a", "1")) || app("com.a", "1").equals(app(null, "1")) || app("com.a", "1").equals(null));
        // Compared with null, a set id counts as greater and a null id as smaller.
        assertTrue(app("com.a", "1").compareTo(null) > 0 && app(null, "1").compareTo(null) < 0);
    }

    @Test
    public void consolePasswordRulesBecomeNumbersWithNoneAsZero() {
        GetPolicies.ParsedPassword p = new GetPolicies.ParsedPassword();
        // The console sends limits as strings; buildFromPassword turns them into ints ("6" becomes
        // 6) and keeps the booleans.
        p.buildFromPassword(gson.fromJson("{\"allowSimple\":true,\"requireAlphanumeric\":true,\"minLength\":\"6\",\"minComplexChars\":\"2\","
                + "\"maxPinAge\":\"30\",\"autoLock\":\"5\",\"maxFailedAttempts\":\"10\",\"pinHistory\":\"3\"}", GetPolicies.Password.class));
        assertEquals("{\"allowSimple\":true,\"requireAlphanumeric\":true,\"minLength\":6,\"minComplexChars\":2,\"maxPinAge\":30,"
                + "\"autoLock\":5,\"maxFailedAttempts\":10,\"pinHistory\":3}", gson.toJson(p));
        // "none" becomes 0, and fields missing from this second input (the booleans, autoLock,
        // maxFailedAttempts, pinHistory) also go back to their defaults, so the rebuild keeps
        // nothing from the first call and matches a fresh ParsedPassword.
        p.buildFromPassword(gson.fromJson("{\"minLength\":\"none\",\"minComplexChars\":\"none\",\"maxPinAge\":\"none\"}", GetPolicies.Password.class));
        assertEquals(gson.toJson(new GetPolicies.ParsedPassword()), gson.toJson(p));
    }
}
