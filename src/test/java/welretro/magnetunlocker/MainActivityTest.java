/*
 * Checks the settings screen under Robolectric. Each test first gives the phone its sensors and
 * its saved "Common" settings through Phone, then builds MainActivity, because the screen reads
 * both while it is set up. Tests then act on views found by id and feed fake sensor events through
 * the shadow SensorManager. They read back what the screen did: its checkbox, slider and panel
 * states, its readout colours, its toasts, the activities it started and the commands it sent to
 * UnlockerService. The shadow queues are consumed in order, so each read sees only what came after
 * the last one.
 */
package welretro.magnetunlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private SensorManager sensorManager;
	/**
	 * Kept so tests can drive the rest of the lifecycle: recreate for a rotation, and pause, stop
	 * and destroy after a button press or back.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * The same file Phone.saveSettings writes, so a test reads back exactly what the screen saved.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("Common", Context.MODE_PRIVATE);
	}

	/**
	 * Settings are committed before the activity is built because it reads them during setup. With
	 * no pairs nothing is written, and the screen shows its defaults or what an earlier close in
	 * the same test saved.
	 */
	private void open(Object... pairs) {
		Phone.saveSettings(pairs);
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

	/**
	 * Looks only at the view's own visibility, not its parents', unlike isShown.
	 */
	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Uses the default sensor of the type, so the test must have added one through Phone; idling
	 * the main looper lets anything the listener posted run before the assertions.
	 */
	private void sense(int type, float... values) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button and lets the screen finish, as the phone does. */
	private void press(int id) {
		activity.findViewById(id).performClick();
		// The button itself must finish the screen; the lifecycle calls that follow let whatever
		// the screen does on closing run before the test reads preferences or service commands.
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	private String nextServiceAction() {
		// Takes the next queued service start off the shadow application, so each call consumes
		// one; null means the queue is empty.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null)
			return null;
		assertEquals(UnlockerService.class.getName(), intent.getComponent().getClassName());
		return intent.getAction();
	}

	@Test
	public void opensWithSavedSettingsAndDisablesMissingSensors() {
		// Proximity is left out so that its options must come up disabled.
		Phone.hasSensors(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER);
		open("Use proximity sensor", true, "Use light sensor", true, "Sensitivity", 40,
				"Sensitivity accelerometer", 1200, "Write log file", true, "Delay lock", 5);

		// Nothing saved "Use magnetic sensor", yet the box is checked: its default is on, as
		// startSavesSettingsAndStartsTheService also shows.
		assertTrue(box(R.id.CheckBoxMagnetic).isChecked());
		assertTrue(box(R.id.CheckBoxLight).isChecked());
		assertTrue(box(R.id.CheckBoxWriteLog).isChecked());
		assertFalse(box(R.id.CheckBoxAccelerometer).isChecked());
		assertEquals(40, bar(R.id.SeekBarSensitivity).getProgress());
		// The accelerometer bar does not show the saved figure as it is: a saved 1200 appears as
		// 700, and startSavesSettingsAndStartsTheService turns a progress of 700 back into 1200.
		assertEquals(700, bar(R.id.SeekBarSensitivityAccelerometer).getProgress());
		assertEquals(5, bar(R.id.SeekBarDelayLock).getProgress());
		// The 1.5 mA comes from the mPower that Phone.hasSensors sets; the missing proximity
		// sensor gets a label with no current.
		assertEquals("Magnetic field sensor (1.5 mA)", text(R.id.textViewMagnetic).getText().toString());
		assertEquals("Proximity sensor", text(R.id.textViewProximity).getText().toString());
		// No proximity sensor: its options are unchecked and disabled, and its panel is hidden.
		assertFalse(box(R.id.CheckBoxProximity).isChecked());
		assertFalse(box(R.id.CheckBoxProximity).isEnabled());
		assertFalse(box(R.id.CheckBoxProximityLock).isEnabled());
		assertFalse(shown(R.id.linearLayoutProximity));
		assertTrue(shown(R.id.linearLayoutMagnetic));
		assertTrue(shown(R.id.linearLayoutLight));
		// The accelerometer is present, but its box is unchecked, so its panel stays hidden:
		// panels follow their boxes as well as the hardware.
		assertFalse(shown(R.id.linearLayoutAccelerometer));
		assertTrue(activity.findViewById(R.id.ButtonStart).isEnabled());

		ViewGroup main = (ViewGroup) activity.findViewById(R.id.linearLayoutMain);
		// The banner AdView is appended as the last child of the main layout.
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
		// Opening the screen also brings up UnlockActivity and sends the service one ACTION_STOP.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UnlockActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(UnlockerService.ACTION_STOP, nextServiceAction());

		// Turning the phone destroys the screen without finishing it: it must stop listening.
		controller.recreate();
		// activity still holds the old instance, since controller.get is not read again, so this
		// checks that the destroyed screen unregistered itself.
		assertFalse(shadowOf(sensorManager).hasListener(activity));
	}

	@Test
	public void readoutsShowValuesRedAtOrAboveThreshold() {
		Phone.hasAllSensors();
		open("Use proximity sensor", true, "Use light sensor", true);
		int plain = activity.getResources().getColor(android.R.color.primary_text_light);

		// The reading (0, 0, -75) shows as 75, without a sign, and is red at the default magnetic
		// sensitivity.
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, -75f);
		sense(Sensor.TYPE_PROXIMITY, 2f);
		sense(Sensor.TYPE_LIGHT, 300f);
		assertEquals("75", text(R.id.TextViewMagnetValue).getText().toString());
		assertEquals(Color.RED, text(R.id.TextViewMagnetValue).getCurrentTextColor());
		assertEquals("2", text(R.id.TextViewProximityValue).getText().toString());
		assertEquals(plain, text(R.id.TextViewProximityValue).getCurrentTextColor());
		// 300 meets the default light threshold of 300 and so is red, while a proximity of 2 stays
		// plain at the default setting of 10.
		assertEquals("300", text(R.id.TextViewLightValue).getText().toString());
		assertEquals(Color.RED, text(R.id.TextViewLightValue).getCurrentTextColor());
	}

	@Test
	public void readoutThresholdsFollowTheSeekBars() {
		Phone.hasAllSensors();
		open("Use proximity sensor", true, "Use light sensor", true);
		int plain = activity.getResources().getColor(android.R.color.primary_text_light);
		// The thresholds follow the bars at once, without reopening the screen.
		bar(R.id.SeekBarSensitivity).setProgress(30);
		bar(R.id.SeekBarSensitivityProximity).setProgress(8);
		bar(R.id.SeekBarSensitivityLight).setProgress(301);

		// With the magnetic bar at 30, the change to red falls between 84 and 85.
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 84f);
		assertEquals(plain, text(R.id.TextViewMagnetValue).getCurrentTextColor());
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 85f);
		assertEquals(Color.RED, text(R.id.TextViewMagnetValue).getCurrentTextColor());
		// A proximity of 2, plain at the default setting, turns red once the bar is 8.
		sense(Sensor.TYPE_PROXIMITY, 2f);
		assertEquals(Color.RED, text(R.id.TextViewProximityValue).getCurrentTextColor());
		// Light compares with the bar directly: 300 is red at the default 300 but plain once the
		// bar is 301.
		sense(Sensor.TYPE_LIGHT, 300f);
		assertEquals(plain, text(R.id.TextViewLightValue).getCurrentTextColor());
	}

	/** The screen times the shake by the wall clock, so the samples are really some time apart. */
	private void shake(long afterMillis, float sum) throws InterruptedException {
		Thread.sleep(afterMillis);
		sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, sum);
	}

	@Test
	public void fastShakeShowsAccelerometerOk() throws InterruptedException {
		Phone.hasAllSensors();
		open("Use accelerometer sensor", true);
		// The first sample only sets the base the next one is measured against, so it shows no
		// toast.
		shake(0, 9.8f);
		assertNull(ShadowToast.getLatestToast());
		// 1000 over 150 ms to 6 s is over 1600, above the default threshold of 1500.
		shake(150, 1009.8f);
		assertEquals(activity.getString(R.string.AccelerometerOK), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void slowOrUncheckedShakesShowNothing() throws InterruptedException {
		Phone.hasAllSensors();
		open("Use accelerometer sensor", true, "Sensitivity accelerometer", 1000);
		shake(0, 9.8f);
		// 5 over 150 ms or more is at most 333, under the saved threshold of 1000.
		shake(150, 14.8f);
		assertEquals(0, ShadowToast.shownToastCount());
		// Once the box is unchecked, even a jump of about 985 within 150 ms, far over the
		// threshold, shows nothing.
		box(R.id.CheckBoxAccelerometer).setChecked(false);
		shake(150, 1000f);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void changingOptionsTogglesPanelsAdminAndStart() {
		Phone.hasAllSensors();
		open("Use magnetic sensor", false);
		// Drains whatever open queued for a result, so the later read sees only the request the
		// checkbox makes.
		shadowOf(activity).getNextStartedActivityForResult();
		// With no lock or unlock option on, Start is disabled.
		assertFalse(activity.findViewById(R.id.ButtonStart).isEnabled());
		assertFalse(shown(R.id.linearLayoutProximity));

		// A lock option shows the proximity panel, enables Start and asks for DeviceAdmin to
		// become the device admin.
		box(R.id.CheckBoxProximityLock).setChecked(true);
		assertTrue(shown(R.id.linearLayoutProximity));
		assertTrue(activity.findViewById(R.id.ButtonStart).isEnabled());
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		ComponentName admin = new ComponentName(app, DeviceAdmin.class);
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin is made active so that unchecking the last lock option can be seen removing
		// it.
		shadowOf(dpm).setActiveAdmin(admin);
		box(R.id.CheckBoxProximityLock).setChecked(false);
		assertFalse(dpm.isAdminActive(admin));
		assertFalse(shown(R.id.linearLayoutProximity));
		assertFalse(activity.findViewById(R.id.ButtonStart).isEnabled());
	}

	@Test
	public void lockOptionsAskForAdminAndTriggersEnableStart() {
		Phone.hasAllSensors();
		int[] locks = {R.id.CheckBoxMagneticLock, R.id.CheckBoxLightLock, R.id.CheckBoxLockByDock, R.id.CheckBoxLockByPowerOff};
		int[] unlocks = {R.id.CheckBoxLight, R.id.CheckBoxAccelerometer, R.id.CheckBoxUnlockByDeskDock,
				R.id.CheckBoxUnlockByCarDock, R.id.CheckBoxUnlockByPowerOn, R.id.CheckBoxProximity};
		// Keyguard, log and reboot are on, yet Start stays disabled, so none of them counts as a
		// trigger.
		open("Use magnetic sensor", false, "Use keyguard", true, "Write log file", true, "Start after reboot", true);
		shadowOf(activity).getNextStartedActivityForResult();
		assertFalse(activity.findViewById(R.id.ButtonStart).isEnabled());
		// Each lock option is checked alone and then unchecked, so the enabled Start and the admin
		// request come from that one option.
		for (int id : locks) {
			box(id).setChecked(true);
			assertTrue(activity.findViewById(R.id.ButtonStart).isEnabled());
			assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
					shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
			box(id).setChecked(false);
		}
		for (int id : unlocks) {
			box(id).setChecked(true);
			assertTrue(activity.findViewById(R.id.ButtonStart).isEnabled());
			// Unlock options enable Start but ask for no device admin.
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			box(id).setChecked(false);
		}
		// With every option off again, Start and the sensor panels return to their opening state.
		assertFalse(activity.findViewById(R.id.ButtonStart).isEnabled());
		assertFalse(shown(R.id.linearLayoutMagnetic) || shown(R.id.linearLayoutLight) || shown(R.id.linearLayoutAccelerometer));
	}

	@Test
	public void startSavesSettingsAndStartsTheService() {
		Phone.hasAllSensors();
		open();
		// Consumes the ACTION_STOP sent on opening, so the next read is the command from Start.
		assertEquals(UnlockerService.ACTION_STOP, nextServiceAction());
		box(R.id.CheckBoxUnlockByPowerOn).setChecked(true);
		box(R.id.CheckBoxKeyguard).setChecked(true);
		bar(R.id.SeekBarSensitivityAccelerometer).setProgress(700);
		bar(R.id.SeekBarTimeOut).setProgress(800);

		press(R.id.ButtonStart);
		SharedPreferences saved = prefs();
		assertTrue(saved.getBoolean("Unlock by power on", false));
		assertTrue(saved.getBoolean("Use keyguard", false));
		// The magnetic default of on is written out even though no test set it.
		assertTrue(saved.getBoolean("Use magnetic sensor", false));
		// The progress of 700 is saved as 1200, the reverse of the mapping checked on opening.
		assertEquals(1200, saved.getInt("Sensitivity accelerometer", 0));
		assertEquals(800, saved.getInt("Timeout", 0));
		assertEquals(UnlockerService.ACTION_START, nextServiceAction());
	}

	@Test
	public void stopSavesDefaultsThatReopenUnchanged() {
		Phone.hasAllSensors();
		open();
		box(R.id.CheckBoxrunOnReboot).setChecked(true);
		press(R.id.ButtonStop);
		SharedPreferences saved = prefs();
		assertTrue(saved.getBoolean("Start after reboot", false));
		assertEquals(25, saved.getInt("Sensitivity", 0));
		assertEquals(10, saved.getInt("Proximity sensitivity", 0));
		assertEquals(300, saved.getInt("Sensitivity light", 0));
		assertEquals(1500, saved.getInt("Sensitivity accelerometer", 0));
		assertEquals(500, saved.getInt("Timeout", 0));
		assertEquals(3, saved.getInt("Delay lock", 0));
		assertEquals(UnlockerService.ACTION_STOP, nextServiceAction());
		// Only one ACTION_STOP is queued in all, the one that opening sends, so the Stop button
		// starts no further service command.
		assertNull(nextServiceAction());

		// Reopening reads what Stop saved, so the reboot box comes back checked.
		open();
		assertTrue(box(R.id.CheckBoxrunOnReboot).isChecked());
		// Back closes the screen without Start or Stop; the saved setting survives, and again only
		// the ACTION_STOP sent on opening is queued.
		activity.onBackPressed();
		controller.pause().stop().destroy();
		assertTrue(prefs().getBoolean("Start after reboot", false));
		assertEquals(UnlockerService.ACTION_STOP, nextServiceAction());
		assertNull(nextServiceAction());
	}
}
