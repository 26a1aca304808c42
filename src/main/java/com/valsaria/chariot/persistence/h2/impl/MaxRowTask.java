/*
 * Timer task that limits table growth by rotating each registered table between its primary and
 * secondary name. On each run it counts the rows of the table currently in use; once the count
 * exceeds that table's limit, it empties the other table and flips the meta so the emptied table
 * becomes current. Tables are registered with addTable, and after stop each run returns at once.
 */
package com.valsaria.chariot.persistence.h2.impl;

import com.valsaria.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxRowTask extends TimerTask {

    final static Logger logger = LoggerFactory.getLogger(MaxRowTask.class);

    /**
     * Keyed by table name; adding the same name again replaces the earlier meta.
     */
    private Map<String, TableMeta> tableMap = new HashMap<>();
    private DataSource dataSource;

    public MaxRowTask(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void addTable(String tableName, TableMeta tableMeta) {
        tableMap.put(tableName, tableMeta);
    }

    /**
     * Checked only at the start of run, so a run already in progress finishes all its tables.
     */
    private boolean stopped = false;

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        if (stopped)
            return;
        
        for (String tableName : tableMap.keySet()) {
            TableMeta meta = tableMap.get(tableName);
            long maxRows = meta.getMaxRows();

            // Get the total count for the table
            int count = 0;
            try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement();) {
                ResultSet resultSet = statement.executeQuery(meta.getCountAllStatement());
                while (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            } catch (Exception e) {
                logger.error("MaxRowTask Failed - Querying total count from table {}", tableName, e);
            }
            // For example, with maxRows 1000, 1001 rows in T and usingAlt false, T_0 is truncated
            // and becomes current, and T keeps its rows until the next rotation empties it.
            if (count > maxRows) {
                //truncate the one that is currently not in use
                String newTableName = meta.getAltTableName();
                truncateTable(newTableName);
                //update the tableMeta
                meta.setUsingAlt(!meta.isUsingAlt());
            }
        }

    }
    
    private void truncateTable (String tableName) {
        
        String sql = StringUtils.join(new String[] {"TRUNCATE TABLE ", tableName, ";"});
        
        try (
                Connection conn = dataSource.getConnection();
                PreparedStatement statement = conn.prepareStatement(sql);
        ){
            statement.setQueryTimeout(300);
            statement.execute();
            
        } catch (SQLException e) {
            logger.error("SQL Error attempting to truncate table {}", tableName, e);
        } catch (Exception e) {
            logger.error("Unexpected error attempting to truncate table {}", tableName, e);
        }
    }

}
