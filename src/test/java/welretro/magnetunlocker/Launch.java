/*
 * Registers four shadow sensors on the Robolectric application, each with its own current draw and
 * a maximum range of 5. It then finds the package's launcher activity through the package manager,
 * runs it through setup and prints its window content as a text outline. The sensors are added
 * before the activity is built so that anything it looks up during setup finds them. print walks
 * the view tree depth first and writes one line per checkbox, button, non-empty text or slider,
 * marking views that are not on screen.
 */
package welretro.magnetunlocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the launcher on a Robolectric phone with a magnetometer, a proximity sensor,
 * a light sensor and an accelerometer, opens the app's launcher activity and prints its screen.
 * Run it with `mvn -q test -Dtest=Launch`; plain `mvn test` does not take it for a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		int[] types = {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER};
		// Matched to types by index; each value goes into the sensor's private mPower field, the
		// figure Sensor.getPower reports.
		float[] milliamps = {6.8f, 0.75f, 0.75f, 0.25f};
		for (int i = 0; i < types.length; i++) {
			Sensor sensor = ShadowSensor.newInstance(types[i]);
			ReflectionHelpers.setField(sensor, "mPower", milliamps[i]);
			shadowOf(sensor).setMaximumRange(5.0f);
			shadowOf(sensorManager).addSensor(sensor);
		}
		// If the manifest names no launcher activity, this intent is null and the next line
		// throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume and makes it visible, so the
		// printed state is the one a user first sees.
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// isShown is false when this view or any ancestor is not visible, so children of a hidden
		// panel also print as hidden.
		String hidden = view.isShown() ? "" : " (hidden)";
		// The order of tests matters: CheckBox extends Button, which extends TextView, so a
		// checkbox must be caught first or it would print as a button.
		if (view instanceof CheckBox) {
			CheckBox box = (CheckBox) view;
			System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText() + (box.isEnabled() ? "" : " (disabled)") + hidden);
		} else if (view instanceof Button) {
			System.out.println("<" + ((Button) view).getText() + ">" + (view.isEnabled() ? "" : " (disabled)") + hidden);
		} else if (view instanceof TextView) {
			// Empty texts print nothing, which keeps label-less views out of the outline.
			if (((TextView) view).length() > 0)
				System.out.println(((TextView) view).getText() + hidden);
		} else if (view instanceof SeekBar) {
			SeekBar bar = (SeekBar) view;
			System.out.println("  slider " + bar.getProgress() + " of " + bar.getMax() + hidden);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
