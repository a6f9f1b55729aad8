/*
 * Wraps one SipStack and is its listener. Each message the stack reports first updates the tracked
 * call state when its name is CallState, then is handed, wrapped in a CallInfo, to the Command
 * registered under the message's name; messages with no command end there.
 */
package com.welmevik.dialer;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import standin.SipStack;

/**
 * Drives the SIP user agent and runs, for each message it reports, the Command registered for
 * that message's name. It keeps the call state that the agent reports.
 */
public class UAControl implements SipStack.Listener {

	public static class CallInfo {
		public SipStack.Message msg;

		CallInfo(SipStack.Message msg) {
			this.msg = msg;
		}
	}

	private final SipStack stack = new SipStack(this);
	/**
	 * Keyed by message name; the constructor registers only Registration.
	 */
	private final Map<String, Command> commands = new HashMap<String, Command>();
	/**
	 * volatile so a write in onMessage is seen by getCallstate callers on other threads.
	 */
	private volatile Consts.CallState callState = Consts.CallState.UA_STATE_IDLE;

	public UAControl() {
		commands.put("Registration", new RegisterCall());
	}

	public void register(String server, String user, String password) {
		stack.register(server, user, password);
	}

	public void setNetwork(boolean up) {
		stack.setNetwork(up);
	}

	public boolean makeCall(String number) {
		return stack.call(number);
	}

	public void shutdown() {
		stack.shutdown();
	}

	SipStack getStack() {
		return stack;
	}

	public Consts.CallState getCallstate() {
		return callState;
	}

	@Override
	public void onMessage(SipStack.Message msg) {
		if ("CallState".equals(msg.getName())) {
			// Any State other than "idle", including a missing attribute, counts as in call.
			callState = "idle".equals(msg.getAttribute("State"))
					? Consts.CallState.UA_STATE_IDLE : Consts.CallState.UA_STATE_INCALL;
		}
		Command command = commands.get(msg.getName());
		if (command != null) {
			command.execute(new CallInfo(msg));
		}
	}

	public static void broadcastMsg(String action, Bundle extras) {
		SipService service = SipService.getService();
		// With no running service the broadcast is dropped.
		if (service != null) {
			Intent intent = new Intent(action);
			intent.putExtras(extras);
			service.sendBroadcast(intent);
		}
	}
}
