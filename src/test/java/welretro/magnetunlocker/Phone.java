/*
 * Prepares the Robolectric phone before MainActivity or UnlockerService is built. hasSensors adds
 * one shadow sensor per type, each reporting 1.5 mA and a maximum range of 5, and hasAllSensors
 * adds the four the app uses. saveSettings commits its pairs into the "Common" preferences the app
 * reads, so settings must be saved before the screen or service is created.
 */
package welretro.magnetunlocker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** What the tests give the Robolectric phone: its sensors, and the settings in "Common". */
final class Phone {
	static void hasSensors(int... types) {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		for (int type : types) {
			Sensor sensor = ShadowSensor.newInstance(type);
			ReflectionHelpers.setField(sensor, "mPower", 1.5f);
			shadowOf(sensor).setMaximumRange(5.0f);
			shadowOf(sensorManager).addSensor(sensor);
		}
	}

	static void hasAllSensors() {
		hasSensors(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER);
	}

	/** Saves settings given as name, value pairs, each value a Boolean or an Integer. */
	static void saveSettings(Object... pairs) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("Common", Context.MODE_PRIVATE).edit();
		// Pairs are read two at a time: an odd count throws on the missing value, and any value
		// that is not a Boolean is cast to Integer.
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean)
				editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else
				editor.putInt((String) pairs[i], (Integer) pairs[i + 1]);
		}
		editor.commit();
	}
}
