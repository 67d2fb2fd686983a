/*
 * Checks LicenseUtils and DefaultLicenseEnforcer against TestLicense, an in-memory ProductLicense
 * whose fields each test sets through chained setters. It covers the maintenance window against
 * the build date and the enforcer's need for a licence in LicenseInfo's first argument. It also
 * covers the hassle window before expiry, showing the owner in the footer by type or evaluation,
 * and int property parsing with a fallback.
 */
package com.evbevex.fisheye.license;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.ProductLicense;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.RootConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * LicenseUtils' rules, on licences the test makes: no key decodes in this build.
 */
public class LicenseUtilsTest {
    /**
     * Milliseconds per day, 86,400,000; the long factor makes the product long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Read once; every maintenance date below is an offset from this build date.
     */
    private static final long BUILD = LicenseUtils.getOurBuildDate();

    @Test
    public void upgradesAreAllowedForBuildsUpToAWeekAfterTheMaintenanceExpiry() {
        // Maintenance running until a day after the build allows the build.
        assertTrue(LicenseUtils.isValidForCurrentBuild(license().maintenanceUntil(BUILD + DAY)));
        // Maintenance that ended 6 days before the build is still within the week's grace.
        assertTrue(LicenseUtils.isValidForCurrentBuild(license().maintenanceUntil(BUILD - 6 * DAY)));
        // Ending 8 days before the build is past the week, so the build is refused.
        assertFalse(LicenseUtils.isValidForCurrentBuild(license().maintenanceUntil(BUILD - 8 * DAY)));
        // a date at or before 1970 sets no limit
        assertTrue(LicenseUtils.isValidForCurrentBuild(license().maintenanceUntil(0)));
        // The message combines the maintenance expiry with the build date, so this exact text
        // holds only for the build date LicenseUtils reports.
        assertEquals("Upgrades for your FishEye license ended 1 Jan 2018 00:00:00 GMT, and this version was built 2018-03-21",
                LicenseUtils.getInvalidBuildMessage(license().maintenanceUntil(1514764800000L)));
    }

    @Test
    public void theScanNeedsAFishEyeLicense() throws Exception {
        RootConfig config = new RootConfig();
        DefaultLicenseEnforcer enforcer = new DefaultLicenseEnforcer(config);
        // With the licence only in LicenseInfo's second argument, validateCommitterLimit throws
        // LicensePolicyException.
        config.setLicense(new LicenseInfo(null, license()));
        try {
            enforcer.validateCommitterLimit("alice", null);
            fail();
        } catch (LicensePolicyException expected) {
        }
        config.setLicense(new LicenseInfo(license(), null));
        // The same licence in the first argument lets the check pass without throwing.
        enforcer.validateCommitterLimit("alice", null);
    }

    @Test
    public void hassleWhenExpiredOrWithinTwoWeeksOfExpiry() {
        long now = System.currentTimeMillis();
        // A licence with no expiry date is never hassled.
        assertFalse(LicenseUtils.isShouldHassle(license()));
        // Expired a day ago: hassle.
        assertTrue(LicenseUtils.isShouldHassle(license().expiring(now - DAY)));
        // 13 days ahead is within the two-week window, and 15 days is outside it.
        assertTrue(LicenseUtils.isShouldHassle(license().expiring(now + 13 * DAY)));
        assertFalse(LicenseUtils.isShouldHassle(license().expiring(now + 15 * DAY)));
    }

    @Test
    public void ownerInFooterForCommunityOpenSourceAndEvaluationLicenses() {
        // Community and open-source types show the owner, while the default commercial type does
        // not unless it is an evaluation.
        assertTrue(LicenseUtils.isShowOwnerInFooter(license().typed(LicenseType.COMMUNITY)));
        assertTrue(LicenseUtils.isShowOwnerInFooter(license().typed(LicenseType.OPEN_SOURCE)));
        assertFalse(LicenseUtils.isShowOwnerInFooter(license()));
        TestLicense evaluation = license();
        evaluation.evaluation = true;
        assertTrue(LicenseUtils.isShowOwnerInFooter(evaluation));
    }

    @Test
    public void intPropertiesFallBackToTheDefaultWhenMissingOrMalformed() {
        TestLicense license = license();
        license.properties.put("users", "25");
        license.properties.put("repos", "many");
        // "25" parses; "many" is malformed and "other" is missing, so both fall back to the given
        // -1.
        assertEquals(25, LicenseUtils.getIntProperty(license, "users", -1));
        assertEquals(-1, LicenseUtils.getIntProperty(license, "repos", -1));
        assertEquals(-1, LicenseUtils.getIntProperty(license, "other", -1));
    }

    private static TestLicense license() {
        return new TestLicense();
    }

    /** A commercial FishEye licence without expiry; the test sets what it checks. */
    private static class TestLicense implements ProductLicense {
        /**
         * A null expiry means no expiry, and isExpired then reports false.
         */
        Date expiry;
        Date maintenanceExpiry;
        boolean evaluation;
        LicenseType type = LicenseType.COMMERCIAL;
        /**
         * Backs getProperty; a name not put here reads as null.
         */
        final Map<String, String> properties = new HashMap<>();

        TestLicense maintenanceUntil(long time) {
            maintenanceExpiry = new Date(time);
            return this;
        }

        TestLicense expiring(long time) {
            expiry = new Date(time);
            return this;
        }

        TestLicense typed(LicenseType licenseType) {
            type = licenseType;
            return this;
        }

        public Product getProduct() {
            return Product.FISHEYE;
        }

        public LicenseType getLicenseType() {
            return type;
        }

        public boolean isEvaluation() {
            return evaluation;
        }

        public Date getExpiryDate() {
            return expiry;
        }

        public boolean isExpired() {
            // Expired only when the expiry lies strictly before the current time.
            return expiry != null && expiry.getTime() < System.currentTimeMillis();
        }

        public Date getGracePeriodEndDate() {
            // No grace period.
            return null;
        }

        public Date getMaintenanceExpiryDate() {
            return maintenanceExpiry;
        }

        public String getProperty(String name) {
            return properties.get(name);
        }
    }
}
