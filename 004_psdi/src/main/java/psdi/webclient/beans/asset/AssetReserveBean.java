package psdi.webclient.beans.asset;

import psdi.webclient.system.beans.DataBean;

/**
 * The bean of an asset's reservations (INVRESERVE).
 */
public class AssetReserveBean extends DataBean
{
    /**
     * The rotating asset reserved on the current reservation, null when it names none.
     */
    public Object getReservedValue()
    {
        String value = getString("rotassetnum");
        return value.length() == 0 ? null : value;
    }
}
