package com.welmevik.dialer;

/**
 * What UAControl runs for a message of the SIP stack.
 */
abstract class Command {
	public abstract void execute(UAControl.CallInfo callInfo);
}
