package com.evbevex.fisheye.config.env.config;

import com.evbevex.fisheye.config1.ConfigDocument;

/**
 * Sets a part of config.xml from FECRU_CONFIGURE_* environment variables.
 */
public interface ConfigureFromEnv {
    /**
     * The order configureFromEnv runs them in; each one runs on every call.
     */
    ConfigureFromEnv[] ALL = {ConfigureDBFromEvn.INSTANCE, ConfigureLicenseFromEnv.INSTANCE};

    /**
     * @return whether the config was changed
     */
    boolean configure(ConfigDocument.Config config);
}
