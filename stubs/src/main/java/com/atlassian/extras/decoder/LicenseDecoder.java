// Stand-in for the key decoder of the maker's licence library (atlassian-extras). Not the maker's code.
// The real decoder checks a key signed by the maker; this one accepts no key, so no key, start or setting
// passes a licence check.
package com.atlassian.extras.decoder;

import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;

public final class LicenseDecoder {
    private LicenseDecoder() {
    }

    /**
     * The licence the key gives the product, or null when the key licenses other products only.
     *
     * @throws LicenseException when the key can't be decoded: always, here
     */
    public static ProductLicense decode(String key, Product product) throws LicenseException {
        throw new LicenseException("The license key can't be decoded: this build accepts no license key.");
    }
}
