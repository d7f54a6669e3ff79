package psdi.webclient.beans.report;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import psdi.app.report.ReportAdHocRemote;
import psdi.app.report.ReportUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetEnumeration;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PresentationLoader;
import psdi.webclient.system.controller.WebClientEvent;

@SuppressWarnings("serial")
public class CreateReportBean extends DataBean
{
    private static final String DIALOGID_PREFIX = "reportFiles";
    private static final String TABLEID_SUFFIX = "_table";

    private static final String ENCODING = "UTF-8";

    /**
     * False when the report app comes from a reportFiles dialog for another app. Saved queries are
     * then disabled, and row selections are not used in the where clause.
     */
    private boolean inReportApp = true;
    private boolean inEditMode = false;
    /**
     * Title at load or after the last save. A rename is detected against it with surrounding
     * whitespace ignored.
     */
    private String originalTitle = "";
    /**
     * Set when a renamed edit is saved as new, or after a save outside edit mode with the window
     * left open. It then makes the next save produce a copy.
     */
    private boolean spawnNewReport = false;

    private ReportAdHocRemote reportAdHoc = null;
    /**
     * Computed in the first pass of createuserreport and reused after the long operation
     * completes.
     */
    private String dynamicWhere = "";

    @Override
    public void initialize() throws MXException, RemoteException
    {
        String reportApp = clientSession.getCurrentAppId().toUpperCase();

        String dialogApp = getAppNameFromDialog();

        if (dialogApp != null)
        {
            // If non-null, this is an override based on your current location
            reportApp = dialogApp;
        }

        // A report app taken from a reportFiles dialog that differs from the current app is
        // refused whenever a preview limit is configured. Otherwise the dialog runs in
        // non-report-app mode, where row selections are not used.
        if (!reportApp.equalsIgnoreCase(clientSession.getCurrentAppId().toUpperCase()))
        {
            // Apply preview restriction if we're defaulting an invalid report app
            int previewLimit = getPreviewLimit();

            if (previewLimit > 0)
            {
                final String values[] = {clientSession.getAppDesc(reportApp)};
                throw new MXApplicationException("reports", "qbrCannotCreate", values);
            }

            inReportApp = false;
        }

        //Check if we're editing an existing Query-By-Results report
        String eventType = clientSession.getCurrentEvent().getType();

        // Order matters here. The QBEs are set before reset(), the record count is checked, and
        // validateEdit reads the record loaded by the reset. super.initialize() runs after the
        // QBEs, and the checkpoint is taken before any user edit so that rollbackToCheckpoint can
        // discard those edits.
        if (eventType.equalsIgnoreCase("editadhocreport"))
        {
            // We are showing an edit dialog for an existing report
            inEditMode = true;
            // Find the report list table for this application
            DataBean reportBean = app.getDataBean(DIALOGID_PREFIX + reportApp + TABLEID_SUFFIX);

            if (reportBean == null)
            {
                // We shouldn't get here if the button can only be enabled from the tree
                throw new MXApplicationException("reports", "cannotEditQbrNoReport");
            }

            MboRemote report = reportBean.getMbo();

            if (report == null)
            {
                // We shouldn't get here if the button can only be enabled from the tree
                throw new MXApplicationException("reports", "cannotEditQbrNoReport");
            }

            // Set QBEs for finding the report (includes checking the app)
            setQbeExactMatch(true);
            setQbe("reportname", report.getString("reportname"));
            setQbe("appname", reportApp);

            //Find the behind-the-scenes candidate for this report
            reset();

            if (this.count() == 0)
            {
                // Must have had a problem if not found
                final String values[] = {report.getString("reportname"), reportApp};
                throw new MXApplicationException("reports", "adHocReportNotFound", values);
            }

            // Validate the edit request
            validateEdit(report);

            // Call initialize after the qbes are set
            super.initialize();

            //Make the save query field read-only
            getMbo().setFieldFlag("savequery", Mbo.READONLY, true);

            //Set the main title for duplication checking
            originalTitle = getString("title");

            // Create a checkpoint so changes can be rolled back if finishing creating/editing
            getMbo().startCheckpoint();

            // Set "in edit" flag for QBR save process
            getMbo().setValue("ineditmode", true, Mbo.NOACCESSCHECK);

            // Returns early so an edit never adds a new record.
            return;
        }

        // Add a new MBO to this bean (ultimately saving it)
        MboRemote newAdHoc = getMboSet().add();

        // Initialize the transient property based on the task location
        if (!inReportApp)
        {
            newAdHoc.setValue("savequery", false);
            newAdHoc.setFieldFlag("savequery", Mbo.READONLY, true);
        }

        // Default the application field
        newAdHoc.setValue("appname", reportApp, Mbo.NOACCESSCHECK);

        //Call super class' initialize after the mbos are added on the master and detail datasources
        super.initialize();
    }

