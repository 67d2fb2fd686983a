package com.evbevex.crucible.hibernate.dialects;

import org.hibernate.dialect.MySQL5InnoDBDialect;

/**
 * MySQL with InnoDB tables.
 */
public class FeCruMySQL5InnoDBDialect extends MySQL5InnoDBDialect {
}
