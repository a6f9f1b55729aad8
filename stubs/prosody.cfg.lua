-- The test XMPP server (stubs/servers.sh starts it): localhost:5222, domain localhost, no TLS,
-- plain SASL over the bare connection. Its data and log go to $PROSODY_DATA.
run_as_root = true
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
data_path = ENV_PROSODY_DATA
log = { info = ENV_PROSODY_DATA .. "/prosody.log" }
plugin_paths = { CFG_CONFIGDIR }
modules_enabled = { "roster", "saslauth", "disco", "ping" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "userathost"
storage = "internal"
certificates = ENV_PROSODY_DATA

VirtualHost "localhost"
