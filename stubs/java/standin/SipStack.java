// Stand-in for the native SIP user agent of the real app: a telephony engine, not rebuilt here.
// UAControl drives it (account, network, calls, shut-down) and it reports back, as messages with
// a name and attributes, the registration state ("Registration", State registered/unregistered)
// and the call state ("CallState", State incall/idle). Registered only with server, user and
// password given and the network up. No SIP traffic goes out.
package standin;

import java.util.HashMap;
import java.util.Map;

public class SipStack {

    public interface Listener {
        void onMessage(Message msg);
    }

    public static class Message {
        private final String name;
        private final Map<String, String> attributes = new HashMap<String, String>();

        public Message(String name) {
            this.name = name;
        }

        public Message with(String attribute, String value) {
            attributes.put(attribute, value);
            return this;
        }

        public String getName() {
            return name;
        }

        /** null for an absent attribute */
        public String getAttribute(String attribute) {
            return attributes.get(attribute);
        }
    }

    private final Listener listener;
    private String server, user, password;
    private boolean networkUp;
    private boolean registered;
    private String callee;
    private boolean running = true;

    public SipStack(Listener listener) {
        this.listener = listener;
    }

    public void register(String server, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;
        reportRegistration();
    }

    public void setNetwork(boolean up) {
        networkUp = up;
        if (!up) {
            hangup();
        }
        reportRegistration();
    }

    /** Places a call; false when it cannot go out (not registered, or a call is up). */
    public boolean call(String number) {
        if (!registered || callee != null || number == null || number.isEmpty()) {
            return false;
        }
        callee = number;
        listener.onMessage(new Message("CallState").with("State", "incall").with("Number", number));
        return true;
    }

    /** The call ends: hung up here or by the far end. */
    public void hangup() {
        if (callee != null) {
            String number = callee;
            callee = null;
            listener.onMessage(new Message("CallState").with("State", "idle").with("Number", number));
        }
    }

    public String getCallee() {
        return callee;
    }

    public void shutdown() {
        hangup();
        running = false;
        if (registered) {
            registered = false;
            listener.onMessage(new Message("Registration").with("State", "unregistered"));
        }
    }

    private void reportRegistration() {
        if (!running || server == null) {
            return;
        }
        registered = networkUp && notEmpty(server) && notEmpty(user) && notEmpty(password);
        listener.onMessage(new Message("Registration").with("State", registered ? "registered" : "unregistered"));
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
