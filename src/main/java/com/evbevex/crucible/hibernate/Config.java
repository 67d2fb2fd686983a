package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.hibernate.trackingstatements.BoneCPTrackingStatementsConnectionProvider;
import com.evbevex.crucible.hibernate.trackingstatements.HibernateBonceCPConnectionProvider;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Pair;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * This class centralizes all the hibernate configuration and startup procedures
 */
public class Config {

    // Set to true if we want to disable Hibernates 2nd level caching.
    private static boolean DISABLE_HIBERNATE_CACHING = false;


    // Set to true if we want to disable Hibernates batching.
    private static boolean DISABLE_HIBERNATE_BATCHING = false;

    static {
        // Read once when the class loads, so changing either system property later has no effect
        // in this JVM.
        DISABLE_HIBERNATE_CACHING = getProp("caching", "crucible.hibernate.caching.disabled");
        DISABLE_HIBERNATE_BATCHING = getProp("batching", "crucible.hibernate.batching.disabled");
    }

    /**
     * Null until the first getConfig call, and replaced by each later call, so the last
     * configuration built wins for every pool.
     */
    private static Map<Pair<Class, String>, Integer> fieldLengths;
    /**
     * Columns at or above this length are left out of fieldLengths.
     */
    private static final int TEXT_FIELD_SIZE = 16777215;


    /**
     * Used when neither the partitionsCount argument nor a parseable bonecp.partitionCount
     * property gives a count.
     */
    public static final int BONECP_PARTITION_COUNT_DEFAULT = 3;
    // BoneCP connection pool property names
    public static final String BONECP_PARTITION_COUNT = "bonecp.partitionCount";
    public static final String BONECP_MIN_CONNECTIONS_PER_PARTITION = "bonecp.minConnectionsPerPartition";
    public static final String BONECP_MAX_CONNECTIONS_PER_PARTITION = "bonecp.maxConnectionsPerPartition";
    public static final String BONECP_ACQUIRE_INCREMENT = "bonecp.acquireIncrement";
    public static final String BONECP_STATEMENTS_CACHE_SIZE = "bonecp.statementsCacheSize";
    public static final String BONECP_RELEASE_HELPER_THREADS = "bonecp.releaseHelperThreads";
    public static final String BONECP_IDLE_MAX_AGE = "bonecp.idleMaxAgeInMinutes";
    public static final String BONECP_IDLE_CONNECTION_TEST_PERIOD = "bonecp.idleConnectionTestPeriodInMinutes";
    public static final String BONECP_POOL_NAME = "bonecp.poolName";
    public static final String BONECP_CONNECTION_HOOK_CLASS_NAME = "bonecp.connectionHookClassName";
    public static final String BONECP_TRACK_STATEMENTS = "bonecp.trackStatements";
    public static final String BONECP_DETECT_UNCLOSED_STATEMENTS = "bonecp.detectUnclosedStatements";


