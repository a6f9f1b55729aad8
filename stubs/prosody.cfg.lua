-- The test XMPP server (stubs/servers.sh starts it) on 127.0.0.1:5222. Domain localhost offers
-- TLS with the self-signed certificate that servers.sh makes; domain 127.0.0.1 leaves out mod_tls,
-- so it offers none. Both allow plain SASL. Its data, certificate and log go to $PROSODY_DATA.
run_as_root = true
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
data_path = ENV_PROSODY_DATA
log = { info = ENV_PROSODY_DATA .. "/prosody.log" }
plugin_paths = { CFG_CONFIGDIR }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "userathost"
storage = "internal"
certificates = ENV_PROSODY_DATA

VirtualHost "localhost"
VirtualHost "127.0.0.1"
modules_disabled = { "tls" }
