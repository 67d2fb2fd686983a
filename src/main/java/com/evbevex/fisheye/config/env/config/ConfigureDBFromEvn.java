/*
 * Reads database settings from environment variables and writes them into the database and
 * connection elements of a config document. configure reads all eight variables, and only when the
 * type variable is set does it require host, port, user and password and apply defaults for the
 * rest. It then passes everything through the ConfigureDB builder, whose setters only store values
 * and whose configure() validates the type and writes the document. The boolean result tells the
 * caller whether the document was changed.
 */
package com.evbevex.fisheye.config.env.config;

import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.config.env.EnvUtil;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

enum ConfigureDBFromEvn implements ConfigureFromEnv {
    INSTANCE;
    private static final Logger log = Logs.APP_LOG;

    /**
     * Each name is computed once, at class initialisation, by db(); for example db("TYPE") passes
     * "DB_TYPE" to EnvUtil.fecruConfigure.
     */
    public static final String FECRU_CONFIGURE_DB_TYPE = db("TYPE");
    public static final String FECRU_CONFIGURE_DB_HOST = db("HOST");
    public static final String FECRU_CONFIGURE_DB_PORT = db("PORT");
    public static final String FECRU_CONFIGURE_DB_NAME = db("NAME");
    public static final String FECRU_CONFIGURE_DB_USER = db("USER");
    public static final String FECRU_CONFIGURE_DB_PASSWORD = db("PASSWORD");
    public static final String FECRU_CONFIGURE_DB_MIN_POOL_SIZE = db("MIN_POOL_SIZE");
    public static final String FECRU_CONFIGURE_DB_MAX_POOL_SIZE = db("MAX_POOL_SIZE");

    private static String db(String name) {
        return EnvUtil.fecruConfigure("DB_" + name);
    }

    @Override
    public boolean configure(ConfigDocument.Config config) {
        String configDbType = EnvUtil.getEnv(FECRU_CONFIGURE_DB_TYPE);
        String configDbHost = EnvUtil.getEnv(FECRU_CONFIGURE_DB_HOST);
        String configDbPort = EnvUtil.getEnv(FECRU_CONFIGURE_DB_PORT);
        String configDbName = EnvUtil.getEnv(FECRU_CONFIGURE_DB_NAME);
        String configDbUser = EnvUtil.getEnv(FECRU_CONFIGURE_DB_USER);
        String configDbPassword = EnvUtil.getEnv(FECRU_CONFIGURE_DB_PASSWORD);
        String configDbMinPoolSize = EnvUtil.getEnv(FECRU_CONFIGURE_DB_MIN_POOL_SIZE);
        String configDbMaxPoolSize = EnvUtil.getEnv(FECRU_CONFIGURE_DB_MAX_POOL_SIZE);

        // The type variable alone decides whether this configuration applies: without it every
        // other DB variable is ignored, even if set, and false is returned.
        if (configDbType != null) {
            // checkNotNull throws NullPointerException with the variable name as its message, so a
            // missing required variable aborts before the document is touched; name and pool sizes
            // are optional.
            Preconditions.checkNotNull(configDbHost, FECRU_CONFIGURE_DB_HOST);
            Preconditions.checkNotNull(configDbPort, FECRU_CONFIGURE_DB_PORT);
            Preconditions.checkNotNull(configDbUser, FECRU_CONFIGURE_DB_USER);
            Preconditions.checkNotNull(configDbPassword, FECRU_CONFIGURE_DB_PASSWORD);
            // All arguments, including the Integer.parseInt calls, are evaluated before
            // configure() runs, so a non-numeric port or pool size throws NumberFormatException
            // with the document unchanged; defaults are an empty name and pool sizes 5 and 20.
            new ConfigureDB(config)
                    .dbType(configDbType)
                    .dbHost(configDbHost)
                    .dbPort(Integer.parseInt(configDbPort))
                    .dbName(configDbName != null ? configDbName : "")
                    .dbUser(configDbUser)
                    .dbPassword(configDbPassword)
                    .minPoolSize(configDbMinPoolSize != null ? Integer.parseInt(configDbMinPoolSize) : 5)
                    .maxPoolSize(configDbMaxPoolSize != null ? Integer.parseInt(configDbMaxPoolSize) : 20)
                    .configure();
            return true;
        } else {
            log.info("No database configuration in environment variables");
            return false;
        }
    }

