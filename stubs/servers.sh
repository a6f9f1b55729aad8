#!/usr/bin/env bash
# Starts the test servers, runs the given command, then stops them: prosody (XMPP, localhost:5222,
# users 1001 and 1002, with TLS; 1001 also on domain 127.0.0.1, without TLS) and nginx (HTTP,
# 127.0.0.1:80), each with its data in a fresh temporary folder.
# Usage: stubs/servers.sh COMMAND [ARGS...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
data=$(mktemp -d)
export PROSODY_DATA=$data/prosody
mkdir -p "$PROSODY_DATA" "$data/nginx/www/upload" "$data/nginx/body"

prosodyctl --config "$here/prosody.cfg.lua" register 1001 localhost pass1001
prosodyctl --config "$here/prosody.cfg.lua" register 1002 localhost pass1002
prosodyctl --config "$here/prosody.cfg.lua" register 1001 127.0.0.1 pass1001
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=localhost \
    -keyout "$PROSODY_DATA/localhost.key" -out "$PROSODY_DATA/localhost.crt" 2>/dev/null
prosody --config "$here/prosody.cfg.lua" -F > "$data/prosody.out" 2>&1 &
prosody_pid=$!
nginx -p "$data/nginx/" -e "$data/nginx/error.log" -c "$here/nginx.conf" &
nginx_pid=$!

stop() {
    kill "$prosody_pid" "$nginx_pid" 2>/dev/null
    wait "$prosody_pid" "$nginx_pid" 2>/dev/null
    rm -rf "$data"
}
trap stop EXIT

for i in $(seq 50); do
    if grep -q "Activated service 'c2s'" "$PROSODY_DATA/prosody.log" 2>/dev/null \
        && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
        break
    fi
    if [ "$i" = 50 ]; then
        echo "servers did not start" >&2
        cat "$data/prosody.out" "$PROSODY_DATA/prosody.log" "$data/nginx/error.log" >&2
        exit 1
    fi
    sleep 0.2
done

"$@"
