// Stand-in for the maker's licence library (atlassian-extras), written from its callers (LicenseUtils,
// EditLicenseAction, LicenseHolder). Not the maker's code. No key decodes into one (see LicenseDecoder):
// only tests make ProductLicense objects.
package com.atlassian.extras.api;

import java.util.Date;

/**
 * The licence of one product, decoded from a licence key.
 */
public interface ProductLicense {
    Product getProduct();

    LicenseType getLicenseType();

    boolean isEvaluation();

    /** When the licence stops working, or null when it never does. */
    Date getExpiryDate();

    boolean isExpired();

    /** The end of the grace period after expiry, or null when there is none. */
    Date getGracePeriodEndDate();

    /** The last build date the licence's upgrades cover. */
    Date getMaintenanceExpiryDate();

    /** A property of the licence, or null when it has none of that name. */
    String getProperty(String name);
}