    // This is required because server-side checks won't happen until a save is issued
    @Override
    public void setValue(int nRow, String attribute, String value, long accessModifier) throws MXException
    {
        super.setValue(nRow, attribute, value, accessModifier);

        // Only the exact string "true" triggers the check. setWhereValues also writes whereclause
        // on the record as a side effect.
        if (attribute.equalsIgnoreCase("SAVEREPORT") && value.equals("true"))
        {
            try
            {
                // reportAdHoc is null until the first createuserreport pass, so the bean's current
                // record is used until then.
                MboRemote thisReport = (reportAdHoc == null ? getMbo() : reportAdHoc);

                String where = setWhereValues(thisReport);

                //Check preview limit at this time (if configured)
                if (exceedsPreviewLimit(thisReport, where))
                {
                    final String[] params = {String.valueOf(getPreviewLimit())};
                    clientSession.showMessageBox("reports", "qbrSaveWithoutPreview", params);
                }
            }
            catch (RemoteException e)
            {
                handleRemoteException(e);
            }
        }
    }

    /**
     * The local reportAdHoc hides the field of the same name, so this method and the others like
     * it never change the field.
     */
    public int addAll() throws MXException, RemoteException
    {
        // Get a reference to the mbo in this bean
        ReportAdHocRemote reportAdHoc = (ReportAdHocRemote)getMbo();

        // Move all available fields to the selected panel.
        reportAdHoc.addAllAttributes();

        // Refresh the table.
        app.getDataBean("selected_field_table").refreshTable();

        // Reset the qbe on the available table so that we reflect
        // field count of 0.
        app.getDataBean("available_field_table").resetQbe();

        // Refresh the available fields table.
        app.getDataBean("available_field_table").refreshTable();

        //Refresh itself to see the new count.
        refreshTable();

        return 1;
    }

    public int refresh() throws MXException, RemoteException
    {
        // Get a reference to the mbo in this bean
        ReportAdHocRemote reportAdHoc = (ReportAdHocRemote)getMbo();

        // Reorders columns
        reportAdHoc.reorderColumns();

        // Refresh the table.
        app.getDataBean("selected_field_table").refreshTable();

        return 1;
    }

    public int removeAll() throws MXException, RemoteException
    {
        // Get a reference to the mbo in this bean
        ReportAdHocRemote reportAdHoc = (ReportAdHocRemote)getMbo();

        // Remove all fields from the selected panel.
        reportAdHoc.removeAllAttributes();

        // Refresh the table.
        app.getDataBean("selected_field_table").refreshTable();

        // Reset the qbe on the available table so that we reflect
        // field count of 0.
        app.getDataBean("available_field_table").resetQbe();

        // Refresh the available fields table.
        app.getDataBean("available_field_table").refreshTable();

        // Refresh the params table.
        app.getDataBean("params_table").refreshTable();

        // Refresh the datasource.
        refreshTable();

        return 1;
    }

    public int removeGroupFields() throws MXException, RemoteException
    {
        // Get a reference to the mbo in this bean
        ReportAdHocRemote reportAdHoc = (ReportAdHocRemote)getMbo();

        // Clear out all group by fields
        reportAdHoc.clearFields("group");

        // Refresh the datasource.
        refreshTable();

        return 1;
    }

    public int removeSortFields() throws MXException, RemoteException
    {
        // Get a reference to the mbo in this bean
        ReportAdHocRemote reportAdHoc = (ReportAdHocRemote)getMbo();

        // Clear out all sort by fields
        reportAdHoc.clearFields("sort");

        // Refresh the datasource.
        refreshTable();

        return 1;
    }

    public int removeFilterFields() throws MXException, RemoteException
    {
        // Get a reference to the mbo in this bean
        ReportAdHocRemote reportAdHoc = (ReportAdHocRemote)getMbo();

        // Clear out all filter fields
        reportAdHoc.clearFields("filter");

        // Refresh the datasource.
        refreshTable();

        // Refresh the parameter datasource.
        app.getDataBean("params_table").refreshTable();

        return 1;
    }

