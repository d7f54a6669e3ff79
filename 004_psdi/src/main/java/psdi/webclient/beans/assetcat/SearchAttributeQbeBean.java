/*
 * Dialog bean that searches records by attribute values and applies the matches to the
 * application's result list. attributeSearch asks the ASSETCATALOG service for a where clause
 * built from the criteria rows. For CI records, the rows come from two named table beans, and the
 * current results filter is ANDed on. execute clears the results bean and applies the clause. A
 * catch-all clause, or more than 5000 matches, is applied as a user where. Smaller match sets
 * become a QBE list of key values. The dialog is then closed and the results are checked.
 */
package psdi.webclient.beans.assetcat;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class SearchAttributeQbeBean extends DataBean
{

  /**
   * qbecancel
   * 
   */
  public int qbecancel() throws MXException, RemoteException
  {
    // Closes the searchattr dialog without touching the results.
    WebClientRuntime.sendEvent(clientSession, "searchattr", "dialogclose", null);

    return 1;
  }

  public String attributeSearch(String objectName) throws MXException, RemoteException
  {
    MboSetRemote thisSet = getMboSet();
    MXSession mxs = getMXSession();
    AssetCatalogServiceRemote assetCatService = (AssetCatalogServiceRemote) mxs.lookup("ASSETCATALOG");
    AppBean appBean = app.getAppBean();
    String where;

    // The app's set is handed to the service only while the search runs and is set back to null
    // before returning.
    assetCatService.setAttributesSearchMboSet(appBean.getMboSet());
    if (appBean.getMboName().equalsIgnoreCase("CI"))
    {
      // CI searches read criteria from the SEARCHATCI_table and RelAttribute_table beans instead
      // of this bean's own set.
      DataBean attributeSearch = app.getDataBean("SEARCHATCI_table");
      DataBean relatedAttribute = app.getDataBean("RelAttribute_table");
      MboSetRemote attributeSet = attributeSearch.getMboSet();
      MboSetRemote relatedSet = relatedAttribute.getMboSet();
      where = assetCatService.attributesSearch(mxs.getUserInfo(), objectName, attributeSet, relatedSet);

      DataBean results = app.getResultsBean();
      // When the results list has rows, its complete where is ANDed onto the new clause, so the
      // search only narrows that list.
      if (results != null && results.count() > 0)
      {
        String resultSetWhere = results.getMboSet().getCompleteWhere();
        if (resultSetWhere != null && !resultSetWhere.equals(""))
        {
          where = where + " and " + resultSetWhere;
        }
      }
    }
    else
    {
      where = assetCatService.attributesSearch(mxs.getUserInfo(), objectName, thisSet);
    }
    assetCatService.setAttributesSearchMboSet(null);
    return where;
  }

  /**
   * execute hook for this instance
   */
  public int execute() throws MXException, RemoteException
  {

    AppBean appBean = app.getAppBean();

    String appMboName= appBean.getMboName();
    String where = attributeSearch(appMboName);
    
    // Set search criteria			
    DataBean results = null;
    // The parent app bean's results bean is preferred; the app's own results bean is the fallback.
    if (parent != null)
    {
      results = ((AppBean) parent).getResultsBean();
    }
    if (results == null)
    {
      results = app.getResultsBean();
    }
    // The old user where and QBE are cleared, and the cleared settings saved, before new criteria
    // are applied, so earlier filters do not combine with this search.
    results.setUserWhere("");
    results.resetQbe();
    results.saveCurrentQbeSettings(true);
    results.reset();
    // The service's catch-all " 1=1 ", compared exactly including its spaces, is applied directly
    // without counting matches.
    if (where.equals(" 1=1 "))
    {
      results.setUserWhere(where);
    }
    else
    {
      MboSetRemote searchResultSet = getSearchMboSet(results, where);

      // Above 5000 matches the raw clause is applied. Otherwise the match set's key values are
      // turned into a QBE, such as "=A1,=A2" on assetnum.
      if (searchResultSet.count() > 5000)
      {
        results.setUserWhere(where);
      }
      else
      {
        String attributeName = getMyKeyAttribute(searchResultSet);
        String qbes = getAllValuesSearched(attributeName, searchResultSet);
        results.setQbe(attributeName, qbes);
        results.reset();
      }
      // The temporary search set is closed once its values have been copied.
      searchResultSet.close();
    }
    results.filterrows();
    Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, sessionContext));
    WebClientSession.checkResults(results, clientSession, app);
    return 1;
  }

  protected void gotoTab(WebClientSession wcs, String tab)
  {
    wcs.getCurrentApp().getCurrentPage().gotoTab(tab);
  }

  /**
   * close hook for this instance
   */
  public synchronized void close()
  {
  }

  /**
   * clearSearch
   * 
   */
  public int clearSearch() throws MXException, RemoteException
  {
    MboSetRemote thisSet = getMboSet();
    int count = thisSet.count();
    for (int i = 0; i < count; i++)
    {
      thisSet.remove(i);
      reset();
    }
    return 1;
  }

  public MboSetRemote getSearchMboSet(DataBean results, String where) throws MXException, RemoteException
  {
    MboSetRemote searchSet = null;
    MXSession mxs = getMXSession();
    String resultMboName = results.getMboName();
    AssetCatalogServiceRemote assetCatService = (AssetCatalogServiceRemote) mxs.lookup("ASSETCATALOG");
    // The service maps the results object to a base name. Item, asset and locations are searched
    // through that base object; any other name uses the results object as is.
    String baseMboName = assetCatService.getCorrectObjectName(results.getMboSet().getUserInfo(), resultMboName);

    if (baseMboName.equalsIgnoreCase("item") || baseMboName.equalsIgnoreCase("asset")
        || baseMboName.equalsIgnoreCase("locations"))
    {
      searchSet = mxs.getMboSet(baseMboName);
    }
    else
    {
      searchSet = mxs.getMboSet(results.getMboName());
    }

    searchSet.setWhere(where);
    searchSet.reset();
    return searchSet;
  }

  public String getAllValuesSearched(String attributeName, MboSetRemote searchSet) throws MXException, RemoteException
  {

    AppBean appBean = app.getAppBean();
    String appMboName = appBean.getMboName().toLowerCase();
    String searchMboName = searchSet.getName().toLowerCase();

    // When the search object differs from the app's, matches are limited to key values present in
    // the app table. For example, attribute itemnum with app object item appends " and (itemnum in
    // (select itemnum from item))".
    if (!appMboName.equals(searchMboName))
    {
      String where = searchSet.getCompleteWhere();
      String fromBaseTable = " and (" + attributeName + " in " + "(select " + attributeName + " from " + appMboName + "))";
      where = where + fromBaseTable;
      searchSet.setWhere(where);
      searchSet.reset();
    }

    String qbes = "";
    // Each value becomes an exact-match term, comma-joined: values A and B give "=A,=B".
    for (int i = 0; i < searchSet.count(); i++)
    {
      MboRemote mbo = searchSet.getMbo(i);
      String value = mbo.getString(attributeName);

      if (qbes.equals(""))
      {
        qbes = "=" + value;
      }
      else
      {
        qbes = qbes + ",=" + value;
      }
    }

    // No matches yields "= " rather than an empty string.
    if (qbes.equals(""))
    {
      qbes = "= ";
    }
    return qbes;

  }

  /**
   * Uses the first key after index 0 that is not SITEID, ORGID or ITEMSETID, else key 0. Keys
   * [ITEMNUM, ITEMSETID] give ITEMNUM, and [SITEID, ASSETNUM] give ASSETNUM.
   */
  public String getMyKeyAttribute(MboSetRemote searchSet) throws MXException, RemoteException
  {
    String keyAttribute = null;
    String[] attrs = searchSet.getKeyAttributes();
    keyAttribute = attrs[0];
    for (int i = 1; i < attrs.length; i++)
    {
      if (attrs[i].equalsIgnoreCase("SITEID") || attrs[i].equalsIgnoreCase("ORGID")
          || attrs[i].equalsIgnoreCase("ITEMSETID"))
      {
        continue;
      }
      else
      {
        keyAttribute = attrs[i];
        break;
      }
    }
    return keyAttribute;
  }

  /**
   * newrow
   * 
   * @return int
   * @exception psdi.util.MXException
   */
  public int newrow() throws MXException
  {
    return super.addrow();
  }

  /**
   * structureChangedEvent
   * 
   * @param speaker
   *          DataBean
   */
  public synchronized void structureChangedEvent(DataBean speaker)
  {
  }
}
