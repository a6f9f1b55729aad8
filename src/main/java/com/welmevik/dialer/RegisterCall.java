package com.welmevik.dialer;

import android.os.Bundle;

/**
 * Sets the service's registration flag from the message's "State" attribute; a missing attribute
 * changes nothing and broadcasts nothing.
 */
class RegisterCall extends Command {
	public void execute( UAControl.CallInfo callInfo) {
		String regstatus = callInfo.msg.getAttribute("State");
		
		if( regstatus != null) {
		
		
			// Matched case-insensitively; any other State value counts as not registered.
			if( regstatus.equalsIgnoreCase("registered")) {
				/**
				 * we donot have and registered status hence lets notify UI
				 */
				if( SipService.getService() != null && ! SipService.getService().isRegistered()) {
					// REG_STATUS is sent only when the flag flips, so repeated identical states
					// broadcast once.
					SipService.getService().setRegStatus("Registered");
					SipService.getService().setRegistered( true);
					
					Bundle b = new Bundle();
					
					b.putString("RegStatus", "Registered");
					UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.REG_STATUS", b);
				}
			}
			else {
				/**
				 * we have notified and user is registered hence lets notify UI
				 */
				if( SipService.getService() != null && SipService.getService().isRegistered()) {
					SipService.getService().setRegStatus("Not Registered");
					SipService.getService().setRegistered( false);
					
					Bundle b = new Bundle();
					b.putString("RegStatus", "Not Registered");
					
					UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.REG_STATUS", b);
				}
			}
			
			/**
			 * lets stop the progress dialog with the current status
			 */
			if( SipService.getService() != null) {
				// Sent on every State message while the service exists, even when no flip
				// occurred.
				Bundle b = new Bundle();
				if( regstatus.equalsIgnoreCase("registered")) {
					b.putString("RegStatus", "Registered");
				}
				else {
					b.putString("RegStatus", "Not Registered");
				}
				UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG", b);
			}
		}
		
		
	}
}
