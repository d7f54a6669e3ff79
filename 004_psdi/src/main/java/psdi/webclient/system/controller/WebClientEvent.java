package psdi.webclient.system.controller;

import java.util.Map;

import psdi.webclient.system.session.WebClientSession;

/**
 * An event of the given type sent to the control, component or bean with the target id, with a
 * value (a Map when it carries named parameters) and a row. Its source is looked up on the page
 * shown when it is made, or on the page of the target id when that page is on the stack.
 */
public class WebClientEvent {
	private final String type;
	private final String targetId;
	private final Object value;
	private final WebClientSession clientSession;
	private int row = -1;
	private int messageReturn = -1;
	private ComponentInstance sourceComponent;
	private ControlInstance sourceControl;

	public WebClientEvent(String type, String targetId, Object value, WebClientSession clientSession) {
		this.type = type;
		this.targetId = targetId;
		this.value = value;
		this.clientSession = clientSession;
		PageInstance page = clientSession == null || clientSession.getCurrentApp() == null ? null : clientSession.getCurrentPage();
		if (page != null && clientSession.getCurrentApp().getPageStack().contains(clientSession.getCurrentApp().getPage(targetId)))
			page = clientSession.getCurrentApp().getPage(targetId);
		if (page != null) {
			sourceComponent = page.getComponentInstance(targetId);
			sourceControl = sourceComponent != null ? sourceComponent.getControl() : page.getControlInstance(targetId);
		}
	}

	public String getType() {
		return type;
	}

	public String getTargetId() {
		return targetId;
	}

	public Object getValue() {
		return value;
	}

	public WebClientSession getWebClientSession() {
		return clientSession;
	}

	public Object getParameter(String name) {
		return value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	/**
	 * The user's answer to the question the event asked, -1 before it is answered.
	 */
	public int getMessageReturn() {
		return messageReturn;
	}

	public void setMessageReturn(int messageReturn) {
		this.messageReturn = messageReturn;
	}

	public ControlInstance getSourceControlInstance() {
		return sourceControl;
	}

	public ComponentInstance getSourceComponentInstance() {
		return sourceComponent;
	}
}
