/*
 * Stores the Application instance statically so other code can fetch it through getInstance.
 */
package com.belledor.textxposed;

import android.app.Application;

public class TextAide extends Application{

	private static  TextAide instance;

	@Override
	public void onCreate () {
		super.onCreate();
		instance = this;
	}

	public static TextAide getInstance() {
		return instance;
	}

}
