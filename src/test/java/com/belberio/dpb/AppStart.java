/*
 * A single JUnit method: it starts the numbers server, resolves the launcher activity from the
 * package manager, builds it through create, start and resume, and prints its class name, its
 * chronometer text and every button on its window.
 */
package com.belberio.dpb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import numbersserver.NumbersServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the manifest's launcher activity in its host (Robolectric)
 * and prints what the main screen shows, with the numbers server stand-in up. Not part of the
 * test run (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		NumbersServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belberio.dpb");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName());
		System.out.println("Status: " + ((TextView) screen.findViewById(R.id.chronometer)).getText());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof Button) {
			Button button = (Button) view;
			// Each button is printed under its resource entry name, so every button on the window
			// needs an id.
			String name = button.getResources().getResourceEntryName(button.getId());
			System.out.println("Button " + name + ": " + button.getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Depth first over the view tree; group views themselves print nothing, only the
			// buttons inside them.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
