/*
 * Dialog bean for reporting downtime against an asset taken either from the asset app's own record
 * or from a field. getMboSetRemote resolves and caches the set, saves the asset app bean, and
 * records which path was taken. execute then relies on that flag to choose how to save and run the
 * report, so getMboSetRemote must run first.
 */
package psdi.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.app.asset.virtual.DowntimeReportSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;

public class SourceOrTargetAssetReportDowntimeBean extends DataBean
{
    
    protected boolean isOwnerSelectActionMenu;
    private MboSetRemote downtime;
    
    public SourceOrTargetAssetReportDowntimeBean()    {
        isOwnerSelectActionMenu = false;
        downtime = null;
    }

    protected MboSetRemote getMboSetRemote()
        throws MXException, RemoteException
    {
        // The cached set is reused, so the path is decided only once per bean instance.
        if(downtime != null)        {
            return downtime;
        }
        ControlInstance sourceControl = clientSession.getCurrentEvent().getSourceControlInstance();
        String srcDataAttribute = sourceControl.getProperty("dataattribute");
        isOwnerSelectActionMenu = srcDataAttribute == null || srcDataAttribute.equals("");
        if(isOwnerSelectActionMenu)       {
            // On the owner path the app bean is saved before the default set is loaded; on the
            // field path it is saved after the set is resolved.
            saveAssetAppBean();
            downtime = super.getMboSetRemote();
            return downtime;
        }
        String assetNum = DynamicAssetUtil.getAssetNumFromEvent(clientSession.getCurrentEvent());
        MboSetRemote assetSet = DynamicAssetUtil.getAssetRemoteForAssetNum(clientSession, assetNum);
        // The downtime set is reached from the first matching asset through this bean's
        // parentRelationship.
        downtime = assetSet.getMbo(0).getMboSet(parentRelationship);
        saveAssetAppBean();
        return downtime;
    }

    protected void saveAssetAppBean() throws RemoteException, MXException
    {
        ((AssetAppBean)app.getAppBean()).SAVE();
    }

    public synchronized int execute()
        throws MXException, RemoteException
    {
        // The owner path uses the inherited execute. Otherwise the bean is saved, and the set
        // registered under this bean's id is cast to DowntimeReportSet, saved and executed.
        if(isOwnerSelectActionMenu)
            return super.execute();
        else
        {
            save();
            DowntimeReportSet downtimeReport = (DowntimeReportSet)app.getDataBean(getId()).getMboSet();
            downtimeReport.save();
            downtimeReport.execute();
            return 1;
        }
    }
}
