package com.atlassian.fecru.license;

import com.atlassian.extras.common.LicenseException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.license.LicenseHolder;

import java.io.IOException;

/**
 * Changes the licence keys of this instance: each key must decode (or be "Disabled") before config.xml takes it.
 */
public class LicenseManager {
    private final RootConfig rootConfig;

    public LicenseManager(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    public void updateLicenses(String fishEyeKey, String crucibleKey) throws LicenseException {
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(fishEyeKey, crucibleKey);
        if (!holder.isFishEyeDisabled() && !holder.canDecodeFishEye()
                || !holder.isCrucibleDisabled() && !holder.canDecodeCrucible()) {
            throw new LicenseException("a license key cannot be decoded");
        }
        ConfigDocument.Config config = rootConfig.getConfig();
        LicenseType license = config.getLicense() != null ? config.getLicense() : config.addNewLicense();
        license.setFisheye(fishEyeKey);
        license.setCrucible(crucibleKey);
        try {
            rootConfig.saveConfig();
        } catch (IOException e) {
            throw new LicenseException("cannot save " + rootConfig.getConfigFile() + ": " + e.getMessage());
        }
    }
}
