/*
 * Maps Hibernate's character types to SQL Server national types, so text columns hold Unicode.
 */
package com.evbevex.crucible.hibernate.dialects;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2008Dialect;

/**
 * SQL Server 2008 and newer with Unicode (national) character columns.
 */
public class SQLServer2008UnicodeDialect extends SQLServer2008Dialect {
    public SQLServer2008UnicodeDialect() {
        registerColumnType(Types.CHAR, "nchar(1)");
        // A VARCHAR of up to 4000 characters gets nvarchar of its length; longer ones fall to
        // nvarchar(max).
        registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.VARCHAR, "nvarchar(max)");
        registerColumnType(Types.CLOB, "nvarchar(max)");
    }
}
