package welretro.magnetunlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final int RED = 0xffff0000;

	private Application app;
	private SensorManager sensorManager;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		SystemClock.setCurrentTimeMillis(1_000_000);
	}

	private void phoneHas(int... types) {
		for (int type : types) {
			Sensor sensor = ShadowSensor.newInstance(type);
			ReflectionHelpers.setField(sensor, "mPower", 1.5f);
			shadowOf(sensor).setMaximumRange(5.0f);
			shadowOf(sensorManager).addSensor(sensor);
		}
	}

	private void phoneHasAll() {
		phoneHas(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER);
	}

	private static void save(SharedPreferences.Editor editor, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean)
				editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else
				editor.putInt((String) pairs[i], (Integer) pairs[i + 1]);
		}
		editor.commit();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("Common", Context.MODE_PRIVATE);
	}

	private void open(Object... pairs) {
		save(prefs().edit(), pairs);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private CheckBox box(int id) {
		return (CheckBox) activity.findViewById(id);
	}

	private SeekBar bar(int id) {
		return (SeekBar) activity.findViewById(id);
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void sense(int type, long atMillis, float... values) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(atMillis * 1_000_000L).build(), sensor);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button and lets the screen finish, as the phone does. */
	private void press(int id) {
		activity.findViewById(id).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	private String nextServiceAction() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null)
			return null;
		assertEquals(UnlockerService.class.getName(), intent.getComponent().getClassName());
		return intent.getAction();
	}

	@Test
	public void opensWithSavedSettingsAndDisablesMissingSensors() {
		phoneHas(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER);
		open("Use proximity sensor", true, "Use light sensor", true, "Sensitivity", 40,
				"Sensitivity accelerometer", 1200, "Write log file", true, "Delay lock", 5);

		assertTrue(box(R.id.CheckBoxMagnetic).isChecked());
		assertTrue(box(R.id.CheckBoxLight).isChecked());
		assertTrue(box(R.id.CheckBoxWriteLog).isChecked());
		assertFalse(box(R.id.CheckBoxAccelerometer).isChecked());
		assertEquals(40, bar(R.id.SeekBarSensitivity).getProgress());
		assertEquals(700, bar(R.id.SeekBarSensitivityAccelerometer).getProgress());
		assertEquals(5, bar(R.id.SeekBarDelayLock).getProgress());
		assertEquals("Magnetic field sensor (1.5 mA)", text(R.id.textViewMagnetic).getText().toString());
		assertEquals("Proximity sensor", text(R.id.textViewProximity).getText().toString());
		// No proximity sensor: its options are unchecked and disabled, and its panel is hidden.
		assertFalse(box(R.id.CheckBoxProximity).isChecked());
		assertFalse(box(R.id.CheckBoxProximity).isEnabled());
		assertFalse(box(R.id.CheckBoxProximityLock).isEnabled());
		assertFalse(shown(R.id.linearLayoutProximity));
		assertTrue(shown(R.id.linearLayoutMagnetic));
		assertTrue(shown(R.id.linearLayoutLight));
		assertFalse(shown(R.id.linearLayoutAccelerometer));
		assertTrue(activity.findViewById(R.id.ButtonStart).isEnabled());

		ViewGroup main = (ViewGroup) activity.findViewById(R.id.linearLayoutMain);
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UnlockActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(UnlockerService.ACTION_STOP, nextServiceAction());
	}
}
