/*
 * Android entry activity that hides the title bar and shows a MainView as its whole content;
 * startActivity launches another package's Main activity by explicit component name and then
 * closes this one.
 */
package com.braronia.dnasdw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Main extends Activity implements ralrarex.android.ui.AppUpdater.Host {
	MainView mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mView = new MainView(this);
		setContentView(mView);
	}

	public void startActivity() {
		Intent i = new Intent();
		i.setComponent(new ComponentName("net.kairosoft.android.pyramid_ja","net.kairosoft.android.pyramid_ja.Main"));
		startActivity(i);
		finish();
	}
	
}
