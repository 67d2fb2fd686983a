/*
 * Validates and stores the FishEye and Crucible licence keys in the instance configuration, and
 * counts licensed users. updateLicenses builds a LicenseHolder from both keys and refuses to write
 * unless each is disabled or decodable; only then does it change the in-memory config and save it.
 * The user count depends on the field-injected GlobalPermissionManager being wired.
 */
package com.atlassian.fecru.license;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.fisheye.user.permissions.GlobalPermissionManager;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.license.LicenseHolder;

import com.google.common.collect.Iterables;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Changes the licence keys of this instance: each key must decode (or be "Disabled") before config.xml takes it.
 */
public class LicenseManager {
    private final RootConfig rootConfig;
    /**
     * Field-injected rather than passed to the constructor, so it stays null until Spring
     * autowires it; getLicensedUsersCount needs it.
     */
    @Autowired
    private GlobalPermissionManager globalPermissionManager;

    public LicenseManager(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    /** The permission a user needs to count as licensed: to use FishEye. */
    public static GlobalPermissionType getLicensedGlobalPermissionType() {
        return GlobalPermissionType.FISHEYE_USER;
    }

    /** How many users are licensed. */
    public int getLicensedUsersCount() {
        return Iterables.size(globalPermissionManager.getUsersWithPermission(getLicensedGlobalPermissionType()));
    }

    public void updateLicenses(String fishEyeKey, String crucibleKey) throws LicenseException {
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(fishEyeKey, crucibleKey);
        // && binds tighter than ||, so a key fails only when it is neither disabled nor decodable,
        // checked per product; FishEye disabled with an undecodable Crucible key still throws.
        if (!holder.isFishEyeDisabled() && !holder.canDecodeFishEye()
                || !holder.isCrucibleDisabled() && !holder.canDecodeCrucible()) {
            throw new LicenseException("a license key cannot be decoded");
        }
        ConfigDocument.Config config = rootConfig.getConfig();
        // Adds the license element when config has none yet, so a first save works.
        LicenseType license = config.getLicense() != null ? config.getLicense() : config.addNewLicense();
        license.setFisheye(fishEyeKey);
        license.setCrucible(crucibleKey);
        try {
            rootConfig.saveConfig();
        } catch (IOException e) {
            // The IOException is folded into the message only; the cause is not attached.
            throw new LicenseException("cannot save " + rootConfig.getConfigFile() + ": " + e.getMessage());
        }
    }
}
