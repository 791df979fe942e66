// Stand-in for the app engine's module context: one JavaScript call, its argument object and its
// callback function(ret, err).
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

	/** The JavaScript callback function(ret, err); delete false keeps it for more replies. */
	public interface Callback {
		void reply(JSONObject ret, JSONObject err, boolean delete);
	}

	private final JSONObject args;
	private final Callback callback;

	public UZModuleContext(JSONObject args, Callback callback) {
		this.args = args;
		this.callback = callback;
	}

	/** True when the key is missing or null. */
	public boolean isNull(String name) {
		return args.isNull(name);
	}

	public String optString(String name) {
		return args.optString(name);
	}

	public int optInt(String name) {
		return args.optInt(name);
	}

	public void success(JSONObject ret, boolean delete) {
		callback.reply(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		callback.reply(ret, err, delete);
	}
}
