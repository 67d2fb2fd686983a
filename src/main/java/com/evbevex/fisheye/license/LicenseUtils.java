/*
 * Static checks that turn a ProductLicense into yes/no answers: whether this build falls inside
 * the maintenance window, whether the owner shows in the footer, whether expiry warnings are due,
 * and int properties with defaults. isValidForCurrentBuild, getLatestBuildAllowed and
 * getInvalidBuildMessage share one rule: a positive maintenance expiry date caps the accepted
 * build date from getOurBuildDate.
 */
package com.evbevex.fisheye.license;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseUtils
{

    /**
     * One week in milliseconds, 604,800,000; the product fits in an int, so it does not overflow
     * before widening to long.
     */
    public static final long  WEEK_MILLIS = 1000 * 3600 * 24 * 7;

    public static boolean isValidForCurrentBuild(final ProductLicense license)
    {
        boolean isValid = true;
        final Long latestBuildAllowed = getLatestBuildAllowed(license);
        if (latestBuildAllowed != null)
        {
            final long buildDate = getOurBuildDate();
            // Example: maintenance ended 2018-03-10 and the build is 2018-03-21, eleven days later
            // and past the seven-day grace, so the license is invalid.
            if (buildDate > latestBuildAllowed + WEEK_MILLIS)
            {
                isValid = false;
            }
        }
        return isValid;
    }

    public static long getOurBuildDate() throws LicenseException
    {
        // SimpleDateFormat uses the default time zone, so the result is local midnight of the
        // build day, not UTC.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try
        {
            return df.parse("2018-03-21").getTime();
        }
        catch (ParseException e)
        {
            throw new LicenseException("Error parsing internal license date");
        }
    }

    public static Long getLatestBuildAllowed(final ProductLicense license) throws LicenseException
    {
        // An expiry at or before the epoch counts as no maintenance limit, and null is returned.
        if (license.getMaintenanceExpiryDate().getTime() > 0)
        {
            return license.getMaintenanceExpiryDate().getTime();
        }
        return null;
    }

    public static String getInvalidBuildMessage(final ProductLicense license)
    {
        // Unboxes getLatestBuildAllowed directly, so call this only for a license with a positive
        // maintenance expiry, such as one that failed isValidForCurrentBuild.
        return "Upgrades for your "
                + license.getProduct().getName()
                + " license ended "
                + DateHelper.toGmtString(new Date(getLatestBuildAllowed(license).longValue()))
                + ", and this version was built "
                + "2018-03-21";
    }

    public static boolean isShowOwnerInFooter(final ProductLicense license)
    {
        return license.getLicenseType() == LicenseType.COMMUNITY || license.getLicenseType() == LicenseType.OPEN_SOURCE || license.isEvaluation();
    }

    public static boolean isShouldHassle(final ProductLicense license)
    {
        if (license.getExpiryDate() == null)
        {
            return false; // no expiry date
        }
        if (license.isExpired())
        {
            return true;
        }
        final long expiryTimestamp = license.getExpiryDate().getTime();
        // With expiry ten days away, expiry minus 14 days is already past, so hassling starts.
        final long grace = 14 * 24L * 60 * 60 * 1000; // 14 days
        final long now = System.currentTimeMillis();
        return expiryTimestamp - grace < now;
    }

    public static int getIntProperty(final ProductLicense license, final String propName, final int defaultValue)
    {
        // A missing or unparseable property yields defaultValue; the malformed case also logs a
        // warning.
        final String valueString = license.getProperty(propName);
        int value = defaultValue;
        if (valueString != null)
        {
            try
            {
                value = Integer.parseInt(valueString);
            }
            catch (NumberFormatException e)
            {
                Logs.APP_LOG.warn("License Error - malformed property");
            }
        }
        return value;
    }
}
