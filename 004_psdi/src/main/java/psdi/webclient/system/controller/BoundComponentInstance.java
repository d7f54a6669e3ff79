package psdi.webclient.system.controller;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * A component that shows and sets the "dataattribute" of its data bean: the bean it was bound to,
 * else its control's. Inside a table row it reads that row.
 */
public class BoundComponentInstance extends ComponentInstance {
	private DataBean dataBean;

	public void setDataBean(DataBean dataBean) {
		this.dataBean = dataBean;
	}

	public DataBean getDataBean() {
		return dataBean != null ? dataBean : getControl().getDataBean();
	}

	public String getString() {
		DataBean bean = getDataBean();
		if (bean == null)
			return "";
		String row = getControl().getTableRowNum();
		String attribute = getProperty("dataattribute");
		return row.length() == 0 ? bean.getString(attribute) : bean.getString(Integer.parseInt(row), attribute);
	}

	/**
	 * The "setvalue" event: the event's value goes to the bound attribute.
	 */
	public int setvalue() throws MXException {
		getDataBean().setValue(getProperty("dataattribute"), (String) getWebClientSession().getCurrentEvent().getValue());
		return 1;
	}
}