    /**
     * Mutable builder: each setter stores one value and returns this for chaining, and configure()
     * must be called last because it reads every field at once and writes into the config given at
     * construction.
     */
    static class ConfigureDB {
        private final ConfigDocument.Config config;
        private String dbType;
        /**
         * No setter changes this field, so it keeps the BUNDLED string; configure() maps any other
         * non-null value to USER.
         */
        private String driverSource = DriverSource.BUNDLED.toString();
        private String dbHost;
        private int dbPort;
        private String dbName;
        private String dbUser;
        private String dbPassword;
        private int minPoolSize;
        private int maxPoolSize;

        ConfigureDB(ConfigDocument.Config config) {
            this.config = config;
        }

        public ConfigureDB dbType(String dbType) {
            this.dbType = dbType;
            return this;
        }

        public ConfigureDB dbHost(String dbHost) {
            this.dbHost = dbHost;
            return this;
        }

        public ConfigureDB dbPort(int dbPort) {
            this.dbPort = dbPort;
            return this;
        }

        public ConfigureDB dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public ConfigureDB dbUser(String dbUser) {
            this.dbUser = dbUser;
            return this;
        }

        public ConfigureDB dbPassword(String dbPassword) {
            this.dbPassword = dbPassword;
            return this;
        }

        public ConfigureDB minPoolSize(int minPoolSize) {
            this.minPoolSize = minPoolSize;
            return this;
        }

        public ConfigureDB maxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        void configure() {
            // The password is replaced by a fixed mask in the message, so its value never reaches
            // the log; all other values are logged as given.
            log.info(String.format(
                    "Configuring Database from environment variables: "
                            + "type=%s, host=%s, port=%s, name=%s, user=%s, password=%s, poolSize=(%d,%d)",
                    dbType, dbHost, dbPort, dbName, dbUser, "********", minPoolSize, maxPoolSize));

            // Accepted type strings are derived from every DBType's config type, so the allowed
            // set follows that enum; the later contains check is case-sensitive.
            Set<String> dbTypeAllowedValues = Arrays.stream(DBType.values())
                    .map(dbType -> dbType.getDbConfigType().toString())
                    .collect(Collectors.toSet());

            // Throws IllegalArgumentException listing the allowed values; this happens before the
            // document is modified.
            Preconditions.checkArgument(dbTypeAllowedValues.contains(dbType),
                    "Unknown value of database type: %s, should be one of: %s",
                    dbType, Joiner.on(", ").join(dbTypeAllowedValues));

            // From the next line on, the local dbType (a DBType) shadows the String field of the
            // same name.
            DatabaseType.Type.Enum dbTypeEnum = Preconditions.checkNotNull(DatabaseType.Type.Enum.forString(dbType));
            DBType dbType = Preconditions.checkNotNull(DBType.getForDatabaseType(dbTypeEnum));
            // Existing database and connection elements are reused and only created when absent,
            // so settings not written below keep their previous values.
            DatabaseType databaseType = config.getDatabase() != null ? config.getDatabase() : config.addNewDatabase();
            ConnectionType connectionType = databaseType.getConnection() != null
                    ? databaseType.getConnection()
                    : databaseType.addNewConnection();

            databaseType.setType(dbTypeEnum);
            connectionType.setDialect(dbType.getDialect());
            connectionType.setDriver(dbType.getDriver());
            // source == BUNDLED if not specified by user, o/w == USER
            if (driverSource != null && !driverSource.equals(DriverSource.BUNDLED.toString())) {
                connectionType.setDriverSource(DriverSource.USER);
            } else {
                connectionType.setDriverSource(DriverSource.BUNDLED);
            }

            // The JDBC URL comes from the DBType's template filled with host, port and name; an
            // unset name arrives here as "".
            connectionType.setJdbcurl(dbType.getUrlFromTemplate(dbHost, dbPort, dbName));
            connectionType.setUsername(dbUser);
            connectionType.setPassword(dbPassword);
            // Pool sizes are stored in the document as BigInteger.
            connectionType.setMinPoolSize(BigInteger.valueOf(minPoolSize));
            connectionType.setMaxPoolSize(BigInteger.valueOf(maxPoolSize));

            // Parameters come only from the DBType, not from the environment; when the type has
            // none, any parameters left from an earlier configuration are removed instead of
            // carrying over.
            String params = dbType.getParams();
            if (!Strings.isNullOrEmpty(params)) {
                databaseType.setParameters(params);
            } else if (databaseType.isSetParameters()) { //DB doesn't set any new parameter but should override old
                databaseType.unsetParameters();
            }
        }
    }
}