    /**
     * Handles several calls for one user action. The first call validates, resolves title
     * conflicts and builds the where clause. runLongOp then re-enters this method by name to
     * create the report. The calls after completion either run the report without saving it, or
     * save it and reopen it for further edits.
     */
    public int createuserreport() throws MXException, RemoteException
    {
        // If the long op has already started, that means we're waiting for the
        // report to run.  Just catch it, and go back to polling.
        if (!clientSession.hasLongOpStarted())
        {
            // Get a reference to the mbo in this bean
            reportAdHoc = (ReportAdHocRemote) getMbo();

            // Validate to make sure we have required fields.
            reportAdHoc.validate();

            // Validate the reportparameter mbo
            // Dummy data is set into this datasource, but it is only to allow
            // us to run some validation on the sheduled parameters.
            DataBean reportParamBean = app.getDataBean("reportrun_ds1");
            // Placeholder values only, so validation of the schedule parameter record can run
            // before the report exists.
            reportParamBean.getMbo().setValue("reportname", "temp");
            reportParamBean.getMbo().setValue("appname", getMbo().getString("appname"));
            reportParamBean.validate();

            //  0. Validate that we have a mbo for the REPORTPARAMETER.
            MboRemote param = reportAdHoc.getMboSet("REPORTPARAMETER").getMbo(0);
            // With no REPORTPARAMETER record, the run is treated as immediate.
            String scheduleType = "immediate";
            if (param != null) {
               scheduleType = param.getString("SCHEDULETYPE");
            }

            if (scheduleType.equalsIgnoreCase("immediate")) {
               //  1. "To Email/user" not blank, then error immediately.
               String emailTo = reportParamBean.getString("emailto");
               // An immediate run must have an empty email recipient.
               if (emailTo.length() > 0) {
                  throw new MXApplicationException("reports", "noEmailUserForBirtImmediateReport");
               }
               //  2. Error on Overloaded / no concurrent run.
               ReportAdminServiceRemote reportAdminServiceRemote = (ReportAdminServiceRemote) getMXSession().lookup("BIRTREPORT");
               int engineState = reportAdminServiceRemote.getReportEngineState();
               // Engine state 2 is reported to the user as overloaded and state 1 as zero
               // concurrent runs. Both leave the dialog open without running.
               if (engineState == 2)
               {
                  clientSession.showMessageBox(clientSession.getCurrentEvent(), "Reports Overloaded", clientSession.getMaxMessage("reports", "overloadQBR").getMessage(), 2);
                   return 1;
               }
               if (engineState == 1)
               {
                  clientSession.showMessageBox(clientSession.getCurrentEvent(), "Zero Concurrent Run", clientSession.getMaxMessage("reports", "zeroConcurrentRun").getMessage(), 2);
                   return 1;
               }
            }

            if (app.getDataBean("selected_field_table").count() == 0)
            {
                throw new MXApplicationException("reports", "zeroColumnCount");
            }

            // 2.1 Check each reportlabel is not null.
            MboSetRemote fieldSet = reportAdHoc.getMboSet("REPORTADHOCFIELD_TEMP");
            // Checks the temp fields because they are the ones copied into the saved field set
            // later.
            MboSetEnumeration mse = new MboSetEnumeration(fieldSet);
            while (mse.hasMoreElements())
            {
                MboRemote field = mse.nextMbo();
                if (field.isNull("reportlabel")) {
                    // Match standard client error message for attribute null/empty.
                    String attrTitle = fieldSet.getMboSetInfo().getAttribute("reportlabel").getTitle();
                    String values[] = {attrTitle};
                    throw new MXApplicationException("system", "null", values);
                }
            }

            // The second time into here is based on the save report check box,
            // and the user choosing to save under a differet title (or not).
            if (reportAdHoc.getBoolean("savereport") == true)
            {
                if (inEditMode)
                {
                    if (!getString("title").trim().equals(originalTitle.trim()))
                    {
                        int msgRet = clientSession.getCurrentEvent().getMessageReturn();

                        // A negative return means the question has not been answered yet. Throwing
                        // asks it, and the answer arrives with the next call. Only a return of 2
                        // goes on to save as a new report; any other answer restores the original
                        // title.
                        if (msgRet < 0)
                        {
                            throw new MXApplicationYesNoCancelException("QBREditSaveAs", "reports", "QBREditSaveAs");
                        }
                        else if (msgRet != 2)
                        {
                            // Change the title back to the original one and return
                            setValue("title", originalTitle, Mbo.NOACCESSCHECK);
                            return 1;
                        }
                        else
                        {
                            // Save the report with a new name (edit mode)
                            spawnNewReport = true;
                        }
                    }
                }
                else
                {
                    // Check for duplicate title in scope of report app
                    String duplicateReportName = reportAdHoc.getDuplicateReportName();

                    if (duplicateReportName != null)
                    {
                        int msgRet = clientSession.getCurrentEvent().getMessageReturn();

                        // Same three-way handling as the edit rename. A negative return asks the
                        // question, 2 replaces the duplicate, and anything else returns to the
                        // dialog so the title can be changed by hand.
                        if (msgRet < 0)
                        {
                            throw new MXApplicationYesNoCancelException("QBRTitleExists", "reports", "QBRTitleExists");
                        }
                        else if (msgRet != 2)
                        {
                            // Return to the dialog for a manual title change
                            return 1;
                        }
                        else
                        {
                            // If the dupe report is the same as the report displayed, don't spawn a new report
                            if (duplicateReportName.equals(getString("reportname")))
                            {
                                spawnNewReport = false;
                            }
                            else
                            {
                                // The duplicate's name and app are bound as typed values, not
                                // concatenated into the SQL. Deleting it lets the current report
                                // take its title within the same app.
                                SqlFormat sqf = new SqlFormat("reportname = :1 and appname = :2");
                                sqf.setObject(1, "REPORT", "REPORTNAME", duplicateReportName);
                                sqf.setObject(2, "REPORT", "APPNAME", getString("appname"));
                                // Find duplicate report and delete it before proceeding (cascades to detail records)
                                MboSetRemote dupSet = reportAdHoc.getMboSet("$DUPREPORT", "REPORT", sqf.format());
                                dupSet.deleteAll(Mbo.NOACCESSCHECK);
                            }
                        }
                    }
                    else
                    {
                        // Check for a duplicate title, except for guaranteed unique "adhoc" timestamps
                        if (reportAdHoc.hasDuplicateReportTitle())
                        {
                            throw new MXApplicationException("reports", "BIRTTitleExists");
                        }
                    }
                }
            }

            // If we are spawning a copy of an edited report, do it here while the parent is still available
            if (spawnNewReport)
            {
                // The copy and the field transfer must happen before rollbackToCheckpoint. The
                // rollback discards the temp field edits that are carried into the copy here.
                ReportAdHocRemote newAdHoc = (ReportAdHocRemote) reportAdHoc.copy(getMboSet(), Mbo.NOACCESSCHECK);

                // Assign a newly generated report name to the copy
                newAdHoc.setValue("reportname", reportAdHoc.createReportName(), Mbo.NOACCESSCHECK);
                newAdHoc.initializeObjectStructureInfo();

                MboSetRemote tempFieldSet = reportAdHoc.getMboSet("REPORTADHOCFIELD_TEMP");
                MboSetRemote savedFieldSet = newAdHoc.getMboSet("REPORTADHOCFIELD");

                mse = new MboSetEnumeration(tempFieldSet);

                while (mse.hasMoreElements())
                {
                    MboRemote field = mse.nextMbo();
                    // Set the proper parent
                    field.setValue("reportname", newAdHoc.getString("reportname"), Mbo.NOACCESSCHECK);
                    // Copy field info at 0 depth, but do not save yet
                    field.copy(savedFieldSet, Mbo.NOACCESSCHECK);
                }

                // Create selected attributes
                newAdHoc.setSelectedAttributes();

                // Roll back the old MBO so all local edits are discarded, then fall back into image creation
                reportAdHoc.rollbackToCheckpoint();
                // Point this routine to the copy
                reportAdHoc = newAdHoc;
            }

            // Assign temp name for transient reports spawned from edits or duplicates
            boolean useTempReportName = (reportAdHoc.getBoolean("savereport") == false && (inEditMode || spawnNewReport));

            if (useTempReportName)
            {
                // Ensure the temporary report receives a unique name
                reportAdHoc.setValue("tempreportname", reportAdHoc.createReportName(), 11L);
            }

            // Build the where clauses to be used
            dynamicWhere = setWhereValues(reportAdHoc);

            // Check exceeds preview limit, and fail fast for non-scheduled reports
            if (reportAdHoc.getBoolean("savereport") == false && exceedsPreviewLimit(reportAdHoc, dynamicWhere))
            {
                final String[] params = {String.valueOf(getPreviewLimit())};
                throw new MXApplicationException("reports", "qbrPreviewLimit", params);
            }
        }

        // This block runs only inside the long operation that runLongOp starts. The validation
        // pass above runs only on the first call, so reportAdHoc and dynamicWhere must already be
        // set from that pass.
        if (clientSession.runLongOp(this, "createuserreport"))
        {
            // Create the report
            reportAdHoc.createReport();

            // Check to see if we want a saved report
            if (reportAdHoc.getBoolean("savereport") == true) {
                // Generate the XML representing this report.
               String  presentationXML = reportAdHoc.getReportXML();

               PresentationLoader loader = new PresentationLoader();

               // Import the report
               try
               {
                   loader.importApp(clientSession, presentationXML);
                   // Set only when the import does not throw.
                   reportAdHoc.setLabelSyncFlag();
               }
               // A failed import stops the save and is shown to the user.
               catch (Exception e)
               {
                   e.printStackTrace();
                   throw e;
               }
            } // if save report              
        }// long op finish

      
        if (clientSession.hasLongOpCompleted())
        {
            // Returns with the dialog open so the user can correct the input and try again.
            if (clientSession.hasWarnings())
            {
                // User error on email address - try again
                return 1;
            }

            // Read before the run and the save, which may change the current record.
            boolean closeWindow = reportAdHoc.getBoolean("closewindow");

            if (reportAdHoc.getBoolean("savereport") == false)
            {
                // Handle the option to view without persisting in normal and edit modes
                runTransientReport(dynamicWhere);
                // Also, might choose to close the view/edit window
                if (closeWindow)
                {
                    clientSession.handleEvent(new WebClientEvent("dialogcancel", "CREATEREPT", null, clientSession));
                }

                return 1;
            }

            // Refresh either the new datasource or the last one spawned to include the new report
            String beanID = DIALOGID_PREFIX + reportAdHoc.getString("appname") + TABLEID_SUFFIX;

            DataBean reportListBean = app.getDataBean(beanID);

            if (reportListBean != null)
            {
                reportListBean.reset();
                reportListBean.refreshTable();
            }

            // Report is saved - load the run report popup
            if (!exceedsPreviewLimit(reportAdHoc, dynamicWhere))
            {
               runSavedReport(reportAdHoc.getReportNum(), dynamicWhere);
            }
            
           
            // The QBR mbo needs to be saved for scheduling purposes.
            // We do it here rather than in the save prompt because the MBO
            // Is actually saved through the schedulereport() routine.
            // But we do not want to save this report unless it is created
            // successfully.
            long uniqueID = 0;

            if (spawnNewReport)
            {
                uniqueID = reportAdHoc.getUniqueIDValue();
            }
            else
            {
                uniqueID = getUniqueIdValue();

                // Take the temp fields and copy them into the persistent record
                MboSetRemote tempFieldSet = reportAdHoc.getMboSet("REPORTADHOCFIELD_TEMP");
                MboSetRemote savedFieldSet = reportAdHoc.getMboSet("REPORTADHOCFIELD");

                // Make sure the saved fields are zapped before transfer
                savedFieldSet.deleteAll(Mbo.NOACCESSCHECK);

                tempFieldSet.copy(savedFieldSet);
            }

            // Must come before getMboForUniqueId so the saved record can be found again by its ID.
            save();

            if (closeWindow)
            {
                clientSession.handleEvent(new WebClientEvent("dialogcancel", "CREATEREPT", null, clientSession));
            }
            else
            {
                // When the dialog stays open, a later rename in edit mode is compared against the
                // title just saved. Outside edit mode, the next save spawns a copy instead of
                // overwriting the report just saved.
                if (inEditMode)
                {
                    originalTitle = reportAdHoc.getString("title");
                }
                else
                {
                    spawnNewReport = true;
                }

                // Moves the bean back onto the saved record, because a spawned copy may not be the
                // current row. A new checkpoint lets later edits be abandoned again.
                getMboForUniqueId(uniqueID);
                // Re-set the ineditmode flag to ensure we can edit this report
                getMbo().setValue("ineditmode", inEditMode, Mbo.NOACCESSCHECK);
                //Set a checkpoint on the MBO so any further edits of the content can be abandoned
                // and a duplicate title check can be performed again before saving under a new name
                getMbo().startCheckpoint();
            }
        }

        // Return 1 so the user can specify e-mail address, etc. or wait in the long-op
        return 1;
    }

