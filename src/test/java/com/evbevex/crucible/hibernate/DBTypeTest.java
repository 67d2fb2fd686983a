/*
 * Tests DBType's SQL Server collation case-sensitivity check and its read-committed-snapshot check
 * by handing each a mocked JDBC connection whose query yields one chosen string. BIN, BIN2 and
 * CS_AS collations must count as case-sensitive, while CI_AI and CI_AS must not; "1" must mean
 * snapshot is on and "0" off.
 */
package com.evbevex.crucible.hibernate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class DBTypeTest
{
    @Test
    public void sqlServerBinCollationDetected() throws SQLException
    {
        Assert.assertTrue(DBType.isSqlServerCollationCaseSensitive(mockConnection("SQL_Latin1_General_BIN")));
    }

    @Test
    public void sqlServerBin2CollationDetected() throws SQLException
    {
        Assert.assertTrue(DBType.isSqlServerCollationCaseSensitive(mockConnection("SQL_Latin1_General_BIN2")));
    }

    @Test
    public void sqlServerCaseSensitiveCollationDetected() throws SQLException
    {
        Assert.assertTrue(DBType.isSqlServerCollationCaseSensitive(mockConnection("SQL_Latin1_General_CS_AS")));
    }

    @Test
    public void sqlServerCaseInsensitiveCollationDetected() throws SQLException
    {
        // Both accent variants of a case-insensitive collation must give false, so the check
        // depends on the CI marker, not the accent suffix.
        Assert.assertFalse(DBType.isSqlServerCollationCaseSensitive(mockConnection("SQL_Latin1_General_CI_AI")));
        Assert.assertFalse(DBType.isSqlServerCollationCaseSensitive(mockConnection("SQL_Latin1_General_CI_AS")));
    }


    @Test
    public void testIsReadCommittedSnapshotOn() throws Exception {
        Assert.assertTrue(DBType.isReadCommittedSnapshotOn(mockConnection("1")));
        Assert.assertFalse(DBType.isReadCommittedSnapshotOn(mockConnection("0")));

    }

    /**
     * Any SQL string passed to prepareStatement returns the same statement, and next() returns
     * true on every call, so the checked method always sees a row. Only getString(1) is stubbed;
     * other columns read as Mockito's default null.
     */
    private Connection mockConnection(final String result) throws SQLException
    {
        Connection mockConnection = Mockito.mock(Connection.class);
        PreparedStatement mockPrepStatement = Mockito.mock(PreparedStatement.class);
        Mockito.when(mockConnection.prepareStatement(Mockito.anyString())).thenReturn(mockPrepStatement);
        ResultSet mockResultSet = Mockito.mock(ResultSet.class);
        Mockito.when(mockPrepStatement.executeQuery()).thenReturn(mockResultSet);
        Mockito.when(mockResultSet.next()).thenReturn(true);
        Mockito.when(mockResultSet.getString(1)).thenReturn(result);
        return mockConnection;
    }
}