    /**
     * addResources adds these to the Configuration in array order.
     */
    public static final String[] HIBERNATE_MAPPING_FILES = new String[] {
//        fecru mapping files
            "com/atlassian/fecru/oauth/model/FecruConsumer.hbm.xml",
            "com/atlassian/fecru/oauth/model/FecruServiceProviderToken.hbm.xml",

//        Crucible mapping files
            "com/evbevex/crucible/model/FileRevisionExtraInfo.hbm.xml",
            "com/evbevex/crucible/model/PermissionScheme.hbm.xml",
            "com/evbevex/crucible/model/principalAssociations/AllUser.hbm.xml",
            "com/evbevex/crucible/model/principalAssociations/Role.hbm.xml",
            "com/evbevex/crucible/model/principalAssociations/Anonymous.hbm.xml",
            "com/evbevex/crucible/model/principalAssociations/User.hbm.xml",
            "com/evbevex/crucible/model/principalAssociations/Group.hbm.xml",
            "com/evbevex/crucible/model/Project.hbm.xml",
            "com/evbevex/crucible/model/StateChangeLog.hbm.xml",
            "com/evbevex/crucible/model/ReviewPermaId.hbm.xml",
            "com/atlassian/fecru/user/FecruUser.hbm.xml",
            "com/atlassian/fecru/user/UserProfile.hbm.xml",
            "com/evbevex/crucible/model/Review.hbm.xml",
            "com/evbevex/crucible/model/CrucibleRevision.hbm.xml",
            "com/evbevex/crucible/model/FRXRevision.hbm.xml",
            "com/evbevex/crucible/model/Comment.hbm.xml",
            "com/evbevex/crucible/model/Patch.hbm.xml",
            "com/evbevex/crucible/model/CommentReadStatus.hbm.xml",
            "com/evbevex/crucible/model/FileReadStatus.hbm.xml",
            "com/evbevex/crucible/model/StoredPath.hbm.xml",
            "com/evbevex/crucible/model/InlineComment.hbm.xml",
            "com/evbevex/crucible/model/InlineCommentRevisionDetail.hbm.xml",
            "com/evbevex/crucible/model/FRXComment.hbm.xml",
            "com/evbevex/crucible/model/ReviewParticipant.hbm.xml",
            "com/evbevex/crucible/model/ReviewProperty.hbm.xml",
            "com/evbevex/crucible/model/CustomField.hbm.xml",
            "com/evbevex/crucible/model/LogItem.hbm.xml",
            "com/evbevex/crucible/model/CrucibleActivityItem.hbm.xml",
            "com/atlassian/crucible/configuration/metrics/MetricsConfigDef.hbm.xml",
            "com/evbevex/crucible/upload/UploadItem.hbm.xml",
            "com/atlassian/crucible/fisheye/CrucibleReindexMessage.hbm.xml",
            "com/evbevex/crucible/hibernate/DbVersion.hbm.xml",
            "com/evbevex/crucible/notification/Recipient.hbm.xml",
            "com/evbevex/crucible/notification/NotificationStore.hbm.xml",

//        Fisheye map files
            "com/evbevex/fisheye/model/CommitterUserMapping.hbm.xml",
            "com/atlassian/fisheye/stars/model/BaseStarModel.hbm.xml",
            "com/atlassian/fisheye/user/model/RecentlyVisitedItem.hbm.xml",
            "com/evbevex/fisheye/model/ContentRoot.hbm.xml",
            "com/atlassian/fisheye/model/ChangesetComment.hbm.xml",
            "com/evbevex/crucible/model/UserAppLink.hbm.xml",
            "com/atlassian/fecru/properties/UserRepositoryProperty.hbm.xml",
            "com/atlassian/fecru/properties/RepositoryProperty.hbm.xml",
            "com/evbevex/fisheye/web/Watch.hbm.xml",
            "com/evbevex/fisheye/rep/CommitNotification.hbm.xml",
            "com/atlassian/fecru/user/LoginCookie.hbm.xml",
            "com/atlassian/fecru/usersettings/UserSetting.hbm.xml",
            "com/evbevex/crucible/model/RepositoryGroupPermission.hbm.xml",
            "com/evbevex/crucible/model/RepositoryUserPermission.hbm.xml",
            "com/atlassian/fisheye/user/permissions/model/GlobalGroupPermission.hbm.xml",
            "com/atlassian/fisheye/user/permissions/model/GlobalUserPermission.hbm.xml",

//        Crowd mapping files
            "com/atlassian/fecru/user/crowd/model/CustomTypes.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/InternalMembership.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/InternalGroup.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/Directory.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/InternalUser.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/Application.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/Alias.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/Webhook.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/Token.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/ExpirableUserToken.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/Property.hbm.xml",
            "com/atlassian/fecru/user/crowd/model/InternalGrantedPermission.hbm.xml",

    };

    // Reads a boolean system property and warns when it disables the given feature
    private static boolean getProp(String type, String prop) {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. A missing property or any other value gives false.
        boolean val = Boolean.getBoolean(prop);
        if (val) {
            String msg = "Hibernate " + type + " has been disabled via property " + prop;
            Logs.APP_LOG.warn(msg);
        }
        return val;
    }

    /**
     * Returns the same Configuration it was given so calls can be chained.
     */
    public static Configuration addResources(Configuration cfg) {
        for (String fileName : HIBERNATE_MAPPING_FILES) {
            cfg.addResource(fileName);
        }
        return cfg;
    }

    /**
     * If you want to configure Hibernate you can use this method to dynamically build it up
     *
     * @param dbConfig the database configuration information
     * @param poolName name of the pool
     * @return a newly minted hibernate Configuration object
     */
    public static Configuration getConfig(DatabaseConfig dbConfig, String poolName) {
        // A null partition count means the property value or the default of 3 is used. Caching is
        // requested, but the system property can still turn it off.
        return getConfig(dbConfig, null, true, poolName);
    }

