/*
 * Runs one sample session against a running cluster. It connects, creates a table, writes one row
 * and then a batch, prints the rows and the column names and types, raises some scores with a
 * derived upsert, and drops the table.
 */
package com.weltedex.sdk.hbase.sql;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Uses the client as a caller would. Arguments: the quorum hosts, then the ZooKeeper port, such as
 * "localhost 2181".
 */
public class HBaseJdbcClientExample
{
    public static void main(String[] args) throws Exception
    {
        // Every argument but the last is a host, so "h1 h2 2181" gives hosts [h1, h2] and port
        // 2181. At least one argument, the port, is needed.
        List<String> hosts = Arrays.asList(args).subList(0, args.length - 1);
        int port = Integer.parseInt(args[args.length - 1]);
        List<String> columns = Lists.newArrayList("ID", "NAME", "SCORE");
        // Try-with-resources closes the client even when a step throws.
        try(HBaseJdbcClient client = new HBaseJdbcClient(hosts, port))
        {
            client.connect();
            // "if not exists" lets a run succeed after an earlier run that failed before the drop.
            client.createTable("create table if not exists EXAMPLE (ID varchar not null primary key, NAME varchar, SCORE integer)");
            client.upsert("EXAMPLE", columns, ImmutableMap.<String, Object>of("ID", "1", "NAME", "ann", "SCORE", 70));
            List<Map<String, Object>> rows = Lists.newArrayList();
            rows.add(ImmutableMap.<String, Object>of("ID", "2", "NAME", "bob", "SCORE", 85));
            // This row leaves out NAME.
            rows.add(ImmutableMap.<String, Object>of("ID", "3", "SCORE", 90));
            client.batchUpsert("EXAMPLE", columns, rows);
            System.out.println("rows: " + client.query("select * from EXAMPLE order by ID"));
            for(Map<String, Object> column: client.getColumns("EXAMPLE"))
            {
                System.out.println("column: " + column.get(HBaseJdbcClient.COLUMN_NAME) + " "
                        + column.get(HBaseJdbcClient.COLUMN_TYPE_NAME));
            }
            // Only IDs 1 and 2 score below 90, so 70 becomes 75 and 85 becomes 90, and row 3 keeps
            // its 90.
            int count = client.executeUpdate("upsert into EXAMPLE (ID, SCORE) select ID, SCORE + 5 from EXAMPLE where SCORE < 90");
            System.out.println("updated: " + count);
            System.out.println("rows: " + client.query("select ID, SCORE from EXAMPLE order by ID"));
            client.dropTable("EXAMPLE");
        }
    }
}
