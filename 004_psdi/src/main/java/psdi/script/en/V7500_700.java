package psdi.script.en;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import psdi.configure.UpgConstants;
import psdi.script.AutoUpgradeTemplate;
import psdi.util.MXProperties;

/**
 * Upgrade step built on AutoUpgradeTemplate. The con, util, out, dbIn, scriptFileName and
 * executeSql members used below are not declared here, so they come from the parent class or from
 * UpgConstants.
 */
public class V7500_700 extends AutoUpgradeTemplate
    implements UpgConstants
{

    /**
     * Hands the connection, the option map and the output stream unchanged to the parent. main
     * builds the map from command-line arguments and passes null for the stream.
     */
    public V7500_700(Connection connection, HashMap hashmap, PrintStream printstream)
        throws Exception
    {
        super(connection, hashmap, printstream);
    }

    /**
     * Same as the constructor above, without an option map.
     */
    public V7500_700(Connection connection, PrintStream printstream)
        throws Exception
    {
        super(connection, printstream);
    }

    /**
     * Only the connection is given; the parent decides how the other settings are filled in.
     */
    public V7500_700(Connection connection)
        throws Exception
    {
        super(connection);
    }

    /**
     * Sets the inherited scriptFileName to the simple class name, here V7500_700, rather than to a
     * fixed string, so a renamed class reports its new name.
     */
    public void init()
        throws Exception
    {
        scriptFileName = getClass().getSimpleName();
    }

    /**
     * Runs the asset phase and then the location phase. Each phase needs two things: some meter
     * data in its reading or measurement tables, and at least one row in its meter table.
     */
    protected void process()
        throws Exception
    {
        // With fewer than two enabled languages, or when the language query fails, the method
        // returns at once: no table is read, no index is made and no commit is issued.
        if(multiLangEnabled())
        {
            // Four holders, one statement and one result set per phase, so the finally block below
            // can close whichever were actually opened.
            ResultSet resultset = null;
            Statement statement = null;
            ResultSet resultset1 = null;
            Statement statement1 = null;
            try
            {
                // The union gives a row if meterreading holds any row at all, or if measurement
                // holds a row with an asset and a value. Only the first next() is used, so row
                // counts never matter.
                String assetDataSql = "select 1 from meterreading union all select 1 from measurement where assetnum is not null and measurementvalue is not null";
                statement = con.createStatement();
                resultset = statement.executeQuery(assetDataSql);
                // Both tests must pass. rowFound on assetmeter is evaluated only when the union
                // produced a row, because && stops at the first false operand.
                if(resultset.next() && util.rowFound("select 1 from assetmeter"))
                {
                    // createTempIndex returns null when an index on these columns already exists.
                    // Passing that null to dropTemporaryIndex later does nothing, so only indexes
                    // created here are removed. The column order follows the lookups by asset,
                    // site, meter and date made in the asset phase.
                    String meterReadingIndex = createTempIndex("meterreading", new String[] {
                        "assetnum", "siteid", "metername", "readingdate"
                    });
                    // The second temporary index covers measurement lookups by asset, site, meter
                    // and measuredate, the key of the duplicate search in updateAssetMeters.
                    String assetMeasurementIndex = createTempIndex("measurement", new String[] {
                        "assetnum", "siteid", "metername", "measuredate"
                    });
                    // Runs the whole asset phase, which commits on its own. The two drop calls
                    // that follow run only if it returns normally; an exception skips them and
                    // goes straight to the finally block.
                    updateAssetMeters();
                    dropTemporaryIndex(meterReadingIndex, "meterreading");
                    dropTemporaryIndex(assetMeasurementIndex, "measurement");
                }
                // The location test has the same shape: any locmeterreading row, or a measurement
                // row that has a location and a value.
                String locationDataSql = "select 1 from locmeterreading union all select 1 from measurement where location is not null and measurementvalue is not null";
                statement1 = con.createStatement();
                resultset1 = statement.executeQuery(locationDataSql);
                if(resultset1.next() && util.rowFound("select 1 from locationmeter"))
                {
                    // The location indexes mirror the asset ones. The asset indexes are dropped
                    // first, so the free-name search in createTemporaryIndex may hand out the same
                    // mxesupgradeindex names again.
                    String locMeterReadingIndex = createTempIndex("locmeterreading", new String[] {
                        "location", "siteid", "metername", "readingdate"
                    });
                    String locationMeasurementIndex = createTempIndex("measurement", new String[] {
                        "location", "siteid", "metername", "measuredate"
                    });
                    // Runs the whole location phase; the two indexes are dropped only if it
                    // returns normally.
                    updateLocationMeters();
                    dropTemporaryIndex(locMeterReadingIndex, "locmeterreading");
                    dropTemporaryIndex(locationMeasurementIndex, "measurement");
                }
            }
            finally
            {
                // The commit runs even when an exception is leaving process, and before the result
                // sets and statements are closed. Work already done therefore persists when a
                // later step fails.
                executeSql("commit");
                if(resultset != null)
                    resultset.close();
                if(resultset1 != null)
                    resultset1.close();
                if(statement != null)
                    statement.close();
                if(statement1 != null)
                    statement1.close();
            }
        }
    }

    /**
     * Returns the largest id of a meter table by building "select max(" + tableName + "id)". For
     * example, assetmeter becomes select max(assetmeterid) from assetmeter. An empty table yields
     * SQL NULL, which getInt reads as 0, and any query error also returns 0. Either way the caller
     * then runs a single range update.
     */
    private int maxMeterID(String tableName)
        throws Exception
    {
        int maxId = 0;
        // Closing the statement in finally also closes the result set it produced, as JDBC
        // requires, so the result set is never closed on its own.
        Statement statement = con.createStatement();
        try
        {
            // The table name is concatenated into the SQL text. The only callers pass the fixed
            // names assetmeter and locationmeter.
            ResultSet resultset = statement.executeQuery("select max(" + tableName + "id) from " + tableName);
            if(resultset.next())
                maxId = resultset.getInt(1);
        }
        catch(Exception exception)
        {
            return 0;
        }
        finally
        {
            if(statement != null)
                statement.close();
        }
        return maxId;
    }

    private void updateAssetMeters()
        throws Exception
    {
        // These DDL strings are run only for some values of dbIn. updateLocationMeters uses the
        // same sequence name IV37355SEQ, so the two methods rely on dropping and recreating the
        // sequence rather than sharing one.
        String createDb2Sequence = "create sequence IV37355SEQ no cycle no maxvalue order start with 1";
        String restartSequence = "ALTER SEQUENCE IV37355SEQ RESTART WITH 1";
        String createOracleSequence = "create sequence IV37355SEQ nocycle nomaxvalue start with 1";
        // On each row update the trigger adds NEXTVAL/86400 of a day, that is NEXTVAL seconds, to
        // the old MEASUREDATE. With the sequence reset so that its next value is 1, the updated
        // rows of a group move by +1s, +2s, +3s and so on.
        String createTrigger = "CREATE OR REPLACE TRIGGER IV37355_T BEFORE INSERT OR UPDATE ON MEASUREMENT  FOR EACH ROW  DECLARE  NEXTVAL INTEGER;  BEGIN  SELECT IV37355SEQ.NEXTVAL INTO NEXTVAL FROM DUAL;  :NEW.MEASUREDATE := :OLD.MEASUREDATE + NEXTVAL/86400;  END; ";
        String dropSequence = "drop sequence IV37355SEQ";
        // reset_seq makes the next value of a sequence 1 again. It reads nextval (say 7), sets the
        // increment to -7 with minvalue 0, and reads once more to land on 0. It then sets the
        // increment back to 1, so the next call returns 1.
        String createResetProcedure = "create procedure reset_seq( p_seq_name in varchar2 ) is l_val number; begin execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by -' || l_val || ' minvalue 0'; execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by 1 minvalue 0'; end; ";
        // These flags record what this call has created or queued, so the finally block undoes or
        // flushes only that, even when the loop fails part way.
        boolean db2SequenceCreated = false;
        boolean oracleObjectsCreated = false;
        boolean meterUpdatesQueued = false;
        // Each statement and result set below is reused across groups. It is closed before being
        // prepared again, and whatever is still open is closed in finally.
        Statement statement = null;
        PreparedStatement preparedstatement = null;
        PreparedStatement preparedstatement1 = null;
        PreparedStatement preparedstatement2 = null;
        PreparedStatement preparedstatement3 = null;
        ResultSet resultset = null;
        ResultSet resultset1 = null;
        ResultSet resultset2 = null;
        PreparedStatement preparedstatement5 = null;
        ResultSet resultset3 = null;
        PreparedStatement preparedstatement6 = null;
        // datesShifted is set on the first row that is moved and is never cleared, so it stays
        // true for every later group in this call.
        boolean triggerDisabled = false;
        boolean datesShifted = false;
        try
        {
            // Each row is one duplicate group: a date shared by more than one measurement of the
            // same asset, meter and site. count(assetnum) skips nulls, so measurements without an
            // asset give a count of 0 and never form a group.
            String duplicateGroupsSql = "select measuredate,assetnum,metername,siteid,count(assetnum) from measurement group by measuredate,assetnum,metername,siteid having count(assetnum)>1";
            // The highest measurementid of a group marks the row whose value and date become the
            // meter's last reading.
            String maxIdSql = "select max(measurementid) from measurement where measuredate = ? and assetnum = ? and metername = ? and siteid = ?";
            // One parameterised update per group, all sent as a single batch from the finally
            // block.
            String updateMeterSql =
                "update assetmeter set lastreading = ?, lastreadingdate = ? where assetnum = ? and metername = ? and siteid = ?";
            // Reads value and date by primary key once the group's dates have been shifted.
            String valueAndDateSql = "select measurementvalue,measuredate from measurement where measurementid = ?";
            String fireTriggerSql =
                "update measurement set measuredate = measuredate + measurementid MICROSECONDS where assetnum = ? and metername = ? and siteid = ?";
            // Lists the ids of one duplicate group in ascending order, so the lowest id gets the
            // smallest shift and the highest id the largest.
            String groupIdsSql =
                "select measurementid from measurement where assetnum=? and metername=? and siteid=? and measuredate=? order by measurementid";
            // Used only when dbIn is 3. Each bound row adds the sequence's next value as seconds;
            // when dbIn is 2 this text is replaced inside the loop.
            String shiftDateSql =
                "update measurement set measuredate = measuredate + NEXTVAL FOR IV37355SEQ SECONDS where measurementid=?";
            // When dbIn is 3 the value is read through strip(char(...),L,'0'). It comes back as
            // text with leading '0' characters removed before it is stored as lastreading; the
            // meter update text itself is unchanged.
            if(dbIn == 3)
            {
                updateMeterSql =
                    "update assetmeter set lastreading = ?, lastreadingdate = ? where assetnum = ? and metername = ? and siteid = ?";
                valueAndDateSql = "select strip(char(measurementvalue),L,'0'),measuredate from measurement where measurementid = ?";
            }
            // When dbIn is 1, the update sets measurementid to itself. Nothing changes directly,
            // but trigger IV37355_T fires once per row. The inline view selects the rows in id
            // order, and every measurement of that asset, meter and site is covered, not only the
            // rows that share the duplicate date.
            if(dbIn == 1)
                fireTriggerSql =
                    "update( select * from measurement WHERE ASSETNUM=? AND METERNAME=? AND SITEID=? order by measurementid ) set measurementid=measurementid";
            // A plain Statement walks the duplicate groups while the prepared statements below
            // update measurement inside the same loop.
            statement = con.createStatement();
            resultset1 = statement.executeQuery(duplicateGroupsSql);
            preparedstatement1 = con.prepareStatement(updateMeterSql);
            // Prepared once and re-bound per group, since only its three key values change.
            if(dbIn == 1)
                preparedstatement3 = con.prepareStatement(fireTriggerSql);
            // The loop has no condition of its own; the break on the first failed next() is its
            // only normal exit.
            do
            {
                if(!resultset1.next())
                    break;
                // j numbers the rows within one group and restarts at 1 for each group. It
                // supplies the seconds for the dbIn 2 shift.
                int j = 1;
                if(dbIn == 1)
                {
                    if(!oracleObjectsCreated)
                    {
                        try
                        {
                            // Objects left from an earlier run are dropped first, and errors from
                            // dropping objects that do not exist are ignored. The trigger needs no
                            // drop because it is created with CREATE OR REPLACE.
                            executeSql(dropSequence);
                        }
                        catch(Throwable _ex) { }
                        try
                        {
                            executeSql("drop procedure reset_seq");
                        }
                        catch(Throwable _ex) { }
                        // The sequence is created before the trigger and the procedure that refer
                        // to it. oracleObjectsCreated limits this to once per call and tells the finally block to
                        // drop all three.
                        executeSql(createOracleSequence);
                        executeSql(createTrigger);
                        executeSql(createResetProcedure);
                        oracleObjectsCreated = true;
                        // An enabled MEASUREMENT_T is switched off while dates are shifted, so
                        // only the temporary trigger fires on these updates. triggerDisabled makes the
                        // finally block re-enable it only when it was disabled here.
                        if(util.rowFound("select trigger_name from user_triggers where table_name = 'MEASUREMENT' and trigger_name = 'MEASUREMENT_T' and status = 'ENABLED'"))
                        {
                            executeSql("alter trigger MEASUREMENT_T disable");
                            triggerDisabled = true;
                        }
                    }
                    // Runs for every group, so each group's shifts start again at one second. For
                    // the very first group the sequence is new, and a reset still leaves its next
                    // value at 1.
                    CallableStatement callablestatement = con.prepareCall("{call RESET_SEQ(?)}");
                    callablestatement.setString(1, "IV37355SEQ");
                    callablestatement.execute();
                    callablestatement.close();
                }
                // Group columns in select order: date, asset, meter, site, count.
                Timestamp timestamp = resultset1.getTimestamp(1);
                String assetnum = resultset1.getString(2);
                String metername = resultset1.getString(3);
                String siteid = resultset1.getString(4);
                int duplicateCount = resultset1.getInt(5);
                // The count shows how many rows share the date, and therefore how many seconds the
                // last row of the group will move.
                out.println(duplicateCount + " duplicate meausuredate -- assetnum -- metername -- siteids found: " + timestamp + ":" + assetnum + ":" + metername + ":" + siteid);
                if(preparedstatement != null)
                    preparedstatement.close();
                // A new statement is prepared for each group after the previous one is closed;
                // closing it also closes its result set.
                preparedstatement = con.prepareStatement(maxIdSql);
                preparedstatement.setTimestamp(1, timestamp);
                preparedstatement.setString(2, assetnum);
                preparedstatement.setString(3, metername);
                preparedstatement.setString(4, siteid);
                resultset = preparedstatement.executeQuery();
                // max() always returns exactly one row, so this body runs once per group.
                while(resultset.next()) 
                {
                    // Read before any shifting. Ids never change, so after the dates move this
                    // value still names the same row.
                    Long maxId = Long.valueOf(resultset.getLong(1));
                    if(dbIn == 1)
                    {
                        preparedstatement3.setString(1, assetnum);
                        preparedstatement3.setString(2, metername);
                        preparedstatement3.setString(3, siteid);
                        out.println(maxIdSql + "MAXMEASUREID=" + maxId + ": MAXMEASUREDATE=" + timestamp + ": ASSETNUM=" + assetnum + ": METERNAME=" + metername + ": SITEID=" + siteid);
                        // Fires the trigger across the asset meter's rows. The group's highest id
                        // is logged first, together with the query text.
                        preparedstatement3.executeUpdate();
                    } else
                    if(dbIn == 2 || dbIn == 3)
                    {
                        if(dbIn == 3)
                        {
                            try
                            {
                                // Drop errors are ignored, for example on the first group, when
                                // the sequence does not exist yet.
                                executeSql(dropSequence);
                            }
                            catch(Throwable _ex) { }
                            // On DB2 the sequence is dropped and recreated for each group so
                            // NEXTVAL starts at 1 again. ORDER hands out values in request order.
                            // db2SequenceCreated marks the sequence for the final drop.
                            executeSql(createDb2Sequence);
                            db2SequenceCreated = true;
                        }
                        // Closing the previous group's statement also closes the resultset2 it
                        // produced, before the new query replaces it.
                        if(preparedstatement5 != null)
                            preparedstatement5.close();
                        preparedstatement5 = con.prepareStatement(groupIdsSql);
                        preparedstatement5.setString(1, assetnum);
                        preparedstatement5.setString(2, metername);
                        preparedstatement5.setString(3, siteid);
                        preparedstatement5.setTimestamp(4, timestamp);
                        resultset2 = preparedstatement5.executeQuery();
                        if(preparedstatement6 != null)
                            preparedstatement6.close();
                        // When dbIn is 3, one statement takes every row of the group as a batch
                        // entry. When dbIn is 2, the statement is rebuilt for each row because the
                        // seconds are written into the SQL text.
                        if(dbIn == 3)
                            preparedstatement6 = con.prepareStatement(shiftDateSql);
                        // Shift each duplicate's date by a growing number of seconds so the dates become unique
                        for(; resultset2.next(); j++)
                        {
                            if(dbIn == 2)
                            {
                                // Example: the third row of a group, where j is 3, gets
                                // DATEADD(ss, 3 , measuredate), three seconds later than the
                                // shared date.
                                shiftDateSql = "update measurement set measuredate = DATEADD(ss, " + j + " , measuredate) where measurementid=?";
                                if(preparedstatement6 != null)
                                    preparedstatement6.close();
                                preparedstatement6 = con.prepareStatement(shiftDateSql);
                            }
                            // Binds the id of the current group row, taken from the ordered id
                            // list.
                            preparedstatement6.setLong(1, resultset2.getLong(1));
                            if(dbIn == 3)
                                preparedstatement6.addBatch();
                            else
                                preparedstatement6.execute();
                            datesShifted = true;
                        }

                        // When dbIn is 3, the batch runs once per group and the sequence is then
                        // restarted at 1, although the next group also drops and recreates it.
                        if(datesShifted)
                        {
                            if(datesShifted && dbIn == 3)
                            {
                                preparedstatement6.executeBatch();
                                preparedstatement6.clearBatch();
                                executeSql(restartSequence);
                            }
                        }
                    }
                    if(preparedstatement2 != null)
                        preparedstatement2.close();
                    // In every branch the shift has already run by this point, so the date read
                    // here is the shifted date of the highest-id row.
                    preparedstatement2 = con.prepareStatement(valueAndDateSql);
                    preparedstatement2.setLong(1, maxId.longValue());
                    resultset3 = preparedstatement2.executeQuery();
                    // If no row is found, the meter is given an empty reading and a null date.
                    String lastReading = "";
                    Timestamp lastReadingDate = null;
                    while(resultset3.next())
                    {
                        lastReading = resultset3.getString(1);
                        lastReadingDate = resultset3.getTimestamp(2);
                    }

                    out.println("MAXMEASUREID=" + maxId + ": MAXMEASUREDATE=" + timestamp + ": ASSETNUM=" + assetnum + ": METERNAME=" + metername + ": SITEID=" + siteid);
                    // Queues the meter update keyed by asset, meter and site. Nothing reaches
                    // assetmeter until the batch runs in finally.
                    preparedstatement1.setString(1, lastReading);
                    preparedstatement1.setTimestamp(2, lastReadingDate);
                    preparedstatement1.setString(3, assetnum);
                    preparedstatement1.setString(4, metername);
                    preparedstatement1.setString(5, siteid);
                    preparedstatement1.addBatch();
                    meterUpdatesQueued = true;
                }
            } while(true);
        }
        catch(Throwable throwable)
        {
            // The catch takes a Throwable but rethrows it under throws Exception. The precise
            // rethrow rule of the language allows this because the parameter is never reassigned,
            // and the original exception type passes on unchanged.
            throwable.printStackTrace();
            System.out.println(throwable.getMessage());
            throw throwable;
        }
        finally
        {
            // Only objects created during this call are dropped, as recorded by oracleObjectsCreated,
            // triggerDisabled and db2SequenceCreated.
            if(dbIn == 1)
            {
                if(oracleObjectsCreated)
                {
                    // All three objects are dropped, so no later update of MEASUREMENT fires
                    // IV37355_T and shifts dates again.
                    executeSql(dropSequence);
                    executeSql("drop trigger IV37355_T");
                    executeSql("drop procedure reset_seq");
                    oracleObjectsCreated = false;
                }
                if(triggerDisabled)
                {
                    // Re-enabled only when this call disabled it; a trigger that was already
                    // disabled stays disabled.
                    executeSql("alter trigger MEASUREMENT_T enable");
                    triggerDisabled = false;
                }
            }
            // The non-short-circuit & on two booleans evaluates both sides and gives the same
            // result as && here.
            if((dbIn == 3) & db2SequenceCreated)
            {
                executeSql(dropSequence);
                db2SequenceCreated = false;
            }
            // The queued assetmeter updates run here even when an exception is on its way out, and
            // the commit below keeps them. The update count per queued group is logged.
            if(meterUpdatesQueued && preparedstatement1 != null)
            {
                int updateCounts[] = preparedstatement1.executeBatch();
                out.println("assetmeter update count for each update stmt: " + Arrays.toString(updateCounts));
                meterUpdatesQueued = false;
                preparedstatement1.clearBatch();
            }
            // Commits the shifted dates and the meter updates before the statements are closed.
            executeSql("commit");
            if(resultset1 != null)
                resultset1.close();
            if(resultset != null)
                resultset.close();
            if(resultset3 != null)
                resultset3.close();
            if(resultset2 != null)
                resultset2.close();
            if(statement != null)
                statement.close();
            if(preparedstatement != null)
                preparedstatement.close();
            if(preparedstatement1 != null)
                preparedstatement1.close();
            if(preparedstatement2 != null)
                preparedstatement2.close();
            if(preparedstatement3 != null)
                preparedstatement3.close();
            if(preparedstatement5 != null)
                preparedstatement5.close();
            if(preparedstatement6 != null)
                preparedstatement6.close();
        }
        // Reading duplicates are fixed after the measurement ones. Their assetmeter updates run
        // later, so for a meter with duplicates in both tables the meterreading row's value and
        // date are the ones left.
        fixMeterReading();
        String readingUpdateSql = "";
        String measurementUpdateSql = "";
        int rangeStart = 0;
        // Each pass updates one block of 5000 assetmeterid values with two statements.
        int rangeEnd = 5000;
        // The plus one puts the highest id inside the last range. An empty table or a failed query
        // gives 0, so idLimit is 1.
        int idLimit = maxMeterID("assetmeter") + 1;
        // clampPending allows the end of the range to be clamped to idLimit only once; see the
        // loop below.
        boolean clampPending = true;
        // When every id lies below 5000, a single range from 0 to idLimit covers the table.
        if(rangeEnd > idLimit)
        {
            // When dbIn is 3, the reading is again read through strip(char(...),L,'0'), the same
            // as the per-group reads earlier in this method.
            if(dbIn == 3)
            {
                readingUpdateSql =
                    "update assetmeter set lastreading=(select strip(char(reading),L,'0') from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and meterreading.readingdate = assetmeter.lastreadingdate) where exists (select strip(char(reading),L,'0') from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and \tmeterreading.readingdate = assetmeter.lastreadingdate) ";
                measurementUpdateSql =
                    "update assetmeter set lastreading=(select strip(char(measurementvalue),L,'0') from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and measurement.measuredate=assetmeter.lastreadingdate) where exists (select strip(char(measurementvalue),L,'0') from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and\tmeasurement.measuredate=assetmeter.lastreadingdate)";
            } else
            {
                // Copies the reading dated at the meter's lastreadingdate. The where exists test
                // leaves meters without such a reading unchanged instead of setting them to null.
                // A scalar subquery that returns more than one row is an SQL error, so duplicate
                // dates for one meter must be gone before this runs.
                readingUpdateSql =
                    "update assetmeter set lastreading=(select reading from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and meterreading.readingdate = assetmeter.lastreadingdate) where exists (select reading from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and \tmeterreading.readingdate = assetmeter.lastreadingdate) ";
                // The measurement update runs second, so where both tables hold a row at
                // lastreadingdate, the measurement value is the one kept.
                measurementUpdateSql =
                    "update assetmeter set lastreading=(select measurementvalue from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and measurement.measuredate=assetmeter.lastreadingdate) where exists (select measurementvalue from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and\tmeasurement.measuredate=assetmeter.lastreadingdate)";
            }
            // The range filter is appended after the closing parenthesis of the exists clause, so
            // it restricts the outer update. between includes both ends; for example, idLimit 3001
            // gives between 0 and 3001.
            readingUpdateSql = readingUpdateSql + " and assetmeterid  between " + rangeStart + " and " + idLimit + "";
            measurementUpdateSql = measurementUpdateSql + " and assetmeterid  between " + rangeStart + " and " + idLimit + "";
            executeSql(readingUpdateSql);
            executeSql(measurementUpdateSql);
            // Returns without entering the ranged loop.
            return;
        }
        // Update in id ranges of 5000, with a final range ending at the max id
        while(rangeEnd <= idLimit)
        {
            // The statement text is rebuilt on each pass with the same choice as above; only the
            // range bounds change.
            if(dbIn == 3)
            {
                readingUpdateSql =
                    "update assetmeter set lastreading=(select strip(char(reading),L,'0') from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and meterreading.readingdate = assetmeter.lastreadingdate) where exists (select strip(char(reading),L,'0') from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and \tmeterreading.readingdate = assetmeter.lastreadingdate) ";
                measurementUpdateSql =
                    "update assetmeter set lastreading=(select strip(char(measurementvalue),L,'0') from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and measurement.measuredate=assetmeter.lastreadingdate) where exists (select strip(char(measurementvalue),L,'0') from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and\tmeasurement.measuredate=assetmeter.lastreadingdate)";
            } else
            {
                readingUpdateSql =
                    "update assetmeter set lastreading=(select reading from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and meterreading.readingdate = assetmeter.lastreadingdate) where exists (select reading from meterreading where meterreading.assetnum=assetmeter.assetnum and meterreading.siteid=assetmeter.siteid and meterreading.metername=assetmeter.metername and \tmeterreading.readingdate = assetmeter.lastreadingdate) ";
                measurementUpdateSql =
                    "update assetmeter set lastreading=(select measurementvalue from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and measurement.measuredate=assetmeter.lastreadingdate) where exists (select measurementvalue from measurement where measurement.assetnum=assetmeter.assetnum and measurement.siteid=assetmeter.siteid and measurement.metername=assetmeter.metername and\tmeasurement.measuredate=assetmeter.lastreadingdate)";
            }
            // First pass example: assetmeterid between 0 and 5000.
            readingUpdateSql = readingUpdateSql + " and assetmeterid  between " + rangeStart + " and " + rangeEnd + "";
            measurementUpdateSql = measurementUpdateSql + " and assetmeterid  between " + rangeStart + " and " + rangeEnd + "";
            executeSql(readingUpdateSql);
            executeSql(measurementUpdateSql);
            // The next range starts one below the previous end, so 4999 and 5000 fall in both of
            // the first two ranges. Running the update twice on those meters gives the same
            // result, because lastreadingdate is not changed.
            rangeStart = rangeEnd - 1;
            rangeEnd += 5000;
            // When the next end passes idLimit it is clamped to it once, giving a final partial range.
            // clampPending prevents a second clamp, so the loop then ends. Example: a max id of 12000
            // gives 0–5000, 4999–10000 and 9999–12001.
            if(rangeEnd > idLimit && clampPending)
            {
                clampPending = false;
                rangeEnd = idLimit;
            }
        }

    }

    /**
     * Location counterpart of updateAssetMeters: the same three phases over measurement rows that
     * have a location, then locmeterreading and locationmeter, with locationmeterid as the range
     * key. It reuses IV37355SEQ, IV37355_T and reset_seq. updateAssetMeters drops these in its
     * finally block, so they are recreated here.
     */
    private void updateLocationMeters()
        throws Exception
    {
        String createDb2Sequence = "create sequence IV37355SEQ no cycle no maxvalue order start with 1";
        String restartSequence = "ALTER SEQUENCE IV37355SEQ RESTART WITH 1";
        String createOracleSequence = "create sequence IV37355SEQ nocycle nomaxvalue start with 1";
        // The same trigger text as the asset pass, so it shifts every updated MEASUREMENT row,
        // here the rows picked by location.
        String createTrigger = "CREATE OR REPLACE TRIGGER IV37355_T BEFORE INSERT OR UPDATE ON MEASUREMENT  FOR EACH ROW  DECLARE  NEXTVAL INTEGER;  BEGIN  SELECT IV37355SEQ.NEXTVAL INTO NEXTVAL FROM DUAL;  :NEW.MEASUREDATE := :OLD.MEASUREDATE + NEXTVAL/86400;  END; ";
        String dropSequence = "drop sequence IV37355SEQ";
        String createResetProcedure = "create procedure reset_seq( p_seq_name in varchar2 ) is l_val number; begin execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by -' || l_val || ' minvalue 0'; execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by 1 minvalue 0'; end; ";
        boolean db2SequenceCreated = false;
        boolean oracleObjectsCreated = false;
        boolean meterUpdatesQueued = false;
        Statement statement = null;
        PreparedStatement preparedstatement = null;
        PreparedStatement preparedstatement1 = null;
        PreparedStatement preparedstatement2 = null;
        PreparedStatement preparedstatement3 = null;
        ResultSet resultset = null;
        ResultSet resultset1 = null;
        ResultSet resultset2 = null;
        PreparedStatement preparedstatement5 = null;
        ResultSet resultset3 = null;
        PreparedStatement preparedstatement6 = null;
        boolean triggerDisabled = false;
        boolean datesShifted = false;
        try
        {
            // count(location) skips nulls, so measurements without a location never form a group
            // here.
            String duplicateGroupsSql = "select measuredate,location,metername,siteid,count(location) from measurement group by measuredate,location,metername,siteid having count(location)>1";
            // The highest measurementid of a location group supplies the locationmeter's last
            // reading.
            String maxIdSql = "select max(measurementid) from measurement where measuredate = ? and location = ? and metername = ? and siteid = ?";
            String updateMeterSql =
                "update locationmeter set lastreading = ?, lastreadingdate = ? where location = ? and metername = ? and siteid = ?";
            String valueAndDateSql = "select measurementvalue,measuredate from measurement where measurementid = ?";
            // A same-value update of all measurements for one location, meter and site. When dbIn
            // is 1 it fires IV37355_T once per row, in id order.
            String fireTriggerSql =
                "update( select * from measurement where location=? and metername=? and siteid=? order by measurementid ) set measurementid=measurementid";
            String groupIdsSql =
                "select measurementid from measurement where location=? and metername=? and siteid=? and measuredate=? order by measurementid";
            String shiftDateSql =
                "update measurement set measuredate = measuredate + NEXTVAL FOR IV37355SEQ SECONDS where measurementid=?";
            // When dbIn is 3 the value is read as text with leading zeros stripped, as in the
            // asset pass.
            if(dbIn == 3)
            {
                updateMeterSql =
                    "update locationmeter set lastreading = ?, lastreadingdate = ? where location = ? and metername = ? and siteid = ?";
                valueAndDateSql = "select strip(char(measurementvalue),L,'0'),measuredate from measurement where measurementid = ?";
            }
            statement = con.createStatement();
            // The duplicate-group cursor stays open while the loop below updates measurement.
            resultset1 = statement.executeQuery(duplicateGroupsSql);
            preparedstatement1 = con.prepareStatement(updateMeterSql);
            if(dbIn == 1)
                preparedstatement3 = con.prepareStatement(fireTriggerSql);
            do
            {
                // The first failed next() ends the group loop.
                if(!resultset1.next())
                    break;
                // Row counter for one group, restarting at 1; it gives the seconds in the DATEADD
                // text when dbIn is 2.
                int j = 1;
                if(dbIn == 1)
                {
                    if(!oracleObjectsCreated)
                    {
                        try
                        {
                            // Earlier leftovers are dropped and any error is ignored before the
                            // objects are recreated.
                            executeSql(dropSequence);
                        }
                        catch(Throwable _ex) { }
                        try
                        {
                            executeSql("drop procedure reset_seq");
                        }
                        catch(Throwable _ex) { }
                        // The sequence is created first because both the trigger and the reset
                        // procedure refer to it.
                        executeSql(createOracleSequence);
                        executeSql(createTrigger);
                        executeSql(createResetProcedure);
                        oracleObjectsCreated = true;
                        // MEASUREMENT_T is disabled only if it is enabled, and that fact is
                        // recorded for the finally block.
                        if(util.rowFound("select trigger_name from user_triggers where table_name = 'MEASUREMENT' and trigger_name = 'MEASUREMENT_T' and status = 'ENABLED'"))
                        {
                            executeSql("alter trigger MEASUREMENT_T disable");
                            triggerDisabled = true;
                        }
                    }
                    // Resets IV37355SEQ per group so that the first row updated moves by one
                    // second.
                    CallableStatement callablestatement = con.prepareCall("{call RESET_SEQ(?)}");
                    callablestatement.setString(1, "IV37355SEQ");
                    callablestatement.execute();
                    callablestatement.close();
                }
                // Date, location, meter, site and count, in the order of the group query.
                Timestamp timestamp = resultset1.getTimestamp(1);
                String location = resultset1.getString(2);
                String metername = resultset1.getString(3);
                String siteid = resultset1.getString(4);
                int duplicateCount = resultset1.getInt(5);
                out.println(duplicateCount + " duplicate meausuredate -- location -- metername -- siteids found: " + timestamp + ":" + location + ":" + metername + ":" + siteid);
                if(preparedstatement != null)
                    preparedstatement.close();
                // Prepared for each group with its four key values bound.
                preparedstatement = con.prepareStatement(maxIdSql);
                preparedstatement.setTimestamp(1, timestamp);
                preparedstatement.setString(2, location);
                preparedstatement.setString(3, metername);
                preparedstatement.setString(4, siteid);
                resultset = preparedstatement.executeQuery();
                // The max() query gives one row, so this body runs once per group.
                while(resultset.next()) 
                {
                    // The id is fixed before the shift and still identifies the same row
                    // afterwards.
                    Long maxId = Long.valueOf(resultset.getLong(1));
                    if(dbIn == 1)
                    {
                        preparedstatement3.setString(1, location);
                        preparedstatement3.setString(2, metername);
                        preparedstatement3.setString(3, siteid);
                        out.println(maxIdSql + "MAXMEASUREID=" + maxId + ": MAXMEASUREDATE=" + timestamp + ": LOCATION=" + location + ": METERNAME=" + metername + ": SITEID=" + siteid);
                        // Moves the dates of every measurement for this location meter through the
                        // trigger.
                        preparedstatement3.executeUpdate();
                    } else
                    if(dbIn == 2 || dbIn == 3)
                    {
                        if(dbIn == 3)
                        {
                            try
                            {
                                // Drop errors are ignored so that the first group can create the
                                // sequence from nothing.
                                executeSql(dropSequence);
                            }
                            catch(Throwable _ex) { }
                            // The sequence is recreated for each group so NEXTVAL starts at 1.
                            executeSql(createDb2Sequence);
                            db2SequenceCreated = true;
                        }
                        if(preparedstatement5 != null)
                            preparedstatement5.close();
                        // Closing the earlier statement first also closes its result set.
                        preparedstatement5 = con.prepareStatement(groupIdsSql);
                        preparedstatement5.setString(1, location);
                        preparedstatement5.setString(2, metername);
                        preparedstatement5.setString(3, siteid);
                        preparedstatement5.setTimestamp(4, timestamp);
                        resultset2 = preparedstatement5.executeQuery();
                        if(preparedstatement6 != null)
                            preparedstatement6.close();
                        if(dbIn == 3)
                            preparedstatement6 = con.prepareStatement(shiftDateSql);
                        // Example: a group with ids 40, 41 and 52, all dated 08:00:00, becomes
                        // 08:00:01, 08:00:02 and 08:00:03, following id order.
                        for(; resultset2.next(); j++)
                        {
                            if(dbIn == 2)
                            {
                                // The seconds come from j, so each row needs freshly prepared
                                // text.
                                shiftDateSql = "update measurement set measuredate = DATEADD(ss, " + j + " , measuredate) where measurementid=?";
                                if(preparedstatement6 != null)
                                    preparedstatement6.close();
                                preparedstatement6 = con.prepareStatement(shiftDateSql);
                            }
                            // Binds the current group row's measurementid.
                            preparedstatement6.setLong(1, resultset2.getLong(1));
                            if(dbIn == 3)
                                preparedstatement6.addBatch();
                            else
                                preparedstatement6.execute();
                            datesShifted = true;
                        }

                        // When dbIn is 3, the batched shifts run once the whole group is queued,
                        // and the sequence is then restarted.
                        if(datesShifted)
                            if(datesShifted && dbIn == 3)
                            {
                                preparedstatement6.executeBatch();
                                preparedstatement6.clearBatch();
                                executeSql(restartSequence);
                            }
                    }
                    if(preparedstatement2 != null)
                        preparedstatement2.close();
                    // Reads the highest-id row after its date has moved.
                    preparedstatement2 = con.prepareStatement(valueAndDateSql);
                    preparedstatement2.setLong(1, maxId.longValue());
                    resultset3 = preparedstatement2.executeQuery();
                    // If the row is not found, the meter is given an empty reading and a null
                    // date.
                    String lastReading = "";
                    Timestamp lastReadingDate = null;
                    while(resultset3.next())
                    {
                        lastReading = resultset3.getString(1);
                        lastReadingDate = resultset3.getTimestamp(2);
                    }

                    out.println("MAXMEASUREID=" + maxId + ": MAXMEASUREDATE=" + timestamp + ": LOCATION=" + location + ": METERNAME=" + metername + ": SITEID=" + siteid);
                    preparedstatement1.setString(1, lastReading);
                    preparedstatement1.setTimestamp(2, lastReadingDate);
                    preparedstatement1.setString(3, location);
                    preparedstatement1.setString(4, metername);
                    preparedstatement1.setString(5, siteid);
                    // Queued, and sent to locationmeter only in finally.
                    preparedstatement1.addBatch();
                    meterUpdatesQueued = true;
                }
            } while(true);
        }
        catch(Throwable throwable)
        {
            // Errors are printed and passed on; the cleanup below still runs.
            throwable.printStackTrace();
            System.out.println(throwable.getMessage());
            throw throwable;
        }
        finally
        {
            if(dbIn == 1)
            {
                if(oracleObjectsCreated)
                {
                    // Dropping the trigger stops it from shifting dates on any later MEASUREMENT
                    // update.
                    executeSql(dropSequence);
                    executeSql("drop trigger IV37355_T");
                    executeSql("drop procedure reset_seq");
                    oracleObjectsCreated = false;
                }
                if(triggerDisabled)
                {
                    // The trigger is re-enabled only when this call disabled it.
                    executeSql("alter trigger MEASUREMENT_T enable");
                    triggerDisabled = false;
                }
            }
            // The sequence is dropped only if this call created it.
            if((dbIn == 3) & db2SequenceCreated)
            {
                executeSql(dropSequence);
                db2SequenceCreated = false;
            }
            // Unlike the asset pass, the batch counts are not logged here.
            if(meterUpdatesQueued && preparedstatement1 != null)
            {
                preparedstatement1.executeBatch();
                meterUpdatesQueued = false;
                preparedstatement1.clearBatch();
            }
            // Commits the shifted dates and the locationmeter updates, even on the error path.
            executeSql("commit");
            if(resultset1 != null)
                resultset1.close();
            if(resultset != null)
                resultset.close();
            if(resultset3 != null)
                resultset3.close();
            if(resultset2 != null)
                resultset2.close();
            if(statement != null)
                statement.close();
            if(preparedstatement != null)
                preparedstatement.close();
            if(preparedstatement1 != null)
                preparedstatement1.close();
            if(preparedstatement2 != null)
                preparedstatement2.close();
            if(preparedstatement3 != null)
                preparedstatement3.close();
            if(preparedstatement5 != null)
                preparedstatement5.close();
            if(preparedstatement6 != null)
                preparedstatement6.close();
        }
        // Location reading duplicates are repaired after the measurement ones, so their
        // locationmeter updates run last for meters that have duplicates in both tables.
        fixLocMeterReading();
        String readingUpdateSql = "";
        String measurementUpdateSql = "";
        int rangeStart = 0;
        int rangeEnd = 5000;
        // Plus one, so the highest locationmeterid falls inside the last range. An empty table or
        // a failed query gives an idLimit of 1.
        int idLimit = maxMeterID("locationmeter") + 1;
        boolean clampPending = true;
        // Every id lies below 5000, so one statement pair covers the whole table.
        if(rangeEnd > idLimit)
        {
            if(dbIn == 3)
            {
                // When dbIn is 3 the locmeterreading value is read as text with leading zeros
                // stripped.
                readingUpdateSql =
                    "update locationmeter set lastreading=(select strip(char(reading),L,'0') from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) where exists (select strip(char(reading),L,'0') from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) ";
                measurementUpdateSql =
                    "update locationmeter set lastreading=(select strip(char(measurementvalue),L,'0') from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and measurement.measuredate=locationmeter.lastreadingdate) where exists (select strip(char(measurementvalue),L,'0') from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and\tmeasurement.measuredate=locationmeter.lastreadingdate)";
            } else
            {
                // Copies the locmeterreading value dated at the meter's lastreadingdate. where
                // exists leaves meters without such a row unchanged instead of nulling them.
                readingUpdateSql =
                    "update locationmeter set lastreading=(select reading from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) where exists (select reading from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) ";
                // Runs second, so a measurement at the same date overrides the locmeterreading
                // value.
                measurementUpdateSql =
                    "update locationmeter set lastreading=(select measurementvalue from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and measurement.measuredate=locationmeter.lastreadingdate) where exists (select measurementvalue from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and\tmeasurement.measuredate=locationmeter.lastreadingdate)";
            }
            // The filter on locationmeterid is appended after the exists clause and bounds the
            // outer update.
            readingUpdateSql = readingUpdateSql + " and locationmeterid  between " + rangeStart + " and " + idLimit + "";
            measurementUpdateSql = measurementUpdateSql + " and locationmeterid  between " + rangeStart + " and " + idLimit + "";
            executeSql(readingUpdateSql);
            executeSql(measurementUpdateSql);
            // Returns without entering the ranged loop.
            return;
        }
        // Update in id ranges of 5000, with a final range ending at the max id
        while(rangeEnd <= idLimit)
        {
            // Same statement choice as above, rebuilt on each pass.
            if(dbIn == 3)
            {
                readingUpdateSql =
                    "update locationmeter set lastreading=(select strip(char(reading),L,'0') from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) where exists (select strip(char(reading),L,'0') from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) ";
                measurementUpdateSql =
                    "update locationmeter set lastreading=(select strip(char(measurementvalue),L,'0') from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and measurement.measuredate=locationmeter.lastreadingdate) where exists (select strip(char(measurementvalue),L,'0') from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and\tmeasurement.measuredate=locationmeter.lastreadingdate)";
            } else
            {
                readingUpdateSql =
                    "update locationmeter set lastreading=(select reading from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) where exists (select reading from locmeterreading where locmeterreading.location=locationmeter.location and locmeterreading.siteid=locationmeter.siteid and locmeterreading.metername=locationmeter.metername and locmeterreading.readingdate = locationmeter.lastreadingdate) ";
                measurementUpdateSql =
                    "update locationmeter set lastreading=(select measurementvalue from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and measurement.measuredate=locationmeter.lastreadingdate) where exists (select measurementvalue from measurement where measurement.location=locationmeter.location and measurement.siteid=locationmeter.siteid and measurement.metername=locationmeter.metername and\tmeasurement.measuredate=locationmeter.lastreadingdate)";
            }
            // The bounds change on each pass; between includes both ends.
            readingUpdateSql = readingUpdateSql + " and locationmeterid  between " + rangeStart + " and " + rangeEnd + "";
            measurementUpdateSql = measurementUpdateSql + " and locationmeterid  between " + rangeStart + " and " + rangeEnd + "";
            executeSql(readingUpdateSql);
            executeSql(measurementUpdateSql);
            // Consecutive ranges share two ids; updating those meters twice gives the same result.
            rangeStart = rangeEnd - 1;
            rangeEnd += 5000;
            // Same single clamp as the asset loop. For a max id of 7000, idLimit is 7001, which
            // gives the ranges 0-5000 and 4999-7001 and then ends the loop.
            if(rangeEnd > idLimit && clampPending)
            {
                clampPending = false;
                rangeEnd = idLimit;
            }
        }

    }

    // True only when at least two languages are enabled
    private boolean multiLangEnabled()
        throws Exception
    {
        // Counts enabled language rows and stops as soon as it has two, so further rows are never
        // read. A query error is printed to out and the method returns false.
        ResultSet resultset = null;
        Statement statement = null;
        try
        {
            int i = 0;
            statement = con.createStatement();
            resultset = statement.executeQuery("select maxlangcode,enabled,languagename from language where enabled=1");
            // Example: with one enabled row, i becomes 1 and the loop repeats; next() then fails
            // and false is returned. A second row makes i 2 and ends the loop with true.
            do
            {
                if(resultset.next())
                    i++;
                else
                    return false;
            } while(i <= 1);
            return true;
        }
        catch(Exception exception)
        {
            out.println(exception);
            return false;
        }
        finally
        {
            if(resultset != null)
                resultset.close();
            if(statement != null)
                statement.close();
        }
    }

    /**
     * Returns null when an index on these columns already exists, so the result can be passed
     * straight to dropTemporaryIndex. The method always asks for a non-unique index, and
     * createTemporaryIndex repeats the existence check.
     */
    private String createTempIndex(String tableName, String columns[])
        throws Exception
    {
        if(util.nativeIndexExistsForColumns(tableName, columns) == null)
            return createTemporaryIndex(tableName, columns, false);
        else
            return null;
    }

    /**
     * Creates an index on the given columns under the first free mxesupgradeindex name and returns
     * that name. If an index on those columns already exists, it creates nothing and returns null.
     */
    protected String createTemporaryIndex(String tableName, String columns[], boolean unique)
        throws Exception
    {
        String indexName = null;
        if(util.nativeIndexExistsForColumns(tableName, columns) == null)
        {
            // Starts as true so that the name search below runs at least once.
            boolean nameTaken = true;
            // Tries mxesupgradeindex0, 1, 2... until it finds a name not in use. indexName keeps the
            // first free name.
            for(int i = 0; nameTaken; i++)
            {
                indexName = "mxesupgradeindex" + i;
                // The loop stops on the first name that nativeIndexExists reports as unused.
                nameTaken = util.nativeIndexExists(indexName, null);
            }

            // Column names are lowercased and joined with ", ", in the order given, which is also
            // their order in the index.
            String columnList = "";
            for(int j = 0; j < columns.length; j++)
            {
                if(columnList.length() > 0)
                    columnList = columnList + ", ";
                columnList = columnList + columns[j].toLowerCase();
            }

            // Example: "create index mxesupgradeindex0 on meterreading(assetnum, siteid,
            // metername, readingdate)". When unique is true, UNIQUE is added.
            executeSql("create" + (unique ? " Unique " : " ") + "index " + indexName + " on " + tableName.toLowerCase() + "(" + columnList + ")");
        }
        // Null when no index was created.
        return indexName;
    }

    /**
     * Drops an index made by createTemporaryIndex. It does nothing for null or for a name that no
     * longer exists on the table, so calling it twice is harmless.
     */
    protected void dropTemporaryIndex(String indexName, String tableName)
        throws Exception
    {
        if(indexName == null)
            return;
        if(!util.nativeIndexExists(indexName, tableName))
            return;
        // When dbIn is 2, the drop statement needs the table-qualified form table.index; otherwise
        // the bare index name is used.
        if(dbIn == 2)
            executeSql("drop index " + tableName.toLowerCase() + "." + indexName);
        else
            executeSql("drop index " + indexName);
    }

    /**
     * Applies the duplicate-date repair of updateAssetMeters' first phase to meterreading, keyed
     * by readingdate. It uses its own objects, IV47724MR_SEQ and IV47724_MR_T, and sets aside
     * METERREADING_T. assetmeter is updated from the highest meterreadingid of each group, and the
     * method ends with its own commit.
     */
    private void fixMeterReading()
        throws Exception
    {
        String createDb2Sequence = "create sequence IV47724MR_SEQ no cycle no maxvalue order start with 1";
        String restartSequence = "ALTER SEQUENCE IV47724MR_SEQ RESTART WITH 1";
        String createOracleSequence = "create sequence IV47724MR_SEQ nocycle nomaxvalue start with 1";
        // Shifts READINGDATE by NEXTVAL seconds on every updated METERREADING row while the
        // trigger exists.
        String createTrigger = "CREATE OR REPLACE TRIGGER IV47724_MR_T BEFORE INSERT OR UPDATE ON METERREADING  FOR EACH ROW  DECLARE  NEXTVAL INTEGER;  BEGIN  SELECT IV47724MR_SEQ.NEXTVAL INTO NEXTVAL FROM DUAL;  :NEW.READINGDATE := :OLD.READINGDATE + NEXTVAL/86400;  END; ";
        String dropSequence = "drop sequence IV47724MR_SEQ";
        // Defines reset_seq exactly as the measurement methods do. Those methods drop it in
        // finally, and it is dropped again below before being created.
        String createResetProcedure = "create procedure reset_seq( p_seq_name in varchar2 ) is l_val number; begin execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by -' || l_val || ' minvalue 0'; execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by 1 minvalue 0'; end; ";
        boolean db2SequenceCreated = false;
        boolean oracleObjectsCreated = false;
        boolean meterUpdatesQueued = false;
        Statement statement = null;
        PreparedStatement preparedstatement = null;
        PreparedStatement preparedstatement1 = null;
        PreparedStatement preparedstatement2 = null;
        PreparedStatement preparedstatement3 = null;
        ResultSet resultset = null;
        ResultSet resultset1 = null;
        ResultSet resultset2 = null;
        PreparedStatement preparedstatement5 = null;
        ResultSet resultset3 = null;
        PreparedStatement preparedstatement6 = null;
        boolean triggerDisabled = false;
        boolean datesShifted = false;
        try
        {
            // count(assetnum) skips nulls, so readings without an asset never form a group.
            String duplicateGroupsSql = "select readingdate,assetnum,metername,siteid,count(assetnum) from meterreading group by readingdate,assetnum,metername,siteid having count(assetnum)>1";
            // The highest meterreadingid of a group supplies the meter's last reading.
            String maxIdSql = "select max(meterreadingid) from meterreading where readingdate = ? and assetnum = ? and metername = ? and siteid = ?";
            String updateMeterSql =
                "update assetmeter set lastreading = ?, lastreadingdate = ? where assetnum = ? and metername = ? and siteid = ?";
            String valueAndDateSql = "select reading,readingdate from meterreading where meterreadingid = ?";
            // When dbIn is 1, a same-value update over all readings of one asset meter fires
            // IV47724_MR_T once per row, in id order.
            String fireTriggerSql =
                "update( select * from meterreading where assetnum=? and metername=? and siteid=? order by meterreadingid ) set meterreadingid=meterreadingid";
            String groupIdsSql =
                "select meterreadingid from meterreading where assetnum=? and metername=? and siteid=? and readingdate=? order by meterreadingid";
            // When dbIn is 3, each group row adds the sequence's next value, in seconds, to
            // readingdate.
            String shiftDateSql =
                "update meterreading set readingdate = readingdate + NEXTVAL FOR IV47724MR_SEQ SECONDS where meterreadingid=?";
            if(dbIn == 3)
            {
                updateMeterSql =
                    "update assetmeter set lastreading = ?, lastreadingdate = ? where assetnum = ? and metername = ? and siteid = ?";
                // When dbIn is 3 the reading is read as text with leading zeros stripped.
                valueAndDateSql = "select strip(char(reading),L,'0'),readingdate from meterreading where meterreadingid = ?";
            }
            statement = con.createStatement();
            resultset1 = statement.executeQuery(duplicateGroupsSql);
            preparedstatement1 = con.prepareStatement(updateMeterSql);
            if(dbIn == 1)
                preparedstatement3 = con.prepareStatement(fireTriggerSql);
            // Walks the duplicate reading groups until next() fails.
            do
            {
                if(!resultset1.next())
                    break;
                int j = 1;
                if(dbIn == 1)
                {
                    if(!oracleObjectsCreated)
                    {
                        try
                        {
                            // Drop errors are ignored so that a clean database can still create
                            // the objects.
                            executeSql(dropSequence);
                        }
                        catch(Throwable _ex) { }
                        try
                        {
                            executeSql("drop procedure reset_seq");
                        }
                        catch(Throwable _ex) { }
                        executeSql(createOracleSequence);
                        executeSql(createTrigger);
                        executeSql(createResetProcedure);
                        oracleObjectsCreated = true;
                        // Checks METERREADING's own trigger, METERREADING_T; MEASUREMENT_T is left
                        // untouched here.
                        if(util.rowFound("select trigger_name from user_triggers where table_name = 'METERREADING' and trigger_name = 'METERREADING_T' and status = 'ENABLED'"))
                        {
                            executeSql("alter trigger METERREADING_T disable");
                            triggerDisabled = true;
                        }
                    }
                    // Resets IV47724MR_SEQ per group so that shifts start again at one second.
                    CallableStatement callablestatement = con.prepareCall("{call RESET_SEQ(?)}");
                    callablestatement.setString(1, "IV47724MR_SEQ");
                    callablestatement.execute();
                    callablestatement.close();
                }
                Timestamp timestamp = resultset1.getTimestamp(1);
                String assetnum = resultset1.getString(2);
                String metername = resultset1.getString(3);
                String siteid = resultset1.getString(4);
                int duplicateCount = resultset1.getInt(5);
                // Logs the group before it is changed.
                out.println(duplicateCount + " duplicate readingdate -- assetnum -- metername -- siteids found: " + timestamp + ":" + assetnum + ":" + metername + ":" + siteid);
                if(preparedstatement != null)
                    preparedstatement.close();
                preparedstatement = con.prepareStatement(maxIdSql);
                preparedstatement.setTimestamp(1, timestamp);
                preparedstatement.setString(2, assetnum);
                preparedstatement.setString(3, metername);
                preparedstatement.setString(4, siteid);
                resultset = preparedstatement.executeQuery();
                // One row per group from the max() query.
                while(resultset.next()) 
                {
                    Long maxId = Long.valueOf(resultset.getLong(1));
                    if(dbIn == 1)
                    {
                        preparedstatement3.setString(1, assetnum);
                        preparedstatement3.setString(2, metername);
                        preparedstatement3.setString(3, siteid);
                        out.println(maxIdSql + "MAXMETERREADINGID=" + maxId + ": MAXREADINGDATE=" + timestamp + ": ASSETNUM=" + assetnum + ": METERNAME=" + metername + ": SITEID=" + siteid);
                        // Moves the dates of all readings for this asset meter through the
                        // trigger.
                        preparedstatement3.executeUpdate();
                    } else
                    if(dbIn == 2 || dbIn == 3)
                    {
                        if(dbIn == 3)
                        {
                            try
                            {
                                executeSql(dropSequence);
                            }
                            catch(Throwable _ex) { }
                            // A new sequence for each group, so NEXTVAL starts at 1.
                            executeSql(createDb2Sequence);
                            db2SequenceCreated = true;
                        }
                        if(preparedstatement5 != null)
                            preparedstatement5.close();
                        preparedstatement5 = con.prepareStatement(groupIdsSql);
                        preparedstatement5.setString(1, assetnum);
                        preparedstatement5.setString(2, metername);
                        preparedstatement5.setString(3, siteid);
                        preparedstatement5.setTimestamp(4, timestamp);
                        resultset2 = preparedstatement5.executeQuery();
                        if(preparedstatement6 != null)
                            preparedstatement6.close();
                        if(dbIn == 3)
                            preparedstatement6 = con.prepareStatement(shiftDateSql);
                        // Example: the three readings of one group, in id order, gain 1, 2 and 3
                        // seconds.
                        for(; resultset2.next(); j++)
                        {
                            if(dbIn == 2)
                            {
                                // The DATEADD text carries j directly, so the statement is
                                // prepared again for each row.
                                shiftDateSql = "update meterreading set readingdate = DATEADD(ss, " + j + " , readingdate) where meterreadingid=?";
                                if(preparedstatement6 != null)
                                    preparedstatement6.close();
                                preparedstatement6 = con.prepareStatement(shiftDateSql);
                            }
                            preparedstatement6.setLong(1, resultset2.getLong(1));
                            if(dbIn == 3)
                                preparedstatement6.addBatch();
                            else
                                preparedstatement6.execute();
                            datesShifted = true;
                        }

                        // When dbIn is 3 the group's batch runs, then the sequence is restarted at
                        // 1.
                        if(datesShifted)
                            if(datesShifted && dbIn == 3)
                            {
                                preparedstatement6.executeBatch();
                                preparedstatement6.clearBatch();
                                executeSql(restartSequence);
                            }
                    }
                    if(preparedstatement2 != null)
                        preparedstatement2.close();
                    preparedstatement2 = con.prepareStatement(valueAndDateSql);
                    preparedstatement2.setLong(1, maxId.longValue());
                    // Reads the value and the shifted date of the highest-id reading.
                    resultset3 = preparedstatement2.executeQuery();
                    // If the row is not found, the meter is given an empty reading and a null
                    // date.
                    String lastReading = "";
                    Timestamp lastReadingDate = null;
                    while(resultset3.next())
                    {
                        lastReading = resultset3.getString(1);
                        lastReadingDate = resultset3.getTimestamp(2);
                    }

                    out.println("MAXMETERREADINGID=" + maxId + ": MAXREADINGDATE=" + timestamp + ": ASSETNUM=" + assetnum + ": METERNAME=" + metername + ": SITEID=" + siteid);
                    preparedstatement1.setString(1, lastReading);
                    preparedstatement1.setTimestamp(2, lastReadingDate);
                    preparedstatement1.setString(3, assetnum);
                    preparedstatement1.setString(4, metername);
                    preparedstatement1.setString(5, siteid);
                    // Queued for the batch in finally, behind any measurement-based updates that
                    // have already run.
                    preparedstatement1.addBatch();
                    meterUpdatesQueued = true;
                }
            } while(true);
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            System.out.println(throwable.getMessage());
            throw throwable;
        }
        finally
        {
            if(dbIn == 1)
            {
                if(oracleObjectsCreated)
                {
                    // Drops the temporary sequence, trigger and procedure so later METERREADING
                    // updates are no longer shifted.
                    executeSql(dropSequence);
                    executeSql("drop trigger IV47724_MR_T");
                    executeSql("drop procedure reset_seq");
                    oracleObjectsCreated = false;
                }
                if(triggerDisabled)
                {
                    // Re-enabled only when this call disabled it.
                    executeSql("alter trigger METERREADING_T enable");
                    triggerDisabled = false;
                }
            }
            if((dbIn == 3) & db2SequenceCreated)
            {
                executeSql(dropSequence);
                db2SequenceCreated = false;
            }
            if(meterUpdatesQueued && preparedstatement1 != null)
            {
                // The queued assetmeter updates run here even when an exception is leaving the
                // method.
                preparedstatement1.executeBatch();
                meterUpdatesQueued = false;
                preparedstatement1.clearBatch();
            }
            // Commits before the result sets and statements are closed.
            executeSql("commit");
            if(resultset1 != null)
                resultset1.close();
            if(resultset != null)
                resultset.close();
            if(resultset3 != null)
                resultset3.close();
            if(resultset2 != null)
                resultset2.close();
            if(statement != null)
                statement.close();
            if(preparedstatement != null)
                preparedstatement.close();
            if(preparedstatement1 != null)
                preparedstatement1.close();
            if(preparedstatement2 != null)
                preparedstatement2.close();
            if(preparedstatement3 != null)
                preparedstatement3.close();
            if(preparedstatement5 != null)
                preparedstatement5.close();
            if(preparedstatement6 != null)
                preparedstatement6.close();
        }
        return;
    }

    private void fixLocMeterReading()
        throws Exception
    {
        String createDb2Sequence = "create sequence IV47724LMR_SEQ no cycle no maxvalue order start with 1";
        String restartSequence = "ALTER SEQUENCE IV47724LMR_SEQ RESTART WITH 1";
        String createOracleSequence = "create sequence IV47724LMR_SEQ nocycle nomaxvalue start with 1";
        // Adds NEXTVAL seconds to READINGDATE on each updated LOCMETERREADING row.
        String createTrigger = "CREATE OR REPLACE TRIGGER IV47724_LMR_T BEFORE INSERT OR UPDATE ON LOCMETERREADING  FOR EACH ROW  DECLARE  NEXTVAL INTEGER;  BEGIN  SELECT IV47724LMR_SEQ.NEXTVAL INTO NEXTVAL FROM DUAL;  :NEW.READINGDATE := :OLD.READINGDATE + NEXTVAL/86400;  END; ";
        String dropSequence = "drop sequence IV47724LMR_SEQ";
        String createResetProcedure = "create procedure reset_seq( p_seq_name in varchar2 ) is l_val number; begin execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by -' || l_val || ' minvalue 0'; execute immediate 'select ' || p_seq_name || '.nextval from dual' INTO l_val; execute immediate 'alter sequence ' || p_seq_name || ' increment by 1 minvalue 0'; end; ";
        boolean db2SequenceCreated = false;
        boolean oracleObjectsCreated = false;
        boolean meterUpdatesQueued = false;
        Statement statement = null;
        PreparedStatement preparedstatement = null;
        PreparedStatement preparedstatement1 = null;
        PreparedStatement preparedstatement2 = null;
        PreparedStatement preparedstatement3 = null;
        ResultSet resultset = null;
        ResultSet resultset1 = null;
        ResultSet resultset2 = null;
        PreparedStatement preparedstatement5 = null;
        ResultSet resultset3 = null;
        PreparedStatement preparedstatement6 = null;
        boolean triggerDisabled = false;
        boolean datesShifted = false;
        try
        {
            // count(location) skips nulls, so readings without a location never form a group.
            String duplicateGroupsSql = "select readingdate,location,metername,siteid,count(location) from locmeterreading group by readingdate,location,metername,siteid having count(location)>1";
            // The key column of locmeterreading is meterreadingid, the same name as in
            // meterreading.
            String maxIdSql = "select max(meterreadingid) from locmeterreading where readingdate = ? and location = ? and metername = ? and siteid = ?";
            String updateMeterSql =
                "update locationmeter set lastreading = ?, lastreadingdate = ? where location = ? and metername = ? and siteid = ?";
            String valueAndDateSql = "select reading,readingdate from locmeterreading where meterreadingid = ?";
            // When dbIn is 1, this update leaves the values unchanged but fires IV47724_LMR_T on
            // every reading of the location meter.
            String fireTriggerSql =
                "update( select * from locmeterreading where location=? and metername=? and siteid=? order by meterreadingid ) set meterreadingid=meterreadingid";
            String groupIdsSql =
                "select meterreadingid from locmeterreading where location=? and metername=? and siteid=? and readingdate=? order by meterreadingid";
            String shiftDateSql =
                "update locmeterreading set readingdate = readingdate + NEXTVAL FOR IV47724LMR_SEQ SECONDS where meterreadingid=?";
            if(dbIn == 3)
            {
                updateMeterSql =
                    "update locationmeter set lastreading = ?, lastreadingdate = ? where location = ? and metername = ? and siteid = ?";
                // When dbIn is 3 the reading is read as text with leading zeros stripped.
                valueAndDateSql = "select strip(char(reading),L,'0'),readingdate from locmeterreading where meterreadingid = ?";
            }
            statement = con.createStatement();
            resultset1 = statement.executeQuery(duplicateGroupsSql);
            preparedstatement1 = con.prepareStatement(updateMeterSql);
            if(dbIn == 1)
                preparedstatement3 = con.prepareStatement(fireTriggerSql);
            do
            {
                // The loop ends when the group cursor runs out.
                if(!resultset1.next())
                    break;
                int j = 1;
                if(dbIn == 1)
                {
                    if(!oracleObjectsCreated)
                    {
                        try
                        {
                            // Drop errors are ignored before the objects are recreated.
                            executeSql(dropSequence);
                        }
                        catch(Throwable _ex) { }
                        try
                        {
                            executeSql("drop procedure reset_seq");
                        }
                        catch(Throwable _ex) { }
                        executeSql(createOracleSequence);
                        executeSql(createTrigger);
                        executeSql(createResetProcedure);
                        oracleObjectsCreated = true;
                        // Checks LOCMETERREADING's own trigger, LOCMETERREADING_T.
                        if(util.rowFound("select trigger_name from user_triggers where table_name = 'LOCMETERREADING' and trigger_name = 'LOCMETERREADING_T' and status = 'ENABLED'"))
                        {
                            executeSql("alter trigger LOCMETERREADING_T disable");
                            triggerDisabled = true;
                        }
                    }
                    // Resets IV47724LMR_SEQ for each group.
                    CallableStatement callablestatement = con.prepareCall("{call RESET_SEQ(?)}");
                    callablestatement.setString(1, "IV47724LMR_SEQ");
                    callablestatement.execute();
                    callablestatement.close();
                }
                Timestamp timestamp = resultset1.getTimestamp(1);
                String location = resultset1.getString(2);
                String metername = resultset1.getString(3);
                String siteid = resultset1.getString(4);
                int duplicateCount = resultset1.getInt(5);
                // Logs the group before it is changed.
                out.println(duplicateCount + " duplicate readingdate -- location -- metername -- siteids found: " + timestamp + ":" + location + ":" + metername + ":" + siteid);
                if(preparedstatement != null)
                    preparedstatement.close();
                preparedstatement = con.prepareStatement(maxIdSql);
                preparedstatement.setTimestamp(1, timestamp);
                preparedstatement.setString(2, location);
                preparedstatement.setString(3, metername);
                preparedstatement.setString(4, siteid);
                resultset = preparedstatement.executeQuery();
                while(resultset.next()) 
                {
                    // Fixed before the shift; it still names the same row afterwards.
                    Long maxId = Long.valueOf(resultset.getLong(1));
                    if(dbIn == 1)
                    {
                        preparedstatement3.setString(1, location);
                        preparedstatement3.setString(2, metername);
                        preparedstatement3.setString(3, siteid);
                        out.println(maxIdSql + "MAXLOCMETERREADINGID=" + maxId + ": MAXREADINGDATE=" + timestamp + ": LOCATION=" + location + ": METERNAME=" + metername + ": SITEID=" + siteid);
                        preparedstatement3.executeUpdate();
                    } else
                    if(dbIn == 2 || dbIn == 3)
                    {
                        if(dbIn == 3)
                        {
                            try
                            {
                                executeSql(dropSequence);
                            }
                            catch(Throwable _ex) { }
                            // Recreated per group so the shifts start at one second.
                            executeSql(createDb2Sequence);
                            db2SequenceCreated = true;
                        }
                        if(preparedstatement5 != null)
                            preparedstatement5.close();
                        preparedstatement5 = con.prepareStatement(groupIdsSql);
                        preparedstatement5.setString(1, location);
                        preparedstatement5.setString(2, metername);
                        preparedstatement5.setString(3, siteid);
                        preparedstatement5.setTimestamp(4, timestamp);
                        resultset2 = preparedstatement5.executeQuery();
                        if(preparedstatement6 != null)
                            preparedstatement6.close();
                        if(dbIn == 3)
                            preparedstatement6 = con.prepareStatement(shiftDateSql);
                        // Example: readings with ids 7 and 9 sharing 12:00:00 become 12:00:01 and
                        // 12:00:02.
                        for(; resultset2.next(); j++)
                        {
                            if(dbIn == 2)
                            {
                                // The seconds from j are written into the text, so the statement
                                // is prepared again for each row.
                                shiftDateSql = "update locmeterreading set readingdate = DATEADD(ss, " + j + " , readingdate) where meterreadingid=?";
                                if(preparedstatement6 != null)
                                    preparedstatement6.close();
                                preparedstatement6 = con.prepareStatement(shiftDateSql);
                            }
                            preparedstatement6.setLong(1, resultset2.getLong(1));
                            if(dbIn == 3)
                                preparedstatement6.addBatch();
                            else
                                preparedstatement6.execute();
                            datesShifted = true;
                        }

                        // When dbIn is 3 the batch runs per group and the sequence then restarts
                        // at 1.
                        if(datesShifted)
                            if(datesShifted && dbIn == 3)
                            {
                                preparedstatement6.executeBatch();
                                preparedstatement6.clearBatch();
                                executeSql(restartSequence);
                            }
                    }
                    if(preparedstatement2 != null)
                        preparedstatement2.close();
                    preparedstatement2 = con.prepareStatement(valueAndDateSql);
                    preparedstatement2.setLong(1, maxId.longValue());
                    // Reads the value and the shifted date of the highest-id reading.
                    resultset3 = preparedstatement2.executeQuery();
                    // If the row is not found, the meter is given an empty reading and a null
                    // date.
                    String lastReading = "";
                    Timestamp lastReadingDate = null;
                    while(resultset3.next())
                    {
                        lastReading = resultset3.getString(1);
                        lastReadingDate = resultset3.getTimestamp(2);
                    }

                    out.println("MAXLOCMETERREADINGID=" + maxId + ": MAXREADINGDATE=" + timestamp + ": LOCATION=" + location + ": METERNAME=" + metername + ": SITEID=" + siteid);
                    preparedstatement1.setString(1, lastReading);
                    preparedstatement1.setTimestamp(2, lastReadingDate);
                    preparedstatement1.setString(3, location);
                    preparedstatement1.setString(4, metername);
                    preparedstatement1.setString(5, siteid);
                    // Queued for the batch that runs in finally.
                    preparedstatement1.addBatch();
                    meterUpdatesQueued = true;
                }
            } while(true);
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            System.out.println(throwable.getMessage());
            throw throwable;
        }
        finally
        {
            if(dbIn == 1)
            {
                if(oracleObjectsCreated)
                {
                    // Removes the temporary objects so later LOCMETERREADING updates keep their
                    // dates.
                    executeSql(dropSequence);
                    executeSql("drop trigger IV47724_LMR_T");
                    executeSql("drop procedure reset_seq");
                    oracleObjectsCreated = false;
                }
                if(triggerDisabled)
                {
                    // Re-enabled only when this call disabled it.
                    executeSql("alter trigger LOCMETERREADING_T enable");
                    triggerDisabled = false;
                }
            }
            if((dbIn == 3) & db2SequenceCreated)
            {
                executeSql(dropSequence);
                db2SequenceCreated = false;
            }
            if(meterUpdatesQueued && preparedstatement1 != null)
            {
                // Runs the queued locationmeter updates, even on the error path, before the
                // commit.
                preparedstatement1.executeBatch();
                meterUpdatesQueued = false;
                preparedstatement1.clearBatch();
            }
            // Commits before closing.
            executeSql("commit");
            if(resultset1 != null)
                resultset1.close();
            if(resultset != null)
                resultset.close();
            if(resultset3 != null)
                resultset3.close();
            if(resultset2 != null)
                resultset2.close();
            if(statement != null)
                statement.close();
            if(preparedstatement != null)
                preparedstatement.close();
            if(preparedstatement1 != null)
                preparedstatement1.close();
            if(preparedstatement2 != null)
                preparedstatement2.close();
            if(preparedstatement3 != null)
                preparedstatement3.close();
            if(preparedstatement5 != null)
                preparedstatement5.close();
            if(preparedstatement6 != null)
                preparedstatement6.close();
        }
        return;
    }

    /**
     * Command-line entry point. It reads database settings from a properties file, opens a
     * connection with auto-commit off and constructs the script with the parsed options. The
     * process exits with status 0 whether or not an error occurred.
     */
    public static void main(String args[])
    {
        String propertiesFile = null;
        HashMap hashmap = new HashMap();
        try
        {
            for(int i = 0; i < args.length; i++)
            {
                // Each argument is split after its second character: "-tabc" gives the key -t and
                // the value abc. An argument shorter than two characters throws, which the catch
                // below reports before the run ends.
                String key = args[i].substring(0, 2);
                String value = args[i].substring(2);
                // An argument of exactly two characters gives an empty value. A repeated key keeps
                // its last value.
                if(value == null || value.length() <= 0)
                    value = "";
                hashmap.put(key, value);
            }

            // The -t key is always present, with an empty value when it was not given.
            if(!hashmap.containsKey("-t"))
                hashmap.put("-t", "");
            // Builds the path with File.separator, starting two directory levels above the working
            // directory.
            propertiesFile = ".." + File.separator + ".." + File.separator + "applications" + File.separator + "maximo" + File.separator + "properties" + File.separator + "maximo.properties";
            Properties properties = MXProperties.loadProperties(new FileInputStream(propertiesFile), false);
            // Missing keys fall back to the defaults given here, including a built-in user and
            // password and the JDBC-ODBC bridge driver class.
            String url = properties.getProperty("mxe.db.url", "");
            String user = properties.getProperty("mxe.db.user", "maximo");
            String password = properties.getProperty("mxe.db.password", "maximo");
            String driver = properties.getProperty("mxe.db.driver", "sun.jdbc.odbc.JdbcOdbcDriver");
            // The driver class is loaded by name, instantiated and registered with DriverManager
            // before the connection is opened.
            DriverManager.registerDriver((Driver)Class.forName(driver).newInstance());
            Connection connection = DriverManager.getConnection(url, user, password);
            // With auto-commit off, changes become permanent only at the explicit commit
            // statements the script issues.
            connection.setAutoCommit(false);
            // Passes the parsed options and a null output stream; the new instance is not kept.
            new V7500_700(connection, hashmap, null);
        }
        catch(Exception exception)
        {
            // Failures appear only as a printed stack trace.
            exception.printStackTrace();
        }
        // The exit status is 0 after success and after failure alike.
        System.exit(0);
    }
}
