/*
 * Call-state and call-direction values shared by the dialer code.
 */
package com.welmevik.dialer;

public class Consts {

	public enum CallState {
		UA_STATE_IDLE,
		UA_STATE_INCALL
	}

	public enum CallType {
		INCOMINGCALL,
		OUTGOINGCALL,
		MISSEDCALL
	}
}
