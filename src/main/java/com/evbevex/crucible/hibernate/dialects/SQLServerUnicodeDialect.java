/*
 * Maps Hibernate's character types to SQL Server 2005 national types, so text columns hold
 * Unicode.
 */
package com.evbevex.crucible.hibernate.dialects;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2005Dialect;

/**
 * SQL Server 2005 with Unicode (national) character columns.
 */
public class SQLServerUnicodeDialect extends SQLServer2005Dialect {
    public SQLServerUnicodeDialect() {
        registerColumnType(Types.CHAR, "nchar(1)");
        // A VARCHAR of length 255 becomes nvarchar(255); one past 4000 falls to nvarchar(max).
        registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.VARCHAR, "nvarchar(max)");
        registerColumnType(Types.CLOB, "nvarchar(max)");
    }
}
