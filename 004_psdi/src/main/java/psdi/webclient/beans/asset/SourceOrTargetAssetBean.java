/*
 * Dialog bean whose data set is the asset chosen by the event that opened it, or a related set of
 * that asset. A control without a data attribute is treated as the owner action menu and takes the
 * asset number from the asset app's current record. Any other control takes the number from the
 * event through DynamicAssetUtil.
 */
package psdi.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

public class SourceOrTargetAssetBean extends DataBean
{
    /**
     * Set on each uncached getMboSetRemote call from the opening control's dataattribute.
     */
    protected boolean isOwnerSelectActionMenu;
    /**
     * Once filled, every later call returns this set without looking at the current event again.
     */
    private MboSetRemote selectedAssetRemote;

    public SourceOrTargetAssetBean()
    {
        isOwnerSelectActionMenu = false;
        selectedAssetRemote = null;
    }

    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
        if(selectedAssetRemote != null)
            return selectedAssetRemote;
        clientSession.getCurrentEvent();
        String assetNum = null;
        ControlInstance sourceControl = clientSession.getCurrentEvent().getSourceControlInstance();
        String srcDataAttribute = sourceControl.getProperty("dataattribute");
        // A null or empty dataattribute selects the owner action menu path.
        isOwnerSelectActionMenu = srcDataAttribute == null || srcDataAttribute.equals("");
        if(isOwnerSelectActionMenu)
        {
            AssetAppBean appBean = (AssetAppBean)app.getAppBean();
            MboRemote mbo = appBean.getMbo();
            assetNum = mbo.getString("assetnum");
        } else
        {
            assetNum = DynamicAssetUtil.getAssetNumFromEvent(clientSession.getCurrentEvent());
        }
        selectedAssetRemote = DynamicAssetUtil.getAssetRemoteForAssetNum(clientSession, assetNum);
        // With a parent relationship, the cached set becomes the related set of the first matching
        // asset rather than the asset set itself.
        if(!WebClientRuntime.isNull(parentRelationship))
            selectedAssetRemote = selectedAssetRemote.getMbo(0).getMboSet(parentRelationship);
        return selectedAssetRemote;
    }
}
