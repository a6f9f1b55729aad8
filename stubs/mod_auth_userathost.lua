-- Part of the test XMPP server (stubs/servers.sh): prosody's plain account store, where a SASL
-- user name "user@<this host>" stands for "user", the form the app logs in with.
local nodeprep = require "util.encodings".stringprep.nodeprep;
local new_sasl = require "util.sasl".new;

local host = module.host;
local accounts = module:open_store("accounts");
local provider = {};

function provider.get_password(username)
	return (accounts:get(username) or {}).password;
end

function provider.test_password(username, password)
	return password ~= nil and provider.get_password(username) == password or nil;
end

function provider.set_password(username, password)
	local account = accounts:get(username);
	if not account then
		return nil, "Account not available.";
	end
	account.password = password;
	return accounts:set(username, account);
end

function provider.user_exists(username)
	return accounts:get(username) ~= nil or nil;
end

function provider.users()
	return accounts:users();
end

function provider.create_user(username, password)
	return accounts:set(username, { password = password });
end

function provider.delete_user(username)
	return accounts:set(username, nil);
end

function provider.get_sasl_handler()
	local suffix = "@" .. host;
	return new_sasl(host, {
		nodeprep = function(name)
			if name:sub(-#suffix) == suffix then
				name = name:sub(1, -#suffix - 1);
			end
			return nodeprep(name);
		end;
		plain = function(_, username)
			local password = provider.get_password(username);
			if not password then
				return "", nil;
			end
			return password, true;
		end;
	});
end

module:provides("auth", provider);
