package psdi.webclient.system.session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MaxMessage;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A user's web client session: the server session, the current app, the HTTP request being
 * served, the events the user sends, each handed to the public method it names, the long
 * operation an event runs, and the message boxes shown to the user.
 */
public class WebClientSession {
	private final MXSession mxSession;
	private AppInstance currentApp;
	private WebClientEvent currentEvent;
	private WebClientEvent originalEvent;
	private final List<String> messageBoxes = new ArrayList<String>();
	private HttpServletRequest request;
	private boolean longOpStarted;
	private boolean longOpRunning;
	private boolean longOpCompleted;
	private boolean warnings;

	public WebClientSession(MXSession mxSession) {
		this.mxSession = mxSession;
	}

	public MXSession getMXSession() {
		return mxSession;
	}

	public UserInfo getUserInfo() {
		return mxSession.getUserInfo();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public String getCurrentAppId() {
		return currentApp.getId();
	}

	/**
	 * The app's description in maxapps, else its name.
	 */
	public String getAppDesc(String app) throws MXException {
		String[] row = MXServer.getMXServer().query("select description from maxapps where app = ?", app.toUpperCase());
		return row == null ? app : row[0];
	}

	public AppInstance getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(AppInstance currentApp) {
		this.currentApp = currentApp;
	}

	public PageInstance getCurrentPage() {
		return currentApp.getCurrentPage();
	}

	public WebClientEvent getCurrentEvent() {
		return currentEvent;
	}

	public WebClientEvent getOriginalEvent() {
		return originalEvent;
	}

	/**
	 * Shows the message of the group and key, with its parameters, to the user.
	 */
	public void showMessageBox(String group, String key, String[] params) {
		messageBoxes.add(group + "#" + key + (params == null ? "" : " " + String.join(", ", params)));
	}

	/**
	 * Shows the message with its title; the type tells its buttons.
	 */
	public void showMessageBox(WebClientEvent event, String title, String message, int type) {
		messageBoxes.add(title + ": " + message);
	}

	public MaxMessage getMaxMessage(String group, String key) {
		return new MaxMessage(group, key);
	}

	public List<String> getMessageBoxes() {
		return messageBoxes;
	}

	/**
	 * After a search: with no rows in the results the user is told so.
	 */
	public static void checkResults(DataBean results, WebClientSession clientSession, AppInstance app)
			throws MXException, RemoteException {
		if (results.count() == 0)
			clientSession.showMessageBox("system", "norecords", null);
	}

	public boolean isAsyncEnabled() {
		return WebClientRuntime.getWebClientSystemProperty("webclient.async", "0").equals("1");
	}

	/**
	 * Calls the method the event names on its source component, else its source control, else that
	 * control's bean, else the bean with the target id; with none of these, the page of the app of
	 * that name is shown, else the page the event is sent to when it is not shown yet. The event is
	 * both the current and the original event; outside a long operation, it starts without one.
	 */
	public int handleEvent(WebClientEvent event) throws MXException, RemoteException {
		currentEvent = event;
		originalEvent = event;
		if (!longOpRunning)
			longOpStarted = longOpCompleted = warnings = false;
		ControlInstance control = event.getSourceControlInstance();
		Object[] targets = { event.getSourceComponentInstance(), control, control == null ? null : control.getDataBean(),
				currentApp.getDataBean(event.getTargetId()) };
		for (Object target : targets) {
			Integer ret = target == null ? null : invokeEventMethod(target, event.getType());
			if (ret != null)
				return ret;
		}
		String pageId = currentApp.getPage(event.getType()) != null ? event.getType() : event.getTargetId();
		PageInstance page = currentApp.getPage(pageId);
		if (page == null || currentApp.getPageStack().contains(page))
			return 0;
		loadPage(pageId);
		return 1;
	}

	public void loadDialog(String pageId) throws MXException, RemoteException {
		loadPage(pageId);
	}

	/**
	 * Runs the bean's method as the event's long operation. Called from within it: true, the long
	 * work is to be done now. Otherwise the method is called again as the long operation, and
	 * false; an error in it is shown to the user as a warning.
	 */
	public boolean runLongOp(Object bean, String methodName) throws MXException, RemoteException {
		if (longOpRunning)
			return true;
		longOpStarted = true;
		longOpRunning = true;
		try {
			invokeEventMethod(bean, methodName);
		} catch (MXException e) {
			warnings = true;
			messageBoxes.add(e.getMessage());
		} finally {
			longOpRunning = false;
			longOpCompleted = true;
		}
		return false;
	}

	public boolean hasLongOpStarted() {
		return longOpStarted;
	}

	public boolean hasLongOpCompleted() {
		return longOpCompleted;
	}

	public boolean hasWarnings() {
		return warnings;
	}

	/**
	 * Shows the page: it goes on top of the stack, its controls initialize, then its own bean. When
	 * the bean refuses, the page closes again.
	 */
	public void loadPage(String pageId) throws MXException, RemoteException {
		PageInstance page = currentApp.getPage(pageId);
		currentApp.getPageStack().add(page);
		page.broadcastEvent(new WebClientEvent("initialize", pageId, null, this));
		DataBean bean = currentApp.getDataBean(pageId);
		try {
			if (bean != null)
				bean.initialize();
		} catch (MXException e) {
			closePage(page);
			throw e;
		}
	}

	/**
	 * Takes the page off the stack, and the beans of the page and its controls with it; a page no
	 * longer on the stack stays as it is.
	 */
	public void closePage(PageInstance page) {
		if (currentApp.getPageStack().remove(page))
			removeDataBeans(page);
	}

	private void removeDataBeans(BaseInstance instance) {
		currentApp.removeDataBean(instance.getId());
		for (BaseInstance child : instance.getChildren())
			removeDataBeans(child);
	}

	/**
	 * Calls the target's public method without parameters of the given name: its int result, 1
	 * for another result, null when it has no such method.
	 */
	public static Integer invokeEventMethod(Object target, String name) throws MXException, RemoteException {
		Method method;
		try {
			method = target.getClass().getMethod(name);
		} catch (NoSuchMethodException e) {
			return null;
		}
		try {
			Object ret = method.invoke(target);
			return ret instanceof Integer ? (Integer) ret : 1;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof MXException)
				throw (MXException) cause;
			if (cause instanceof RemoteException)
				throw (RemoteException) cause;
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new MXSystemException("system", "event", cause);
		} catch (IllegalAccessException e) {
			throw new MXSystemException("system", "event", e);
		}
	}
}
