/*
 * Runs UnlockerService under Robolectric's ServiceController and checks when it unlocks and locks.
 * setUp gives the phone all four sensors and moves the clock on. Each test saves its settings and
 * starts the service, then feeds it sensor events, broadcasts and clock advances, all through the
 * main looper. Results are read from what the service leaves behind: a started UnlockActivity
 * means an unlock, a locked keyguard means a lock, and the shadows report which sensor listeners,
 * receivers, wake lock and foreground notification it holds. Tests that expect a lock make the
 * device admin active first.
 */
package welretro.magnetunlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class UnlockerServiceTest {
	private Application app;
	private SensorManager sensorManager;
	private KeyguardManager keyguard;
	/**
	 * Kept so that send can hand the same running service further commands.
	 */
	private ServiceController<UnlockerService> controller;
	private UnlockerService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		Phone.hasAllSensors();
		// Robolectric's clock starts near 0, within the unlock timeout of the service's last action.
		later(10_000);
	}

	/**
	 * Settings are saved before create so that the service reads them when it starts; the start id
	 * is 1.
	 */
	private void start(Object... pairs) {
		Phone.saveSettings(pairs);
		Intent intent = new Intent(app, UnlockerService.class).setAction(UnlockerService.ACTION_START);
		controller = Robolectric.buildService(UnlockerService.class, intent).create().startCommand(0, 1);
		service = controller.get();
	}

	/** Sends the running service another command, as a second startService does. */
	private void send(String action) {
		// withIntent reuses the service instance, so this reaches the running service as a new
		// command with start id 2.
		controller.withIntent(new Intent(app, UnlockerService.class).setAction(action)).startCommand(0, 2);
	}

	/**
	 * Without this the service does not lock, as lockWaitsForAnActiveDeviceAdmin shows.
	 */
	private void activeAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
	}

	/**
	 * Moves Robolectric's clock on and runs every delayed task due in that time; the service's
	 * lock delay and unlock timeout are measured on this clock.
	 */
	private void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcasts are delivered through the main looper, so idling runs the receivers before
		// the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcast(String action) {
		broadcast(new Intent(action));
	}

	private void dock(int state) {
		broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
	}

	private Sensor sensor(int type) {
		return sensorManager.getDefaultSensor(type);
	}

	private boolean listens(int type) {
		// Checks the service's listener on this one sensor, not just any listener.
		return shadowOf(sensorManager).hasListener(service, sensor(type));
	}

	/**
	 * The timestamp is in nanoseconds; the shorter form stamps the event with the current elapsed
	 * realtime.
	 */
	private void sense(int type, long nanos, float... values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor(type))
				.setValues(values).setTimestamp(nanos).build(), sensor(type));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sense(int type, float... values) {
		sense(type, SystemClock.elapsedRealtimeNanos(), values);
	}

	/** True when the service brought up UnlockActivity, as it does to unlock. */
	private boolean unlocked() {
		// Takes one started activity off the queue, so each unlock is counted once, and a second
		// call without a new unlock returns false.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null)
			return false;
		assertEquals(UnlockActivity.class.getName(), intent.getComponent().getClassName());
		// A service can start an activity only with FLAG_ACTIVITY_NEW_TASK, since it has no task
		// of its own.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return true;
	}

	/** True when DevicePolicyManager.lockNow has locked the phone. */
	private boolean locked() {
		return keyguard.isKeyguardLocked();
	}

	/** Asserts that the lock comes after the 3 s default delay, and not before. */
	private void assertLocksAfterDelay() {
		// 2.9 s and then 0.2 s more bracket the 3000 ms delay: still unlocked at 2900 ms, locked
		// by 3100 ms.
		later(2_900);
		assertFalse(locked());
		later(200);
		assertTrue(locked());
	}

	@Test
	public void startReadsSettingsRegistersAndGoesForeground() {
		// Lock by power off needs the disconnect receiver and Unlock by cardock needs the dock
		// receiver, but with Unlock by power on unset nothing hears the connect.
		start("Lock by magnetic", true, "Lock by power off", true, "Unlock by cardock", true, "Use magnetic sensor", false);
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_DISCONNECTED)));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_DOCK_EVENT)));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
		assertEquals(R.string.app_name, shadowOf(service).getLastForegroundNotificationId());
		// Use magnetic sensor is off, yet the magnet listens with the screen on, because Lock by
		// magnetic makes it a lock sensor.
		assertTrue(listens(Sensor.TYPE_MAGNETIC_FIELD));
		assertFalse(listens(Sensor.TYPE_PROXIMITY));

		// A second start with the charger option off leaves no receiver that still hears the charger.
		Phone.saveSettings("Lock by power off", false);
		send(UnlockerService.ACTION_START);
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_DISCONNECTED)));
	}

	@Test
	public void magnetUnlocksWhenTakenAwayAndLocksWhenNear() {
		activeAdmin();
		start("Lock by magnetic", true);
		// -100 serves as the near reading the two-step order needs; 20 is far and unlocks, and 100
		// is near again and locks after the delay.
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, -100f);
		assertFalse(unlocked());
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 20f);
		assertTrue(unlocked());
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 100f);
		assertFalse(locked());
		assertLocksAfterDelay();
	}

	@Test
	public void unlockActivityWakesThePhoneAndClosesAfterHalfASecond() {
		UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		int flags = activity.getWindow().getAttributes().flags;
		int wanted = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		assertEquals(wanted, flags & wanted);
		// The activity finishes itself after half a second: not yet at 400 ms, done by 500 ms.
		later(400);
		assertFalse(activity.isFinishing());
		later(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void proximityUnlocksWhenUncoveredAndLocksWhenCovered() {
		activeAdmin();
		start("Use proximity sensor", true, "Use proximity lock", true);
		// The default 10 steps of 5% make 2.5 of the range of 5 the limit for covered.
		sense(Sensor.TYPE_PROXIMITY, 0f);
		assertFalse(unlocked());
		sense(Sensor.TYPE_PROXIMITY, 5f);
		assertTrue(unlocked());
		sense(Sensor.TYPE_PROXIMITY, 2f);
		assertLocksAfterDelay();
	}

	@Test
	public void lightUnlocksWhenBrightAndLocksWhenDark() {
		activeAdmin();
		start("Use light sensor", true, "Lock by light", true, "Use magnetic sensor", false);
		sense(Sensor.TYPE_LIGHT, 10f);
		assertFalse(unlocked());
		// 300 is bright at the default light threshold of 300 and 299 is dark, so the boundary
		// counts as bright.
		sense(Sensor.TYPE_LIGHT, 300f);
		assertTrue(unlocked());
		sense(Sensor.TYPE_LIGHT, 299f);
		assertLocksAfterDelay();
	}

	@Test
	public void lockWaitsForAnActiveDeviceAdmin() {
		start("Lock by light", true, "Use magnetic sensor", false);
		// Bright then dark locks in lightUnlocksWhenBrightAndLocksWhenDark, but with no active
		// admin nothing locks even after 5 s.
		sense(Sensor.TYPE_LIGHT, 1000f);
		sense(Sensor.TYPE_LIGHT, 0f);
		later(5_000);
		assertFalse(locked());
	}

	@Test
	public void sensorsNeedTheirOptionsAndTheTwoStepOrder() {
		activeAdmin();
		start("Use magnetic sensor", false, "Use proximity lock", true, "Use light sensor", true);
		// Screen on: the lock sensor alone listens.
		assertTrue(listens(Sensor.TYPE_PROXIMITY));
		assertFalse(listens(Sensor.TYPE_LIGHT));
		assertFalse(listens(Sensor.TYPE_MAGNETIC_FIELD));
		// Proximity locks only: covered then uncovered does not unlock.
		sense(Sensor.TYPE_PROXIMITY, 0f);
		sense(Sensor.TYPE_PROXIMITY, 5f);
		assertFalse(unlocked());
		broadcast(Intent.ACTION_SCREEN_OFF);
		// Light unlocks only: bright then dark does not lock, dark then bright unlocks.
		sense(Sensor.TYPE_LIGHT, 1000f);
		sense(Sensor.TYPE_LIGHT, 0f);
		later(5_000);
		assertFalse(locked());
		sense(Sensor.TYPE_LIGHT, 1000f);
		assertTrue(unlocked());
	}

	/**
	 * Event times come from atMillis in nanoseconds, so the service measures the shake from event
	 * timestamps and the test needs no real waiting, unlike the screen's wall-clock check.
	 */
	private void accelerate(long atMillis, float sum) {
		sense(Sensor.TYPE_ACCELEROMETER, atMillis * 1_000_000L, 0f, 0f, sum);
	}

	@Test
	public void shakeUnlocksWhileTheScreenIsOff() {
		start("Use accelerometer sensor", true, "Sensitivity accelerometer", 1500, "Use magnetic sensor", false);
		// With the screen on the accelerometer is not used; screen off registers it and takes a
		// wake lock.
		assertFalse(listens(Sensor.TYPE_ACCELEROMETER));
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(listens(Sensor.TYPE_ACCELEROMETER));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// The first sample, at 1 s, only sets the base.
		accelerate(1_000, 9.8f);
		// 40 over 200 ms is 2000, over the threshold of 1500.
		accelerate(1_200, 49.8f);
		assertTrue(unlocked());

		// A second without events registers the listener again.
		sensorManager.unregisterListener(service);
		later(1_000);
		assertTrue(listens(Sensor.TYPE_ACCELEROMETER));
		broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void shakeRules() {
		start("Use accelerometer sensor", true, "Sensitivity accelerometer", 1500, "Use magnetic sensor", false);
		broadcast(Intent.ACTION_SCREEN_OFF);
		accelerate(1_000, 9.8f);
		// 20 over 200 ms is 1000, under the threshold.
		accelerate(1_200, 29.8f);
		// 100 ms after the last sample is too soon to count.
		accelerate(1_300, 129.8f);
		assertFalse(unlocked());
	}

	@Test
	public void chargerUnlocksWhenConnectedAndLocksWhenDisconnected() {
		activeAdmin();
		start("Unlock by power on", true, "Lock by power off", true);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertTrue(unlocked());
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		assertLocksAfterDelay();
	}

	@Test
	public void dockActsUnderEachOfItsOptions() {
		activeAdmin();
		start("Unlock by deskdock", true, "Lock by dock", true);
		// Under Unlock by deskdock a car dock does nothing, while the low-end desk dock counts as
		// a desk; undocking locks because Lock by dock is set.
		dock(Intent.EXTRA_DOCK_STATE_CAR);
		assertFalse(unlocked());
		dock(Intent.EXTRA_DOCK_STATE_LE_DESK);
		assertTrue(unlocked());
		dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
		assertLocksAfterDelay();
	}

	@Test
	public void carDockUnlocksAndUndockingAloneDoesNotLock() {
		activeAdmin();
		start("Unlock by cardock", true);
		// Here the desk dock does nothing and only the car dock unlocks; without Lock by dock,
		// undocking does not lock.
		dock(Intent.EXTRA_DOCK_STATE_DESK);
		assertFalse(unlocked());
		dock(Intent.EXTRA_DOCK_STATE_CAR);
		assertTrue(unlocked());
		dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
		later(5_000);
		assertFalse(locked());
	}

	@Test
	public void keyguardIsDisabledOnUnlockAndEnabledOnLock() {
		// The keyguard reports restricted input mode and no admin is made active, so the outcome
		// is read from the service's m_cLock rather than from locked().
		shadowOf(keyguard).setinRestrictedInputMode(true);
		start("Use keyguard", true, "Unlock by power on", true, "Lock by power off", true);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertTrue(unlocked());
		assertFalse(shadowOf(service.m_cLock).isEnabled());
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		// Exactly the 3 s default delay is enough for the lock step to run.
		later(3_000);
		assertTrue(shadowOf(service.m_cLock).isEnabled());
	}

	@Test
	public void callsBlockLockingAndUnlocking() {
		activeAdmin();
		start("Unlock by power on", true, "Lock by power off", true);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing phone and a call in progress both block the charger's unlock and its lock
		// alike.
		for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
			shadowOf(telephony).setCallState(state);
			broadcast(Intent.ACTION_POWER_CONNECTED);
			assertFalse(unlocked());
			broadcast(Intent.ACTION_POWER_DISCONNECTED);
			later(5_000);
			assertFalse(locked());
		}
	}

	@Test
	public void timeoutAndDelayRules() {
		activeAdmin();
		start("Unlock by power on", true, "Lock by power off", true, "Timeout", 2000);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertTrue(unlocked());
		// Unlocks closer together than the timeout are dropped.
		later(1_000);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertFalse(unlocked());
		later(1_000);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertTrue(unlocked());
		// An unlock cancels a pending lock, even one dropped by the timeout.
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		later(1_000);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		later(5_000);
		assertFalse(locked());
		// A new lock request starts the delay again.
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		later(2_000);
		// The second request comes 2000 ms into the first request's 3000 ms delay, so the lock
		// falls 3000 ms after the second request, between 4000 and 5000 ms after the first.
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		later(2_000);
		assertFalse(locked());
		later(1_000);
		assertTrue(locked());
	}

	@Test
	public void screenOffArmsUnlockSensorsAndScreenOnKeepsLockSensors() {
		start("Use magnetic sensor", true, "Use light sensor", true, "Use accelerometer sensor", true, "Use proximity lock", true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(listens(Sensor.TYPE_MAGNETIC_FIELD) && listens(Sensor.TYPE_LIGHT)
				&& listens(Sensor.TYPE_ACCELEROMETER) && listens(Sensor.TYPE_PROXIMITY));
		// One accelerometer sample arrives before the screen comes back; after 2 s, only the
		// proximity lock sensor is still registered.
		accelerate(1_000, 9.8f);
		broadcast(Intent.ACTION_SCREEN_ON);
		later(2_000);
		assertTrue(listens(Sensor.TYPE_PROXIMITY));
		assertFalse(listens(Sensor.TYPE_MAGNETIC_FIELD) || listens(Sensor.TYPE_LIGHT) || listens(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void screenOnWithoutLockOptionsReleasesEverySensor() {
		start("Use magnetic sensor", true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(listens(Sensor.TYPE_MAGNETIC_FIELD));
		broadcast(Intent.ACTION_SCREEN_ON);
		// No listener of any kind remains, not just none of the service's.
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}

	@Test
	public void stopReleasesSensorsAndReceiverAndStopsTheService() {
		start("Use proximity lock", true, "Use accelerometer sensor", true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		accelerate(1_000, 9.8f);
		send(UnlockerService.ACTION_STOP);
		later(2_000);
		// After the stop and 2 s of clock, no sensor listener or screen receiver is left, and the
		// service has called stopSelf.
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenChosen() {
		// With no saved Start after reboot, boot starts nothing.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(app).getNextStartedService());
		Phone.saveSettings("Start after reboot", true);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UnlockerService.class.getName(), started.getComponent().getClassName());
		assertEquals(UnlockerService.ACTION_START, started.getAction());
	}

	@Test
	public void logFileGetsATimeStampedLineForEachStep() throws Exception {
		start("Write log file", true, "Unlock by power on", true);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		// The log is written to the root of external storage.
		java.io.File log = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "magnetunlocker.log");
		java.util.List<String> lines = java.nio.file.Files.readAllLines(log.toPath());
		for (String line : lines)
			assertTrue(line, line.matches("\\d{7,8}_\\d{6}\\.\\d{3} .+"));
		// Each line starts with a time stamp; the last line written here is the unlock step.
		assertTrue(lines.get(lines.size() - 1).endsWith(" Unlocking by blank activity"));
	}
}
