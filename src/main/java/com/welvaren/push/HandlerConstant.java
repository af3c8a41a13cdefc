/*
 * These keys mark a received or a tapped notification inside act=log data.
 */
package com.welvaren.push;

/**
 * The event names that InfoManager.sendLog reports.
 */
public class HandlerConstant {

	public static final String NAME_NOTIFY_RECEIVE = "notify_receive";
	public static final String NAME_NOTIFY_CLICK = "notify_click";
}