    private void runSavedReport(int reportNum, String dynamicWhere) throws MXException, RemoteException
    {
        // Load the dialog
        String pageName = "reportd" + reportNum;

        clientSession.loadDialog(pageName);

        // Pre-populate parameters
        Hashtable<String, Object> reportInfo = new Hashtable<String, Object>();

        reportInfo.put("reportnumber", reportNum);
        reportInfo.put("whereclause", dynamicWhere);
        reportInfo.put("quickprinttype", ""); // Empty means this is not a quick print call
        reportInfo.put("command", "createreport"); // This indicates to the dialog that we want to set the report app

        // Show the dialog with target report and where clause set up
        clientSession.handleEvent(new WebClientEvent("requestreportrun", pageName, reportInfo, clientSession));
    }

    @SuppressWarnings({ "unchecked", "unused", "rawtypes" })
    private void runTransientReport(String dynamicWhere) throws MXException, RemoteException
    {
        // Call the report URL.
        // This method should only get called if the user has decided not to
        // save the ad-hoc report.
        Hashtable<String, String> reportParams = new Hashtable<String, String>();

        // Get a handle to the logger
        MXLogger myLogger = MXLoggerFactory.getLogger("maximo.application.REPORT");

        String appName = reportAdHoc.getString("appname");
        String reportName = reportAdHoc.getString("reportname");

        if (!reportAdHoc.isNull("tempreportname"))
        {
            // If the temporary report name field is set, use it
            reportName = reportAdHoc.getString("tempreportname");

            // Clear this field so it doesn't contaminate the MBO
            reportAdHoc.setValueNull("tempreportname");
        }

        reportParams.put("where", dynamicWhere);
        reportParams.put("appname", appName);

        String displayWhere = dynamicWhere;

        // The neutral base clause is shown to the user as an empty filter.
        if (displayWhere.equals("1=1"))
        {
            displayWhere = "";
        }

        reportParams.put("paramstring", "displayWhere=" + displayWhere);
        reportParams.put("paramdelimiter", "||");

        reportParams.put("__newrun", "true");

        // Tell the report system that this is a transient QBR
        reportParams.put("__tempQbr", "true");

        String contextPath = clientSession.getRequest().getContextPath();
        // The session copy is taken before "redir" is added at the end, so the stored parameters
        // never contain the redirect URL.
        HashMap requestParams = new HashMap();

        Iterator repParamIterator = reportParams.keySet().iterator();

        while (repParamIterator.hasNext())
        {
            String repParamKey = (String)repParamIterator.next();
            Object repParamValue = reportParams.get(repParamKey);
            requestParams.put(repParamKey, repParamValue);
        }

        String requestId = System.currentTimeMillis() + "";

        // National characters support changed to use session scope for params storing .
        String reportRunRequestKey = "reportRequestId" + reportName + "_" + appName + "_" + requestId;
        clientSession.getRequest().getSession().setAttribute(reportRunRequestKey, requestParams);

        String encodedRptName = "";

        try
        {
            encodedRptName = URLEncoder.encode(reportName, ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
            if (myLogger.isErrorEnabled())
            {
                myLogger.error("Could not generate URL for transient QBR", e);
            }

            final String[] params = {reportName};
            throw new MXApplicationException("reports", "unsuppencoding", params, e);
        }

        // Create Generic Report URL with our correct location
        String redir =
            contextPath + "/report?" + "__report=" + encodedRptName + "&" +
            "appname=" + appName + "&" +
            "__transient=true&__requestid=" + requestId;

        reportParams.put("redir", redir);

        if (myLogger.isDebugEnabled())
        {
            Object[] pKeys = reportParams.keySet().toArray();

            for (int i = 0; i < pKeys.length; i++)
            {
                myLogger.debug("--- " + pKeys[i].toString() + ": " + reportParams.get(pKeys[i].toString()));
            }
        }

        // The finished parameters, including the redirect URL, are handed to the app under
        // "spawnreport".
        app.put("spawnreport", reportParams);
    }

    // Combines all the where clauses and sets them into the REPORT MBO and adhoc MBO.
    private String setWhereValues(MboRemote report) throws MXException, RemoteException
    {
        if (!inEditMode)
        {
            // Set a base where clause upon which to append options
            report.setValue("whereclause", "1=1");
        }

        String dynWhere = "1=1";
        String thisWhere = "1=1";

        // Whether filter parameters exist is decided only by whether filterattributename1 is
        // non-empty.
        boolean hasParams = !report.getString("filterattributename1").equals("");
        boolean hasSavedQuery = report.getBoolean("savequery");

        if (hasParams)
        {
            // Create a set for the specified object name
            MboSetRemote msr = getMXSession().getMXServerRemote().getMboSet(getString("objectname"), getMboSet().getUserInfo());

            try
            {
                // Set the app on the set first, then the QBE.
                msr.setApp(getString("appname"));
                MboSetEnumeration mse = new MboSetEnumeration(getMbo().getMboSet("REPORTADHOCPARAM"));

                while (mse.hasMoreElements())
                {
                    MboRemote param = mse.nextMbo();
                    msr.setQbe(param.getString("attributename"), param.getString("value"));
                }

                // Assign the built where statement
                dynWhere = formatWhere(msr.getUserAndQbeWhere());
            }
            finally
            {
                msr.close();
            }

            if (!hasSavedQuery)  // Use for line 1 of executing where clause, unless there are multiple QBR segments
            {
                return dynWhere;
            }
        }

        // Used for line 2 of executing where clause, if 'saved query' mode is enabled OR if other QBR's are saved
        if (inReportApp)
        {
            Vector selectedRecords = new Vector();
            DataBean selectionBean = app.getResultsBean();

            if (selectionBean != null)
            {
                // See if we are in a select-from-list situation - if not, use the rowset
                if (selectionBean.getTableStateFlags().isFlagSet(32768L))
                {
                    selectedRecords = selectionBean.getSelection();
                }
            }
            else
            {
                // So far, this works to get a single selection; for multiple, we can expect the list grid drop-down
                // to be present
                selectionBean = app.getAppBean();
                selectedRecords = selectionBean.getSelection();
            }

            if (selectedRecords.size() > 0)
            {
                // Builds an IN list from the unique IDs. For example, records 10 and 12 with
                // unique ID name "assetid" give "assetid in (10,12)".
                StringBuffer sql = new StringBuffer();

                for (Iterator itr = selectedRecords.iterator(); itr.hasNext();)
                {
                    MboRemote selectedMbo = (MboRemote) itr.next();

                    if (sql.length() == 0)
                    {
                        // Assign the unique ID name from the first record
                        sql.append(selectedMbo.getUniqueIDName() + " in (" + selectedMbo.getUniqueIDValue());
                    }
                    else
                    {
                        // Append extra records after the first one
                        sql.append("," + selectedMbo.getUniqueIDValue());
                    }
                }

                sql.append(")");

                thisWhere = sql.toString();
            }
            else
            {
                DataBean whereBean = clientSession.getCurrentApp().getResultsBean();

                if (whereBean == null)
                {
                    whereBean = clientSession.getCurrentApp().getAppBean();
                }

                CombineWhereClauses cwc = new CombineWhereClauses();

                cwc.addWhere(whereBean.getUserAndQbeWhere());
                cwc.addWhere(whereBean.getMboSet().getRelationship()); // Get this from the table view

                thisWhere = cwc.getWhereClause();
            }

            thisWhere = formatWhere(thisWhere);

            if (hasSavedQuery)
            {
                // For saved queries, set the where clause as a member on the REPORT Mbo
                if (!inEditMode)
                {
                    report.setValue("whereclause", thisWhere);
                }
            }
            else
            {
                // Set the dynamic where clause to be stored as a member variable (generated after saving, but used before)
                dynWhere = thisWhere;
            }
        }

        return dynWhere;
    }

    // Put the where clause in a standard format
    private String formatWhere(String thisWhere) throws MXException, RemoteException
    {
        if (thisWhere == null || thisWhere.trim().equals(""))
        {
            return "1=1";
        }

        // Truncate unwanted ORDER BY clause, which gets added with custom app table views
        int orderByPos = thisWhere.toLowerCase().indexOf("order by");

        if (orderByPos > -1)
        {
            thisWhere = thisWhere.substring(0, orderByPos);
        }

        // Strip any carriage returns from the where clause
        thisWhere = thisWhere.replaceAll("[\n\r]", " ").trim();

        // The QBR "APPNAME" field may not match the actual standalone app name (table views)
        String baseTable = getMbo().getString("objectname");

        // Call qualifyWhere to ensure the APPLICATION specific object name is on attribute references as needed
        thisWhere = ReportUtil.qualifyWhere(thisWhere, baseTable);

        // Format regardless (value replacement)
        SqlFormat sf = new SqlFormat(getMXSession().getUserInfo(), thisWhere);
        thisWhere = sf.format();

        return thisWhere;
    }

    /**
     * Rejects editing unless the user owns the report, case-insensitively, and the report has no
     * schedules. When the property is "0", the report must also have no shared authorizations. If
     * the ad hoc record references an object structure, that structure must still exist and must
     * not have changed after the record's changedate.
     */
    private void validateEdit(MboRemote report) throws MXException, RemoteException
    {
        // Ensure the current user owns the target report
        if (!report.getString("userid").equalsIgnoreCase(clientSession.getUserInfo().getUserName()))
        {
            throw new MXApplicationException("reports", "cannotEditQbrUnlessOwner");
        }

        MboSetRemote testSet = report.getMboSet("REPORTSCHED");

        testSet.reset();

        // Ensure the target report is not scheduled
        if (!testSet.isEmpty())
        {
            throw new MXApplicationException("reports", "cannotEditScheduledQbr");
        }

        // Allow/disallow editing of reports with saved auths depending on system property
        if ("0".equals(MXServer.getMXServer().getProperty("mxe.report.adhoc.editWithGroupAccess")))
        {
            testSet = report.getMboSet("REPORTAUTH");

            // Ensure the target report has no saved share permissions
            if (!testSet.isEmpty())
            {
                throw new MXApplicationException("reports", "cannotEditPublicQbr");
            }
        }

        // Access master record in a detail (only 1 record)
        MboRemote thisMbo = getMbo(0);

        if (thisMbo.isNull("reportobject"))
        {
            // Nothing to check if no reference is found
            return;
        }

        // CHECK 1 - validate that the object structure still exists
        testSet = thisMbo.getMboSet("MAXINTOBJECT");

        if (testSet.isEmpty())
        {
            // Report OS must have been deleted under the report's feet
            final String value[] = {thisMbo.getString("reportobject")};
            throw new MXApplicationException("reports", "cannotEditQbrROSNotFound", value);
        }

        // Access auxiliary related MBO
        MboRemote reportOS = testSet.getMbo(0);

        // CHECK 2 - ensure the object structure wasn't changed since report creation
        if (thisMbo.getDate("changedate").before(reportOS.getDate("changedate")))
        {
            throw new MXApplicationException("reports", "cannotEditQbrWithChangedOS");
        }
    }

    /**
     * Returns the app name that follows the first page ID on the stack starting with the prefix.
     * For example, "reportFilesASSET" gives "ASSET".
     */
    private String getAppNameFromDialog()
    {
        // This routine tries hard to find a non-default app for this AdHoc report
        AppInstance currentApp = clientSession.getCurrentApp();
        Iterator i = currentApp.getPageStack().iterator();

        while (i.hasNext())
        {
            ControlInstance pi = (ControlInstance) i.next();

            if (pi.getId().startsWith(DIALOGID_PREFIX))
            {
                return pi.getId().substring(DIALOGID_PREFIX.length());
            }
        }

        // If no reportfiles<app> page can be found, null will be returned
        return null;
    }

    /**
     * A missing property yields 0, which callers treat as no limit. A non-numeric value throws
     * NumberFormatException.
     */
    private int getPreviewLimit() throws RemoteException
    {
        // Check to see if a preview restriction has been set up
        String previewLimit = MXServer.getMXServer().getProperty("mxe.report.adhoc.previewLimit");

        if (previewLimit == null)
        {
            return 0;
        }

        return Integer.valueOf(previewLimit);
    }

    /**
     * Counts the target object's rows under the run where, the report's stored whereclause and the
     * set's own complete where, all combined. The check is strict: with a limit of 100, a count of
     * 100 passes and 101 exceeds. Each call runs a count query.
     */
    private boolean exceedsPreviewLimit(MboRemote report, String where) throws MXException, RemoteException
    {
        // Check the preview limit (if configured)
        int previewLimit = getPreviewLimit();

        if (previewLimit <= 0)
        {
            return false;
        }

        // Build the rest of the where clause
        CombineWhereClauses cwc = new CombineWhereClauses();

        cwc.addWhere(where);
        cwc.addWhere(report.getString("whereclause"));

        MboSetRemote mboset = MXServer.getMXServer().getMboSet(report.getString("objectname"), getMbo().getUserInfo());

        try
        {
            cwc.addWhere(mboset.getCompleteWhere());

            mboset.setWhere(cwc.getWhereClause());

            if (previewLimit < mboset.count())
            {
                return true;
            }
        }
        finally
        {
            mboset.close();
        }

        return false;
    }
}
