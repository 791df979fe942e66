// Stand-in for the app engine's web view, which runs the web app's JavaScript: here it only holds the app's Context.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

	private final Context context;

	public UZWebView(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
