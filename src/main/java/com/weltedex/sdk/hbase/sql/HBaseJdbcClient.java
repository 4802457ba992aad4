/*
 * Wraps a Druid connection pool over the Phoenix JDBC driver to run SQL against HBase. connect
 * must be called before any other operation: it builds the pool from the host list, port and pool
 * settings, and every later method borrows a connection from it, runs one statement and returns
 * the connection when its try block ends. Writes go through upsert, batchUpsert or executeUpdate,
 * each of which commits after executing. Reads return rows as lists of maps keyed by column label,
 * and getColumns describes a table without fetching data.
 */
package com.weltedex.sdk.hbase.sql;

import com.alibaba.druid.pool.DruidDataSource;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseJdbcClient implements AutoCloseable
{
    private Logger logger = LoggerFactory.getLogger(HBaseJdbcClient.class);
    /**
     * Passed to the pool as the driver class name, so the Phoenix driver must be on the classpath
     * when connect runs.
     */
    private final String DRIVER_CLASS = "org.apache.phoenix.jdbc.PhoenixDriver";

    private DruidDataSource dataSource;
    private List<String> hosts;
    private int port;

    /**
     * These pool settings are static, so they are shared by every instance; values set through the
     * ten-argument constructor apply to any client that calls connect afterwards.
     */
    public static int maxActive = 20;
    public static int initialSize = 5;
    public static long maxWait = 60000;
    public static int minIdle = 1;
    public static long timeBetweenEvictionRunsMillis = 60000;
    public static long minEvictableIdleTimeMillis = 300000;
    /**
     * Druid reads this timeout in seconds, so 86400 is one day before a borrowed connection counts
     * as abandoned.
     */
    public static int removeAbandonedTimeout = 86400;
    public static boolean removeAbandoned = true;

    /**
     * These constants are the keys of each map returned by getColumns.
     */
    public static final String COLUMN_LABEL = "COLUMN_LABEL";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_TYPE = "COLUMN_TYPE";
    public static final String COLUMN_TYPE_NAME = "COLUMN_TYPE_NAME";
    public static final String COLUMN_PRECISION = "COLUMN_PRECISION";
    public static final String COLUMN_CLASS_NAME = "COLUMN_CLASS_NAME";
    public static final String COLUMN_DISPLAY_SIZE = "COLUMN_DISPLAY_SIZE";

    /**
     * Keeps the default pool settings; no connection is made until connect.
     */
    public HBaseJdbcClient(List<String> hosts, int port)
    {
        this.hosts = hosts;
        this.port = port;
    }

    public HBaseJdbcClient(List<String> hosts, int port, int maxActive,
                           int initialSize, long maxWait, int minIdle, long timeBetweenEvictionRunsMillis,
                           long minEvictableIdleTimeMillis, boolean removeAbandoned, int removeAbandonedTimeout)
    {
        this.hosts = hosts;
        this.port = port;
        this.maxActive = maxActive;
        this.initialSize = initialSize;
        this.maxWait = maxWait;
        this.minIdle = minIdle;
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
        this.removeAbandoned = removeAbandoned;
        this.removeAbandonedTimeout = removeAbandonedTimeout;
    }

    public void connect() throws Exception
    {
        // Closing first lets connect be called again to rebuild the pool without leaking the old
        // one.
        close();
        dataSource = new DruidDataSource();
        StringBuilder sb = new StringBuilder("jdbc:phoenix:");
        for(String host: hosts)
        {
            sb.append(host).append(",");
        }
        // Drops the trailing comma after the last host, so hosts [a, b] with port 2181 give
        // jdbc:phoenix:a,b:2181; the host list must be non-empty.
        sb.delete(sb.length() - 1,sb.length());
        sb.append(":").append(port);
        String url = sb.toString();
        logger.debug("create HBase JDBC connection from url: {}", url);
        dataSource.setUrl(url);
        dataSource.setDriverClassName(DRIVER_CLASS);
        dataSource.setMaxActive(maxActive);
        dataSource.setInitialSize(initialSize);
        dataSource.setMaxWait(maxWait);
        dataSource.setMinIdle(minIdle);
        dataSource.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        dataSource.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        dataSource.setRemoveAbandoned(removeAbandoned);
        dataSource.setRemoveAbandonedTimeout(removeAbandonedTimeout);
        // Used by the pool to check that a connection is still usable.
        dataSource.setValidationQuery("select 'x'");
    }

    @Override
    public void close() throws SQLException
    {
        // Guards against close being called before connect.
        if(dataSource != null)
        {
            dataSource.close();
        }
    }

    public void createTable(String sql) throws Exception
    {
        // Empty SQL is rejected here rather than passed to the driver.
        if(sql == null || sql.isEmpty())
        {
            throw new IllegalArgumentException("sql can not be null or empty");
        }
        try(Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement())
        {
            logger.debug("create HBase table from sql: {}", sql);
            statement.execute(sql);
        }
    }

    public boolean dropTable(String tableName) throws Exception
    {
        try(Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement())
        {
            // Returns the result of Statement.execute, which is true only when the first result is
            // a result set.
            return statement.execute("drop table " + tableName);
        }
    }

    public List<Map<String, Object>> getColumns(final String tableName) throws Exception
    {
        List<Map<String, Object>> columns = Lists.newArrayList();
        try(Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement())
        {
            // The always-false filter makes the query return no rows while still exposing the
            // table's column metadata.
            ResultSet rs = statement.executeQuery("select * from " + tableName + " where 1!=1");
            ResultSetMetaData md = rs.getMetaData();
            int cnt = md.getColumnCount();
            // JDBC metadata columns are numbered from 1, so the loop runs from 1 to the column
            // count inclusive.
            for(int i = 1; i <= cnt; i++)
            {
                Map<String, Object> column = Maps.newHashMap();
                column.put(COLUMN_LABEL, md.getColumnLabel(i));
                column.put(COLUMN_NAME, md.getColumnName(i));
                column.put(COLUMN_TYPE, md.getColumnType(i));
                column.put(COLUMN_TYPE_NAME, md.getColumnTypeName(i));
                column.put(COLUMN_PRECISION, md.getPrecision(i));
                column.put(COLUMN_CLASS_NAME, md.getColumnClassName(i));
                column.put(COLUMN_DISPLAY_SIZE, md.getColumnDisplaySize(i));
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Builds an upsert statement with one placeholder per column and binds values from the row map
     * in the order of the column list.
     */
    public void upsert(final String tableName, final List<String> columns, final Map<String, Object> row)
            throws Exception
    {
        if(columns == null || columns.isEmpty())
        {
            throw new IllegalArgumentException("column names can not be null or empty");
        }
        // An empty map is accepted; every column it lacks is bound as null.
        if(row == null)
        {
            throw new IllegalArgumentException("row to be inserted into the table can not be null or empty");
        }
        StringBuilder sb = new StringBuilder("upsert into ").append(tableName).append(" (");
        for(String column: columns)
        {
            sb.append(column).append(", ");
        }
        // Removes the final comma and space, so columns [id, name] give upsert into T (id, name).
        sb.delete(sb.length() - 2,sb.length());
        sb.append(") values (");
        for(int i = 0; i < columns.size(); i++)
        {
            sb.append("?, ");
        }
        // Same trimming for the placeholders, giving values (?, ?) for two columns.
        sb.delete(sb.length() - 2,sb.length());
        sb.append(")");
        String stmt = sb.toString();
        logger.debug("upsert into table {} with sql: {}", tableName, stmt);
        try(Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(stmt))
        {
            int i = 1;
            for(String column: columns)
            {
                // Placeholders are numbered from 1 and follow the column list, so row keys must
                // match the column names exactly.
                statement.setObject(i, row.get(column));
                i++;
            }
            statement.execute();
            // The commit makes the write durable when the connection is not in auto-commit mode.
            connection.commit();
        }
    }

    /**
     * Sends all rows as one batch on a single prepared statement, then commits them together.
     */
    public void batchUpsert(final String tableName, final List<String> columns, final List<Map<String, Object>> rows)
            throws Exception
    {
        if(columns == null || columns.isEmpty())
        {
            throw new IllegalArgumentException("column names can not be null or empty");
        }
        // Unlike upsert, an empty list of rows is rejected.
        if(rows == null || rows.isEmpty())
        {
            throw new IllegalArgumentException("rows to be inserted into the table can not be null or empty");
        }
        StringBuilder sb = new StringBuilder("upsert into ").append(tableName).append(" (");
        for(String column: columns)
        {
            sb.append(column).append(", ");
        }
        sb.delete(sb.length() - 2,sb.length());
        sb.append(") values (");
        for(int i = 0; i < columns.size(); i++)
        {
            sb.append("?, ");
        }
        sb.delete(sb.length() - 2,sb.length());
        sb.append(")");
        String sql = sb.toString();
        logger.debug("batch upsert into table {} with sql: {}",tableName, sql);
        try(Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql))
        {
            for(Map<String, Object> row: rows)
            {
                int i = 1;
                for(String column: columns)
                {
                    // Parameters are reset for every row before addBatch, so a column missing from
                    // one row is bound as null for that row only.
                    statement.setObject(i, row.get(column));
                    i++;
                }
                statement.addBatch();
            }
            // The whole batch runs in one round and is committed once, after every row has been
            // added.
            statement.executeBatch();
            connection.commit();
        }
    }

    public List<Map<String, Object>> query(final String query) throws Exception
    {
        try(Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement())
        {
            ResultSet rs = statement.executeQuery(query);
            ResultSetMetaData md = rs.getMetaData();
            int cnt = md.getColumnCount();
            // Labels are read once, so if two columns share a label, the later column's value
            // replaces the earlier one in each row map.
            List<String> columns = Lists.newArrayList();
            for(int i = 1; i <= cnt; i++)
            {
                columns.add(md.getColumnLabel(i));
            }
            List<Map<String, Object>> rows = Lists.newArrayList();
            while(rs.next())
            {
                Map<String, Object> row = Maps.newHashMap();
                for(int i = 1; i <= cnt; i++)
                {
                    row.put(columns.get(i - 1), rs.getObject(i));
                }
                rows.add(row);
            }
            // Rows from any further result sets are appended to the same list and read with the
            // first set's labels and column count.
            while(statement.getMoreResults())
            {
                rs = statement.getResultSet();
                while(rs.next())
                {
                    Map<String, Object> row = Maps.newHashMap();
                    for(int i = 1; i <= cnt; i++)
                    {
                        row.put(columns.get(i - 1), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    public int executeUpdate(final String sql) throws Exception
    {
        try(Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement())
        {
            int cnt = statement.executeUpdate(sql);
            // Committed before the count is returned, so the change is applied when the caller
            // gets the number of affected rows.
            connection.commit();
            return cnt;
        }
    }
}
