package com.evbevex.crucible.hibernate.dialects;

import org.hibernate.dialect.HSQLDialect;

/**
 * The HSQL dialect of the embedded database.
 */
public class FecruHSQLDialect extends HSQLDialect {
}
