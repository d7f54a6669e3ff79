package psdi.webclient.system.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * An application open in a session: its pages (the first is the main page), the stack of pages
 * shown and the data beans by id. The app bean is the main page's bean.
 */
public class AppInstance {
	private final WebClientSession clientSession;
	private final String id;
	private final Map<String, PageInstance> pages = new HashMap<String, PageInstance>();
	private final List<PageInstance> pageStack = new ArrayList<PageInstance>();
	private final Map<String, DataBean> beans = new HashMap<String, DataBean>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private PageInstance mainPage;

	public AppInstance(WebClientSession clientSession, String id) {
		this.clientSession = clientSession;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public WebClientSession getWebClientSession() {
		return clientSession;
	}

	public PageInstance addPage(String pageId) {
		PageInstance page = new PageInstance(this, pageId);
		if (mainPage == null)
			mainPage = page;
		pages.put(pageId, page);
		return page;
	}

	public PageInstance getPage(String pageId) {
		return pages.get(pageId);
	}

	public PageInstance getMainPage() {
		return mainPage;
	}

	/**
	 * The page on top of the stack; the main page before any is shown.
	 */
	public PageInstance getCurrentPage() {
		return pageStack.isEmpty() ? mainPage : pageStack.get(pageStack.size() - 1);
	}

	public String getCurrentPageId() {
		return getCurrentPage().getId();
	}

	public List<PageInstance> getPageStack() {
		return pageStack;
	}

	public DataBean getDataBean(String beanId) {
		return beans.get(beanId);
	}

	public void putDataBean(DataBean bean) {
		beans.put(bean.getId(), bean);
	}

	public void removeDataBean(String beanId) {
		beans.remove(beanId);
	}

	public void put(String name, Object value) {
		attributes.put(name, value);
	}

	public Object get(String name) {
		return attributes.get(name);
	}

	public AppBean getAppBean() {
		return (AppBean) mainPage.getDataBean();
	}

	public DataBean getResultsBean() {
		return getAppBean().getResultsBean();
	}
}
