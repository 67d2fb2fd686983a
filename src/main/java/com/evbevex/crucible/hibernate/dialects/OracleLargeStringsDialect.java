package com.evbevex.crucible.hibernate.dialects;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;

/**
 * Oracle, with strings past varchar2's 4000 bytes kept in CLOBs.
 */
public class OracleLargeStringsDialect extends Oracle10gDialect {
    public OracleLargeStringsDialect() {
        // Lengths up to 4000 map to varchar2(n char), e.g. 255 → varchar2(255 char). Longer
        // strings, e.g. 5000, fall to the clob below.
        registerColumnType(Types.VARCHAR, 4000, "varchar2($l char)");
        registerColumnType(Types.VARCHAR, "clob");
    }
}