    /**
     * If you want to configure Hibernate you can use this method to dynamically build it up
     *
     * @param dbConfig        the database configuration information
     * @param partitionsCount number of partitions to create
     * @param enableCaching   whether or not to enable second level and query caching
     * @param poolName        name of the connection pool
     * @return a newly minted hibernate Configuration object
     */
    public static Configuration getConfig(final DatabaseConfig dbConfig, final Integer partitionsCount, final boolean enableCaching, final String poolName) {

        final Configuration cfg = new Configuration();

        addResources(cfg);

        if (DISABLE_HIBERNATE_BATCHING) {
            // Zero turns off JDBC batching. A batch size in dbConfig properties still overrides
            // this, because those properties are added last.
            cfg.setProperty(Environment.STATEMENT_BATCH_SIZE, "0");
        }
        //
        //  we dont use autocommit
        cfg.setProperty(Environment.AUTOCOMMIT, "false");

        //
        // driver info
        cfg.setProperty(Environment.DRIVER, dbConfig.getJdbcDriverClass());
        cfg.setProperty(Environment.URL, dbConfig.getJdbcURL());
        cfg.setProperty(Environment.USER, dbConfig.getUsername());
        cfg.setProperty(Environment.PASS, dbConfig.getPassword());
        cfg.setProperty(Environment.DIALECT, dbConfig.getDialect());

        setUpStatementTracking(dbConfig, poolName, cfg);

        // An explicit partition count takes precedence over the property lookup.
        int boneCpPartitionsCount = partitionsCount == null ?
                NumberUtils.toInt(dbConfig.getProperties().getProperty(Config.BONECP_PARTITION_COUNT), Config.BONECP_PARTITION_COUNT_DEFAULT) :
                partitionsCount;

        // Set the partition count back into the DB config.
        dbConfig.getProperties().put(Config.BONECP_PARTITION_COUNT, boneCpPartitionsCount + "");

        // Work out the partitioned pool size from the overall pool size defined in the database config, ensuring a pool of min 1 conn.
        int minPerPartition = (dbConfig.getMinPoolSize() / boneCpPartitionsCount);
        // Integer division truncates. For example, min 10 and max 30 over 3 partitions give 3 and
        // 10 per partition. Min 2 over 3 partitions gives 0, which is raised to 1, so the pool as
        // a whole keeps 3. A partition count of 0 makes these divisions throw ArithmeticException.
        minPerPartition = minPerPartition < 1 ? 1 : minPerPartition;

        int maxPerPartition = (dbConfig.getMaxPoolSize() / boneCpPartitionsCount);
        maxPerPartition = maxPerPartition < 1 ? 1 : maxPerPartition;

        // Idle connection max age and idle connection test period
        cfg.setProperty("bonecp.idleMaxAgeInMinutes", "0");
        cfg.setProperty("bonecp.idleConnectionTestPeriodInMinutes", "60");

        // BoneCP only pools within a partition, so the pool sizes above are per partition
        cfg.setProperty("bonecp.partitionCount", boneCpPartitionsCount + "");
        // When we acquire connections, we do so in batches of 2
        cfg.setProperty("bonecp.acquireIncrement", "2");
        // Because we use partitions max conns is for each partition.
        cfg.setProperty("bonecp.maxConnectionsPerPartition", maxPerPartition + "");
        // These are per-partition values, so the whole pool can open up to partitions times
        // maxPerPartition connections, for example 3 × 10 = 30.
        cfg.setProperty("bonecp.minConnectionsPerPartition", minPerPartition + "");
        // Cache 50 statements before statements are freed in the DB and replaced.
        cfg.setProperty("bonecp.statementsCacheSize", "50");
        // Use 3 release helper threads
        cfg.setProperty("bonecp.releaseHelperThreads", "3");
        cfg.setProperty(BONECP_POOL_NAME, poolName);
        // Set as a class name string, which the pool resolves when it starts.
        cfg.setProperty(BONECP_CONNECTION_HOOK_CLASS_NAME, BoneCPConnectionHook.class.getName());

        // show the sql?
        cfg.setProperty(Environment.SHOW_SQL, Boolean.toString(dbConfig.isShowSQL()));

        // hibernate stats
        cfg.setProperty(Environment.GENERATE_STATISTICS, Boolean.toString(dbConfig.isGenerateStatistics()));

        // ehcache configuration
        cfg.setProperty("net.sf.ehcache.configurationResourceName", "ehcache.xml");
        // The singleton factory shares one Ehcache CacheManager across all SessionFactories in the
        // JVM.
        cfg.setProperty(Environment.CACHE_REGION_FACTORY, "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory");

        // Default on
        if (!DISABLE_HIBERNATE_CACHING && enableCaching) {
            // Both caches are on only when the system property leaves caching enabled and the
            // caller asks for it. Otherwise both are off.
            cfg.setProperty(Environment.USE_SECOND_LEVEL_CACHE, "true");
            cfg.setProperty(Environment.USE_QUERY_CACHE, "true");
        } else {
            cfg.setProperty(Environment.USE_SECOND_LEVEL_CACHE, "false");
            cfg.setProperty(Environment.USE_QUERY_CACHE, "false");
        }


        // Force our preference for transaction handling.
        cfg.setProperty(Environment.ISOLATION, Integer.toString(Connection.TRANSACTION_READ_COMMITTED));

        cfg.setProperty("hibernate.bytecode.use_reflection_optimizer", "true");

        // Builds the mappings from the resources added above before their column lengths are read.
        cfg.buildMappings();
        // Done before the Oracle overrides and dbConfig properties are applied. Those only change
        // properties, not mappings.
        fieldLengths = recordFieldLengths(cfg);

        //
        // Oracle: disable batching and statement caching
        if (DBType.ORACLE.equals(dbConfig.getType())) {
            // Set after the general pool settings but before addProperties, so a dbConfig property
            // with the same key still overrides these Oracle values.
            cfg.setProperty(Environment.STATEMENT_BATCH_SIZE, "0");
            cfg.setProperty(BONECP_STATEMENTS_CACHE_SIZE, "0");
            cfg.setProperty("hibernate.dbcp.ps.maxIdle", "0");
        }

        // use the optional application specified properties for hibernate
        cfg.addProperties(dbConfig.getProperties());

        // dbConfig properties were added last, so any key they hold replaces the value set above.
        // The partition count written back into them earlier keeps that key equal to the count
        // used for the per-partition sizes.
        return cfg;
    }

