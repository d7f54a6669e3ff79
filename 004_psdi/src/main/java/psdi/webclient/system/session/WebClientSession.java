package psdi.webclient.system.session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A user's web client session: the server session, the current app, the events the user sends,
 * each handed to the public method it names, and the message boxes shown to the user.
 */
public class WebClientSession {
	private final MXSession mxSession;
	private AppInstance currentApp;
	private WebClientEvent currentEvent;
	private WebClientEvent originalEvent;
	private final List<String> messageBoxes = new ArrayList<String>();

	public WebClientSession(MXSession mxSession) {
		this.mxSession = mxSession;
	}

	public MXSession getMXSession() {
		return mxSession;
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
	 * control's bean, else the bean with the target id; with none of these, a page of the app of
	 * that name is shown. The event is both the current and the original event.
	 */
	public int handleEvent(WebClientEvent event) throws MXException, RemoteException {
		currentEvent = event;
		originalEvent = event;
		ControlInstance control = event.getSourceControlInstance();
		Object[] targets = { event.getSourceComponentInstance(), control, control == null ? null : control.getDataBean(),
				currentApp.getDataBean(event.getTargetId()) };
		for (Object target : targets) {
			Integer ret = target == null ? null : invokeEventMethod(target, event.getType());
			if (ret != null)
				return ret;
		}
		if (currentApp.getPage(event.getType()) == null)
			return 0;
		loadPage(event.getType());
		return 1;
	}

	/**
	 * Shows the page: it goes on top of the stack, its controls initialize, then its own bean.
	 */
	public void loadPage(String pageId) throws MXException, RemoteException {
		PageInstance page = currentApp.getPage(pageId);
		currentApp.getPageStack().add(page);
		page.broadcastEvent(new WebClientEvent("initialize", pageId, null, this));
		DataBean bean = currentApp.getDataBean(pageId);
		if (bean != null)
			bean.initialize();
	}

	/**
	 * Takes the top page off the stack, and its bean with it.
	 */
	public void closePage() {
		PageInstance page = currentApp.getPageStack().remove(currentApp.getPageStack().size() - 1);
		currentApp.removeDataBean(page.getId());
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
