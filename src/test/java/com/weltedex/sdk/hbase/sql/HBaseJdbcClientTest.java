/*
 * Starts one HBase mini cluster and one connected client for the whole class, and every test
 * shares both. The cluster lives across tests and their order is not fixed, so each test creates a
 * table under its own name. The helper row builds the expected rows, which the tests compare
 * against query results by map equality.
 */
package com.weltedex.sdk.hbase.sql;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/**
 * Runs each job of HBaseJdbcClient against an HBase mini cluster whose region servers load
 * Phoenix's server side from the test class path.
 */
public class HBaseJdbcClientTest
{
    private static HBaseTestingUtility cluster;
    private static int port;
    private static HBaseJdbcClient client;

    @BeforeClass
    public static void startCluster() throws Exception
    {
        cluster = new HBaseTestingUtility();
        cluster.startMiniCluster();
        // The mini cluster picks the ZooKeeper client port, so it can only be read after the
        // cluster starts.
        port = cluster.getZkCluster().getClientPort();
        client = new HBaseJdbcClient(Lists.newArrayList("localhost"), port);
        client.connect();
    }

    @AfterClass
    public static void stopCluster() throws Exception
    {
        // The client is closed before the cluster it talks to goes away.
        client.close();
        cluster.shutdownMiniCluster();
    }

    private static final List<String> COLUMNS = Lists.newArrayList("ID", "NAME", "AGE");

    /**
     * The statement has no "if not exists", so a table name used twice in the class would make the
     * second create fail.
     */
    private static void create(String table) throws Exception
    {
        client.createTable("create table " + table + " (ID varchar not null primary key, NAME varchar, AGE integer)");
    }

    /**
     * A HashMap is used because values may be null, and Guava's ImmutableMap.of rejects null
     * values.
     */
    private static Map<String, Object> row(String id, String name, Integer age)
    {
        Map<String, Object> row = Maps.newHashMap();
        row.put("ID", id);
        row.put("NAME", name);
        row.put("AGE", age);
        return row;
    }

    @Test
    public void upsertWritesRowAndMissingColumnAsNull() throws Exception
    {
        create("UPSERTED");
        // NAME is left out of the map, and the assert expects it to read back as null.
        client.upsert("UPSERTED", COLUMNS, ImmutableMap.<String, Object>of("ID", "a", "AGE", 7));
        assertEquals(Lists.newArrayList(row("a", null, 7)), client.query("select ID, NAME, AGE from UPSERTED"));
    }

    @Test
    public void batchUpsertWritesEveryRow() throws Exception
    {
        create("BATCHED");
        client.batchUpsert("BATCHED", COLUMNS, Lists.newArrayList(row("a", "ann", 30), row("b", "bob", 40)));
        List<Map<String, Object>> rows = client.query("select ID, NAME, AGE from BATCHED order by ID");
        assertEquals(Lists.newArrayList(row("a", "ann", 30), row("b", "bob", 40)), rows);
    }

    @Test
    public void getColumnsDescribesEachColumn() throws Exception
    {
        create("DESCRIBED");
        List<Map<String, Object>> columns = client.getColumns("DESCRIBED");
        assertEquals(3, columns.size());
        assertEquals("ID", columns.get(0).get(HBaseJdbcClient.COLUMN_NAME));
        // The indexes follow declaration order: 0 is ID, 1 is NAME, 2 is AGE. COLUMN_TYPE holds a
        // java.sql.Types code.
        assertEquals(Types.VARCHAR, columns.get(1).get(HBaseJdbcClient.COLUMN_TYPE));
        assertEquals("AGE", columns.get(2).get(HBaseJdbcClient.COLUMN_LABEL));
        assertEquals(Types.INTEGER, columns.get(2).get(HBaseJdbcClient.COLUMN_TYPE));
    }

    @Test
    public void executeUpdateReturnsCountAndCommits() throws Exception
    {
        create("UPDATED");
        client.batchUpsert("UPDATED", COLUMNS, Lists.newArrayList(row("a", "ann", 30), row("b", "bob", 40)));
        // The upsert-select touches both rows, so the count is 2 and the ages become 31 and 41.
        // Deleting "a" then counts 1, which leaves only ("b", "bob", 41).
        assertEquals(2, client.executeUpdate("upsert into UPDATED (ID, AGE) select ID, AGE + 1 from UPDATED"));
        assertEquals(1, client.executeUpdate("delete from UPDATED where ID = 'a'"));
        assertEquals(Lists.newArrayList(row("b", "bob", 41)), client.query("select ID, NAME, AGE from UPDATED"));
    }

    @Test
    public void dropTableRemovesTable() throws Exception
    {
        create("DROPPED");
        // The test expects this drop to return false. A later query on the dropped table must
        // throw SQLException.
        assertFalse(client.dropTable("DROPPED"));
        assertThrows(SQLException.class, () -> client.query("select * from DROPPED"));
    }

    @Test
    public void poolSettingsConstructorConnectsToEveryHostAndCloseEndsPool() throws Exception
    {
        // Both host names reach the same machine. The numeric settings after the port are passed
        // as they stand.
        HBaseJdbcClient other = new HBaseJdbcClient(Lists.newArrayList("localhost", "127.0.0.1"), port,
                4, 1, 60000, 1, 60000, 300000, true, 600);
        other.connect();
        assertEquals(Collections.singletonList(ImmutableMap.of("N", 1)), other.query("select 1 as N"));
        other.close();
        // Once closed, the client must refuse queries with SQLException.
        assertThrows(SQLException.class, () -> other.query("select 1 as N"));
    }

    @Test
    public void argumentsAreChecked()
    {
        // Table "T" is never created, yet IllegalArgumentException rather than SQLException is
        // expected. So empty SQL, an empty column list, a null row or an empty batch must be
        // rejected before the database is reached.
        assertThrows(IllegalArgumentException.class, () -> client.createTable(""));
        assertThrows(IllegalArgumentException.class,
                () -> client.upsert("T", Collections.<String>emptyList(), row("a", null, null)));
        assertThrows(IllegalArgumentException.class, () -> client.upsert("T", COLUMNS, null));
        assertThrows(IllegalArgumentException.class,
                () -> client.batchUpsert("T", COLUMNS, Collections.<Map<String, Object>>emptyList()));
    }
}
