package psdi.webclient.system.controller;

import psdi.webclient.system.beans.DataBean;

/**
 * A control that may have a data bean of its own: with a "beanclass", "mboname" or
 * "relationship" property it gets one (made on first use, kept by the app under the control's
 * id), else it shows its parent's.
 */
public class DatasrcInstance extends ControlInstance {
	public DataBean getDataBean() {
		if (getProperty("beanclass").length() == 0 && getProperty("mboname").length() == 0
				&& getProperty("relationship").length() == 0)
			return super.getDataBean();
		AppInstance app = getPage().getAppInstance();
		DataBean bean = app.getDataBean(getId());
		if (bean == null) {
			String beanClass = getProperty("beanclass");
			try {
				bean = beanClass.length() == 0 ? new DataBean() : (DataBean) Class.forName(beanClass).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(beanClass, e);
			}
			bean.setupBean(getId(), app, super.getDataBean(), getProperty("mboname"), getProperty("relationship"));
			app.putDataBean(bean);
		}
		return bean;
	}

	public void initialize() {
		getDataBean();
	}
}
