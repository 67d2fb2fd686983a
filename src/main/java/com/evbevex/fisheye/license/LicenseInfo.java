package com.evbevex.fisheye.license;

import com.atlassian.extras.api.ProductLicense;

/**
 * The licence this instance runs under, as loaded from config.xml: its FishEye and Crucible licences (either may
 * be missing).
 */
public class LicenseInfo {
    private final ProductLicense fisheyeLicense;
    private final ProductLicense crucibleLicense;

    /**
     * With no licences, isFishEye and isCrucible are both false.
     */
    public LicenseInfo() {
        this(null, null);
    }

    public LicenseInfo(ProductLicense fisheyeLicense, ProductLicense crucibleLicense) {
        this.fisheyeLicense = fisheyeLicense;
        this.crucibleLicense = crucibleLicense;
    }

    public ProductLicense getFisheyeLicense() {
        return fisheyeLicense;
    }

    public ProductLicense getCrucibleLicense() {
        return crucibleLicense;
    }

    /**
     * True whenever a FishEye licence is loaded; its expiry and validity are not checked here.
     */
    public boolean isFishEye() {
        return fisheyeLicense != null;
    }

    public boolean isCrucible() {
        return crucibleLicense != null;
    }
}