    /**
     * Chooses the connection provider. Tracking defaults to on when the property is absent.
     * Because Boolean.parseBoolean accepts only "true", ignoring case, any other value present
     * turns tracking off.
     */
    private static void setUpStatementTracking(DatabaseConfig dbConfig, String poolName, Configuration cfg) {
        boolean boneCpTrackStatements = Boolean.parseBoolean(dbConfig.getProperties().getProperty(Config.BONECP_TRACK_STATEMENTS, "true"));
        if (boneCpTrackStatements) {
            Logs.APP_LOG.info(String.format("BoneCP - tracking statements enabled for pool [%s]", poolName));
            // Unclosed-statement detection defaults to off and is only turned on when tracking is
            // on.
            boolean boneCpDetectUnclosedStatements = Boolean.parseBoolean(dbConfig.getProperties().getProperty(Config.BONECP_DETECT_UNCLOSED_STATEMENTS, "false"));
            if (boneCpDetectUnclosedStatements) {
                Logs.APP_LOG.info(String.format("BoneCP - detecting unclosed statements enabled for pool [%s]", poolName));
                BoneCPTrackingStatementsConnectionProvider.detectUnclosedStatements();
            }
            cfg.setProperty(Environment.CONNECTION_PROVIDER, BoneCPTrackingStatementsConnectionProvider.class.getName());
        } else {
            Logs.APP_LOG.info(String.format("BoneCP - tracking statements disabled for pool [%s]", poolName));
            cfg.setProperty(Environment.CONNECTION_PROVIDER, HibernateBonceCPConnectionProvider.class.getName());
        }
    }

    /**
     * Maps (mapped class, property name) to the length of the property's first column. Properties
     * without columns, and columns at or above TEXT_FIELD_SIZE, are left out.
     */
    private static Map<Pair<Class, String>, Integer> recordFieldLengths(Configuration cfg) {
        Map<Pair<Class, String>, Integer> sizes = Maps.newHashMap();
        java.util.Iterator iter = cfg.getClassMappings();
        while (iter.hasNext()) {
            PersistentClass persistentClass = (PersistentClass) iter.next();
            Class mappedClass = persistentClass.getMappedClass();
            // Walks up the superclass chain so inherited properties are recorded under the
            // concrete mapped class. If a superclass has a property with the same name, its value
            // is put later and replaces the subclass entry.
            while (persistentClass != null) { // include inherited properties
                java.util.Iterator iter2 = persistentClass.getPropertyIterator();
                while (iter2.hasNext()) {
                    Property property = (Property) iter2.next();
                    Iterator columnIterator = property.getColumnIterator();
                    // Only the first column counts for multi-column properties.
                    if (columnIterator.hasNext()) {
                        int length = ((Column) columnIterator.next()).getLength();
                        // arbitrary - don't record huge "text" fields
                        if (length < TEXT_FIELD_SIZE) {
                            sizes.put(Pair.newInstance(mappedClass, property.getName()), length);
                        }
                    }
                }
                persistentClass = persistentClass.getSuperclass();
            }
        }
        return sizes;
    }

    /**
     * Returns null when the class or field was not recorded: unmapped, columnless, or too long. It
     * throws if getConfig has never run.
     */
    public static Integer getLength(Class clazz, String field) {
        if (fieldLengths == null) {
            throw new IllegalStateException("Hibernate has not been configured");
        }
        return fieldLengths.get(Pair.newInstance(clazz, field));
    }

}
