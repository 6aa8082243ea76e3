/*
 * Receives engine events that Yfnet forwards, except the proxy-port event, as an id plus a string
 * parameter.
 */
package com.dravilix.net;

public interface IYfCallBack {
	final static int CALLBACK_ID_TASK_FINISHED = 0;
	/**
	 * Before forwarding this id, Yfnet closes any live channel it has open.
	 */
	final static int CALLBACK_ID_LIVE_P2P_NOT_SUPPORT = 1004;
	
	public void CallBack(int unCallBackId, String strParam);
}
