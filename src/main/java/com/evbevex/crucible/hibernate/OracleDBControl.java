/*
 * Overrides only processCommand, which trims a command and drops one trailing semicolon; the
 * constructor passes everything on to the base class unchanged.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.hibernate.upgrade.checks.UpgradeCheckManager;

import java.io.File;

/**
 * Oracle takes no statement terminator in JDBC calls: the scripts' trailing semicolons are dropped.
 */
public class OracleDBControl extends DefaultDBControl {
    protected OracleDBControl(DatabaseConfig dbConfig, DBControlConnectionProvider connectionProvider, File sqlDir,
                              UpgradeCheckManager upgradeCheckManager, DbUpgradeLogManager dbUpgradeLogManager) {
        super(dbConfig, connectionProvider, sqlDir, upgradeCheckManager, dbUpgradeLogManager);
    }

    protected String processCommand(String sqlCommand) {
        String command = sqlCommand.trim();
        // " DROP TABLE x; " becomes "DROP TABLE x"; only one semicolon is removed, so "a;;"
        // becomes "a;".
        return command.endsWith(";") ? command.substring(0, command.length() - 1) : command;
    }
}
