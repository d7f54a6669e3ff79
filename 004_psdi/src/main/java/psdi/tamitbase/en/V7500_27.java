/*
 * Upgrade script that appends extra columns to the stored select lists of two views,
 * COMPUTERSYSTEM and DPACCPU, writing the same new text to both maxview and maxviewcfg, then marks
 * each view's object in maxobjectcfg with changed='M'. process runs the two view edits, commits
 * them, and only then calls runConfigRestoreAndDrop.
 */
package psdi.tamitbase.en;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import psdi.configure.UpgConstants;
import psdi.script.AutoUpgradeTemplate;

public class V7500_27 extends AutoUpgradeTemplate implements UpgConstants {

    public V7500_27(Connection con) throws Exception {
        super(con);
    }

    public V7500_27(Connection con, PrintStream out) throws Exception {
        super(con, out);
    }

    public V7500_27(Connection con, HashMap params, PrintStream out) throws Exception {
        super(con, params, out);
    }

    @Override
    public void init() throws Exception {
        // Gives this script the same name string as the class.
        scriptFileName = "V7500_27";
    }

    @Override
    protected void process() throws Exception {

        updateViewSelect("COMPUTERSYSTEM");
        updateDPACCPUViewSelect();
        // The commit is sent as plain SQL after both view edits, so they are committed before
        // runConfigRestoreAndDrop runs.
        executeSql("commit");
        runConfigRestoreAndDrop();
    }// end process

    /**
     * 1. select viewselects <br>
     * 2. convert to double quote <br>
     * 3. add column 4. update maxview<br>
     *
     * @param viewname
     * @throws Exception
     */
    private void updateViewSelect(String viewname) throws Exception {
        StringBuffer selectBuffer = null;
        // The view name is placed directly inside a quoted literal, so it must not itself contain
        // a single quote.
        StringBuffer sql = new StringBuffer("select viewselect from maxview where viewname='").append(viewname)
                .append("'");
        ResultSet rs = null;
        Statement stmt = con.createStatement();
        try {
            rs = stmt.executeQuery(sql.toString());
            while (rs.next()) {
                String viewselect = rs.getString(1);
                // The stored text goes through util.singleToDoubleQuotes before it is placed
                // inside the single-quoted literals of the updates below.
                selectBuffer = new StringBuffer(util.singleToDoubleQuotes(viewselect));
                // Nothing checks whether the column is already present, so running the script a
                // second time appends it again; for example a select of a,b becomes
                // a,b,dpacomputer.numcoretotal.
                selectBuffer.append(",").append("dpacomputer.numcoretotal");
                String newViewSelect = selectBuffer.toString();
                // maxview and maxviewcfg get identical text, keeping the two copies in step.
                executeSql("update maxview set viewselect= '" + newViewSelect + "' where viewname = '" + viewname
                        + "' ");
                executeSql("update maxviewcfg set viewselect= '" + newViewSelect + "' where viewname = '" + viewname
                        + "' ");

            }
        }

        finally {
            // Closing the statement also closes the result set it produced.
            if (stmt != null) {
                stmt.close();
            }
        }

        // Runs after the loop even when no maxview row matched the view name.
        executeSql("update maxobjectcfg set changed='M' where objectname='" + viewname + "'");

    }

    /**
     * 1. select view select 2. add the new columns 3. update maxview
     *
     * @throws Exception
     */
    private void updateDPACCPUViewSelect() throws Exception {
        StringBuffer selectBuffer = null;
        StringBuffer sql = new StringBuffer("select viewselect from maxview where viewname=").append("'DPACCPU'");
        ResultSet rs = null;
        Statement stmt = con.createStatement();
        try {
            rs = stmt.executeQuery(sql.toString());
            while (rs.next()) {
                String viewselect = rs.getString(1);
                selectBuffer = new StringBuffer(util.singleToDoubleQuotes(viewselect));
                // Four columns are appended in one string, and its trailing space is stored as
                // part of the select text.
                selectBuffer.append(",").append("dpacpu.numcore, dpacpu.numactivecore,dpacpu.is64biten,dpacpu.cpunum ");
                String newViewSelect = selectBuffer.toString();
                executeSql("update maxview set viewselect= '" + newViewSelect + "' where viewname = 'DPACCPU' ");
                executeSql("update maxviewcfg set viewselect= '" + newViewSelect + "' where viewname = 'DPACCPU' ");

            }
        }

        finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        // As in updateViewSelect, the object is flagged whether or not a DPACCPU row was found.
        executeSql("update maxobjectcfg set changed='M' where objectname='DPACCPU'");

    }

}// end class
