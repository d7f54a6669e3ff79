package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The bean of an app's main page, over the app's main object.
 */
public class AppBean extends DataBean {
	private DataBean resultsBean;

	public DataBean getResultsBean() {
		return resultsBean;
	}

	public void setResultsBean(DataBean resultsBean) {
		this.resultsBean = resultsBean;
	}

	/**
	 * The "SAVE" event: saves the app's records.
	 */
	public int SAVE() throws MXException, RemoteException {
		save();
		return 1;
	}
}
