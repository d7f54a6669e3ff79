package psdi.webclient.beans.asset;

import psdi.webclient.system.beans.AppBean;

/**
 * The asset application's bean, over ASSET.
 */
public class AssetAppBean extends AppBean
{
}
