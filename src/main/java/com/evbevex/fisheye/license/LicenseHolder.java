/*
 * Reads the FishEye and Crucible key strings into one Key record per product when the holder is
 * built, so every later query is a field read or a check of the decoded licence. Each Key keeps
 * three facts: whether the key turned the product off, whether decoding worked, and the decoded
 * licence. That licence is null when the product is disabled or the key would not decode. The
 * static factory is the only way to build a holder.
 */
package com.evbevex.fisheye.license;

import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.extras.decoder.LicenseDecoder;
import com.evbevex.fisheye.logging.Logs;

import java.util.Date;

/**
 * The FishEye and Crucible licence keys of this instance, each with its decoded licence. A key that is empty or
 * "Disabled" turns its product off.
 */
public class LicenseHolder {
    private static final String DISABLED = "Disabled";

    private final Key fishEye;
    private final Key crucible;

    private LicenseHolder(Key fishEye, Key crucible) {
        this.fishEye = fishEye;
        this.crucible = crucible;
    }

    public static LicenseHolder makeFishEyeCrucibleLicense(String fishEyeKey, String crucibleKey) {
        return new LicenseHolder(new Key(fishEyeKey, Product.FISHEYE), new Key(crucibleKey, Product.CRUCIBLE));
    }

    public ProductLicense getFishEyeLicense() {
        return fishEye.license;
    }

    public ProductLicense getCrucibleLicense() {
        return crucible.license;
    }

    public boolean isFishEyeDisabled() {
        return fishEye.disabled;
    }

    public boolean isCrucibleDisabled() {
        return crucible.disabled;
    }

    /** Whether the FishEye key licenses FishEye. */
    public boolean hasFishEye() {
        return fishEye.license != null;
    }

    public boolean hasCrucible() {
        return crucible.license != null;
    }

    public boolean canDecodeFishEye() {
        return fishEye.decoded;
    }

    public boolean canDecodeCrucible() {
        return crucible.decoded;
    }

    public boolean isFishEyeGracePeriodExpired() {
        return isGracePeriodExpired(fishEye.license);
    }

    public boolean isCrucibleGracePeriodExpired() {
        return isGracePeriodExpired(crucible.license);
    }

    public boolean isFishEyeValidForCurrentBuild() {
        return LicenseUtils.isValidForCurrentBuild(fishEye.license);
    }

    public boolean isCrucibleValidForCurrentBuild() {
        return LicenseUtils.isValidForCurrentBuild(crucible.license);
    }

    private static boolean isGracePeriodExpired(ProductLicense license) {
        Date end = license.getGracePeriodEndDate();
        // A licence with no grace-period end date never counts as expired. Otherwise it expires
        // once that end instant lies strictly before the current time.
        return end != null && end.getTime() < System.currentTimeMillis();
    }

    private static class Key {
        final boolean disabled;
        final boolean decoded;
        final ProductLicense license;

        Key(String key, Product product) {
            // The key is trimmed before it is compared, so " disabled " also counts as disabled.
            // Null and blank keys skip decoding altogether.
            disabled = key == null || key.trim().isEmpty() || DISABLED.equalsIgnoreCase(key.trim());
            ProductLicense decodedLicense = null;
            boolean ok = false;
            if (!disabled) {
                try {
                    // A key that fails to decode is logged and leaves decoded false and license
                    // null. hasFishEye and canDecodeFishEye then both report false, instead of the
                    // constructor failing.
                    decodedLicense = LicenseDecoder.decode(key.trim(), product);
                    ok = true;
                } catch (LicenseException e) {
                    Logs.APP_LOG.warn("Cannot decode the " + product.getName() + " license key: " + e.getMessage());
                }
            }
            decoded = ok;
            license = decodedLicense;
        }
    }
}
