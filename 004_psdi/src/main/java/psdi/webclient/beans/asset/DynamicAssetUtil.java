/*
 * Static helpers that work out which asset a web client event refers to, and then load that asset.
 * The asset number comes from an explicit event parameter, a reserve bean's reserved value, or the
 * attribute bound to the source component. It is then used to fetch the ASSET set, filtered to the
 * site of the current application's record.
 */
package psdi.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class DynamicAssetUtil
{
    
    public static boolean isOwnerSelectActionMenu(WebClientEvent event)
    {
        ControlInstance ctrl = event.getSourceControlInstance();
        return ctrl.isMainrecActionMenu();
    }

    public static String getAssetNumFromEvent(WebClientEvent event)
    {
        String assetNumKey = "assetnum";
        // An "assetnum" parameter is used only when it is a String; anything else falls through to
        // the bean-based sources.
        if(event.getParameter(assetNumKey)!=null && (event.getParameter(assetNumKey) instanceof String))
            return (String)event.getParameter(assetNumKey);
        
        String assetNum = null;
        String dataAttribute;
        ControlInstance ctrl = event.getSourceControlInstance();
        ComponentInstance component = event.getSourceComponentInstance();
        dataAttribute = component.getProperty("attributename");
        DataBean targetbean= ctrl.getDataBean();
        // With no data bean there is nothing to read, so null is returned.
        if(targetbean==null) return null;
        if(targetbean instanceof AssetReserveBean)
            assetNum = (String)((AssetReserveBean)targetbean).getReservedValue();
        // A non-null reserved value wins; otherwise the attribute named by the component's
        // attributename property is read from the bean.
        if(assetNum!=null) return assetNum;
        return targetbean.getString(dataAttribute);
    }
    
    public static MboSetRemote getAssetRemoteForAssetNum(WebClientSession wcs, String assetNum) throws MXException, RemoteException
    {
        MboSetRemote assets = wcs.getMXSession().getMboSet("ASSET");
        String sqlWhere = "assetnum =:1 and siteid =:2";
        SqlFormat sqlf = new SqlFormat(sqlWhere);
        sqlf.setObject(1, "ASSET", "ASSETNUM", assetNum);
        // The site comes from the current app's main record, so only an asset in that record's
        // site matches.
        sqlf.setObject(2, "ASSET", "SITEID", wcs.getCurrentApp().getAppBean().getMbo().getString("siteid"));
        assets.setWhere(sqlf.format());
        // Reset makes the set refetch under the new where clause.
        assets.reset();
        return assets;
    }
}
