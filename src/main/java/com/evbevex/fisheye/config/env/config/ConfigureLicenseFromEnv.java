/*
 * Reads the optional FishEye and Crucible licence environment variables and applies them to the
 * licence element of a config document. configure hands each variable that is set to a
 * ConfigureLicense builder, whose configure() creates the licence element on demand, stores or
 * clears each licence, and returns whether either variable was present.
 */
package com.evbevex.fisheye.config.env.config;

import com.evbevex.fisheye.config.env.EnvUtil;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.logging.Logs;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

enum ConfigureLicenseFromEnv implements ConfigureFromEnv {
    INSTANCE;

    private static final Logger log = Logs.APP_LOG;

    public static final String FECRU_CONFIGURE_LICENSE_FISHEYE = license("FISHEYE");
    public static final String FECRU_CONFIGURE_LICENSE_CRUCIBLE = license("CRUCIBLE");

    private static String license(String name) {
        return EnvUtil.fecruConfigure("LICENSE_" + name);
    }

    @Override
    public boolean configure(ConfigDocument.Config config) {
        // Variables that are unset are never passed on, so the matching builder field stays null
        // and that licence is left untouched.
        ConfigureLicense configureLicense = new ConfigureLicense(config);

        String configureFisheyeLicence = EnvUtil.getEnv(FECRU_CONFIGURE_LICENSE_FISHEYE);
        String configureCrucibleLicence = EnvUtil.getEnv(FECRU_CONFIGURE_LICENSE_CRUCIBLE);

        if (configureFisheyeLicence != null) {
            configureLicense.fisheyeLicence(configureFisheyeLicence);
        }
        if (configureCrucibleLicence != null) {
            configureLicense.crucibleLicence(configureCrucibleLicence);
        }

        return configureLicense.configure();
    }

    static class ConfigureLicense {
        private final ConfigDocument.Config config;
        @Nullable
        private String fisheyeLicence;
        @Nullable
        private String crucibleLicence;

        ConfigureLicense(ConfigDocument.Config config) {
            this.config = config;
        }

        public ConfigureLicense fisheyeLicence(@Nullable String fisheyeLicence) {
            this.fisheyeLicence = fisheyeLicence;
            return this;
        }

        public ConfigureLicense crucibleLicence(@Nullable String crucibleLicence) {
            this.crucibleLicence = crucibleLicence;
            return this;
        }

        /**
         * Returns true when at least one licence variable was present, including when it only
         * cleared a licence.
         */
        protected boolean configure() {
            boolean reConfigured = false;
            if (fisheyeLicence != null) {
                reConfigured = true;
                log.info("Setting FishEye licence from environment variable.");
                // The licence element is created only when a variable needs it; the second block
                // looks it up again, so both licences share one element.
                LicenseType licenseType = config.getLicense() != null ? config.getLicense() : config.addNewLicense();
                // A blank or whitespace-only value removes the stored licence rather than storing
                // an empty one; a non-blank value is stored as given, untrimmed.
                if (fisheyeLicence.trim().isEmpty()) {
                    licenseType.unsetFisheye();
                } else {
                    licenseType.setFisheye(fisheyeLicence);
                }
            }
            if (crucibleLicence != null) {
                reConfigured = true;
                log.info("Setting Crucible licence from environment variable.");
                LicenseType licenseType = config.getLicense() != null ? config.getLicense() : config.addNewLicense();
                if (crucibleLicence.trim().isEmpty()) {
                    licenseType.unsetCrucible();
                } else {
                    licenseType.setCrucible(crucibleLicence);
                }
            }
            return reConfigured;
        }
    }
}
