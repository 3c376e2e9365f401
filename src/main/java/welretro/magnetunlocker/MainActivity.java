/*
 * Settings screen for a sensor-driven unlocker. It restores every option from a private
 * preferences file into checkboxes and seek bars, then shows live magnetic, proximity and light
 * readings, each colored against its seek-bar threshold. It asks for device-admin rights whenever
 * any lock option is on and gives them up when none is. When created it starts UnlockActivity and
 * sends ACTION_STOP to UnlockerService. When it finishes it writes all options back and sends
 * ACTION_START, but only if Start was pressed. Sensor callbacks store the latest readings in
 * fields and post one shared Runnable that refreshes all three readouts.
 */
package welretro.magnetunlocker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Serves as its own click, sensor and checkbox listener, so each callback below branches on the
 * view id or the sensor type.
 */
public class MainActivity extends Activity implements View.OnClickListener, SensorEventListener, CompoundButton.OnCheckedChangeListener 
{
	/**
	 * Name of the preferences file that onCreate reads and SavePrefs rewrites.
	 */
	private final static String MAGNET_COMMON = "Common";
	
	/**
	 * These strings are the stored key names themselves; renaming one makes a saved value
	 * unreadable, and onCreate then falls back to that option's default.
	 */
	private final static String PREF_START_REBOOT         = "Start after reboot";
	private final static String PREF_MAGNETSENSOR         = "Use magnetic sensor";
	private final static String PREF_SENSITIVITY          = "Sensitivity";
	private final static String PREF_PROXIMITYSENSITIVITY = "Proximity sensitivity";
	private final static String PREF_PROXIMITYSENSOR      = "Use proximity sensor";
	private final static String PREF_PROXIMITYLOCK        = "Use proximity lock";
	private final static String PREF_KEYGUARD             = "Use keyguard";
	private final static String PREF_LIGHTSENSOR          = "Use light sensor";
	private final static String PREF_LIGHTSENSITIVITY     = "Sensitivity light";
	private final static String PREF_ACCELEROMETERSENSOR  = "Use accelerometer sensor";
	private final static String PREF_ACCELEROMETERSENSITIVITY = "Sensitivity accelerometer";
	private final static String PREF_UNLOCKBYDESKDOCK     = "Unlock by deskdock";
	private final static String PREF_UNLOCKBYCARDOCK      = "Unlock by cardock";
	private final static String PREF_LOCKBYDOCK           = "Lock by dock";
	private final static String PREF_UNLOCKBYPOWERON      = "Unlock by power on";
	private final static String PREF_LOCKBYPOWEROFF       = "Lock by power off";
	private final static String PREF_LOCKBYLIGHT          = "Lock by light";
	private final static String PREF_LOCKBYMAGNETIC       = "Lock by magnetic";
	private final static String PREF_TIMEOUT              = "Timeout";
	private final static String PREF_DELAYLOCK            = "Delay lock";
	private final static String PREF_WRITELOG             = "Write log file";
	
	private CheckBox m_cCheckBoxRunOnReboot;
	private CheckBox m_cCheckBoxUseMagnetic;
	private CheckBox m_cCheckBoxUseProximity;
	private CheckBox m_cCheckBoxProximityLock;
	private CheckBox m_cCheckBoxUseKeyguard;
	private CheckBox m_cCheckBoxUseLight;
	private CheckBox m_cCheckBoxUseAccelerometer;
	private CheckBox m_cCheckBoxUnlockByDeskDock;
	private CheckBox m_cCheckBoxUnlockByCarDock;
	private CheckBox m_cCheckBoxLockByDock;
	private CheckBox m_cCheckBoxUnlockByPowerOn;
	private CheckBox m_cCheckBoxLockByPowerOff;
	private CheckBox m_cCheckBoxWriteLog;
	private CheckBox m_cCheckBoxLightLock;
	private CheckBox m_cCheckBoxMagneticLock;
    private SeekBar m_cSeekBarSensitivity;
    private SeekBar m_cSeekBarSensitivityProximity;
    private SeekBar m_cSeekBarSensitivityLight;
    private SeekBar m_cSeekBarSensitivityAccelerometer;
    private SeekBar m_cSeekBarTimeOut;
    private SeekBar m_cSeekBarDelayLock;
    private TextView m_cTVValue;
    private TextView m_cTVValueProximity;
    private TextView m_cTVValueLight;
    /**
     * Latest absolute readings, written by onSensorChanged and read by m_cValueUpdateRun; each
     * stays 0 until its sensor reports.
     */
    private float m_fCurMagValue = 0.0f;
    private int m_nColorNormal = 0;
    private int m_nColorAlert  = 0;
    private float m_fCurProxValue = 0.0f;
    private float m_fCurLightValue = 0.0f;
    /**
     * Proximity range used for the proximity threshold; it keeps 10 when the device has no
     * proximity sensor and otherwise takes the sensor's reported maximum.
     */
    private float m_fMaxProxValue = 10.0f;
    private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdmin;
    private SensorManager  m_cSensorManager = null;
    /**
     * Accelerometer values and wall-clock time in milliseconds of the last sampled event; both
     * start at zero, so the first sample compares against a zero vector over a very large
     * interval.
     */
    private float[]        m_fArLastAccValue = new float[3];
    private long           m_lLastAccUpdate = 0;
    /**
     * Set only by the Start button; onPause reads it to decide whether to send the start intent.
     */
    private boolean        m_bStartService = false;
    private static final int REQUEST_CODE_ENABLE_ADMIN = 1;

    private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // Both the policy manager and the admin component must exist before the AddAdmin or
	    // RemoveAdmin call further down in onCreate.
	    mDPM = (DevicePolicyManager) getSystemService(
	            Context.DEVICE_POLICY_SERVICE);
	    mDeviceAdmin = new ComponentName(MainActivity.this, DeviceAdmin.class);		
		setContentView(R.layout.main);
		m_cCheckBoxRunOnReboot      = (CheckBox)findViewById(R.id.CheckBoxrunOnReboot);
		m_cSeekBarSensitivity       = (SeekBar)findViewById(R.id.SeekBarSensitivity);
        m_cSeekBarSensitivityProximity = (SeekBar)findViewById(R.id.SeekBarSensitivityProximity);
        m_cCheckBoxUseProximity     = (CheckBox)findViewById(R.id.CheckBoxProximity);
        m_cCheckBoxProximityLock    = (CheckBox)findViewById(R.id.CheckBoxProximityLock);
        m_cCheckBoxUseMagnetic      = (CheckBox)findViewById(R.id.CheckBoxMagnetic);
        m_cTVValue                  = (TextView)findViewById(R.id.TextViewMagnetValue);
        m_cTVValueProximity         = (TextView)findViewById(R.id.TextViewProximityValue);
        m_cTVValueLight             = (TextView)findViewById(R.id.TextViewLightValue);
        m_cCheckBoxUseKeyguard      = (CheckBox)findViewById(R.id.CheckBoxKeyguard);
        m_cCheckBoxUseLight         = (CheckBox)findViewById(R.id.CheckBoxLight);
        m_cSeekBarSensitivityLight  = (SeekBar)findViewById(R.id.SeekBarSensitivityLight);
        m_cCheckBoxUseAccelerometer = (CheckBox)findViewById(R.id.CheckBoxAccelerometer);
        m_cSeekBarSensitivityAccelerometer = (SeekBar)findViewById(R.id.SeekBarSensitivityAccelerometer);
        m_cCheckBoxUnlockByDeskDock = (CheckBox)findViewById(R.id.CheckBoxUnlockByDeskDock);
        m_cCheckBoxUnlockByCarDock  = (CheckBox)findViewById(R.id.CheckBoxUnlockByCarDock);
        m_cCheckBoxLockByDock       = (CheckBox)findViewById(R.id.CheckBoxLockByDock);
        m_cCheckBoxUnlockByPowerOn  = (CheckBox)findViewById(R.id.CheckBoxUnlockByPowerOn);
        m_cCheckBoxLockByPowerOff   = (CheckBox)findViewById(R.id.CheckBoxLockByPowerOff);
        m_cCheckBoxLightLock        = (CheckBox)findViewById(R.id.CheckBoxLightLock);
        m_cCheckBoxWriteLog         = (CheckBox)findViewById(R.id.CheckBoxWriteLog);
        m_cSeekBarTimeOut           = (SeekBar)findViewById(R.id.SeekBarTimeOut);
        m_cCheckBoxMagneticLock     = (CheckBox)findViewById(R.id.CheckBoxMagneticLock);
        m_cSeekBarDelayLock         = (SeekBar)findViewById(R.id.SeekBarDelayLock);
        
		// SavePrefs uses the same file name.
		SharedPreferences cPrefs = getSharedPreferences(MAGNET_COMMON, MODE_PRIVATE);
		// The second argument of each getter is the value used on first run or when a key is
		// absent; only the magnetic sensor defaults to on.
		m_cCheckBoxRunOnReboot.setChecked(cPrefs.getBoolean(PREF_START_REBOOT, false));
        m_cCheckBoxUseProximity.setChecked(cPrefs.getBoolean(PREF_PROXIMITYSENSOR, false));
        m_cCheckBoxUseMagnetic.setChecked(cPrefs.getBoolean(PREF_MAGNETSENSOR, true));
        m_cSeekBarSensitivity.setProgress(cPrefs.getInt(PREF_SENSITIVITY, 25));
        m_cSeekBarSensitivityProximity.setProgress(cPrefs.getInt(PREF_PROXIMITYSENSITIVITY, 10));
        
        m_cCheckBoxProximityLock.setChecked(cPrefs.getBoolean(PREF_PROXIMITYLOCK, false));
        
        m_cCheckBoxUseKeyguard.setChecked(cPrefs.getBoolean(PREF_KEYGUARD, false));
        m_cCheckBoxUseLight.setChecked(cPrefs.getBoolean(PREF_LIGHTSENSOR, false));
        m_cSeekBarSensitivityLight.setProgress(cPrefs.getInt(PREF_LIGHTSENSITIVITY, 300));
        m_cCheckBoxUseAccelerometer.setChecked(cPrefs.getBoolean(PREF_ACCELEROMETERSENSOR, false));
        // The accelerometer bar holds the threshold minus 500: the default 1500 becomes progress
        // 1000, SavePrefs adds 500 back, and onSensorChanged rebuilds the same 1500 as 500 +
        // progress.
        m_cSeekBarSensitivityAccelerometer.setProgress(cPrefs.getInt(PREF_ACCELEROMETERSENSITIVITY, 1500)-500);
        m_cCheckBoxUnlockByDeskDock.setChecked(cPrefs.getBoolean(PREF_UNLOCKBYDESKDOCK, false));
        m_cCheckBoxUnlockByCarDock.setChecked(cPrefs.getBoolean(PREF_UNLOCKBYCARDOCK, false));
        m_cCheckBoxLockByDock.setChecked(cPrefs.getBoolean(PREF_LOCKBYDOCK, false));
        m_cCheckBoxUnlockByPowerOn.setChecked(cPrefs.getBoolean(PREF_UNLOCKBYPOWERON, false));
        m_cCheckBoxLockByPowerOff.setChecked(cPrefs.getBoolean(PREF_LOCKBYPOWEROFF, false));
        m_cCheckBoxLightLock.setChecked(cPrefs.getBoolean(PREF_LOCKBYLIGHT, false));
        m_cCheckBoxWriteLog.setChecked(cPrefs.getBoolean(PREF_WRITELOG, false));
        m_cSeekBarTimeOut.setProgress(cPrefs.getInt(PREF_TIMEOUT, 500));
        m_cCheckBoxMagneticLock.setChecked(cPrefs.getBoolean(PREF_LOCKBYMAGNETIC, false));
        m_cSeekBarDelayLock.setProgress(cPrefs.getInt(PREF_DELAYLOCK, 3));
        
        // Listeners are attached only after the saved state is restored, so the setChecked calls
        // above do not run onCheckedChanged; the sensor-missing setChecked(false) calls further
        // down do run it.
        m_cCheckBoxUseProximity.setOnCheckedChangeListener(this);
        m_cCheckBoxUseMagnetic.setOnCheckedChangeListener(this);
        m_cCheckBoxProximityLock.setOnCheckedChangeListener(this);
        m_cCheckBoxUseLight.setOnCheckedChangeListener(this);
        m_cCheckBoxUseAccelerometer.setOnCheckedChangeListener(this);
        m_cCheckBoxUnlockByDeskDock.setOnCheckedChangeListener(this);
        m_cCheckBoxUnlockByCarDock.setOnCheckedChangeListener(this);
        m_cCheckBoxLockByDock.setOnCheckedChangeListener(this);
        m_cCheckBoxUnlockByPowerOn.setOnCheckedChangeListener(this);
        m_cCheckBoxLockByPowerOff.setOnCheckedChangeListener(this);
        m_cCheckBoxLightLock.setOnCheckedChangeListener(this);
        m_cCheckBoxMagneticLock.setOnCheckedChangeListener(this);

        // Runs on every creation, so whenever a lock option is saved as on but admin is not
        // active, the system admin prompt opens again.
        if (   m_cCheckBoxProximityLock.isChecked()
        	|| m_cCheckBoxLockByPowerOff.isChecked()
        	|| m_cCheckBoxLockByDock.isChecked()
        	|| m_cCheckBoxLightLock.isChecked()
        	|| m_cCheckBoxMagneticLock.isChecked())
        	AddAdmin();
        else
        	RemoveAdmin();
        
        // The reboot, keyguard and log boxes get no listener; they matter only when SavePrefs
        // reads them.
        findViewById(R.id.ButtonStart).setOnClickListener(this);
        findViewById(R.id.ButtonStop).setOnClickListener(this);
        m_nColorNormal = getResources().getColor(android.R.color.primary_text_light);
        // Red marks readings at or above the threshold.
        m_nColorAlert = Color.RED;

        
        // UnlockActivity is launched over this screen each time the activity is created.
        Intent cIntent = new Intent(this, UnlockActivity.class);
    	startActivity(cIntent);
        
        // Sent on every creation; the matching ACTION_START goes out only from onPause when
        // finishing after Start.
        StopService();
        
        // The banner is added in code as the last child of the main layout, then loaded.
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutMain);
        layout.addView(adView);

        adView.loadAd(new AdRequest());
        
        m_cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The same pattern is used for four sensor types. If the sensor exists, its power draw is
        // appended to its label and this activity is registered for it. If not, the options that
        // depend on it are unchecked and disabled, which also updates panel visibility, admin
        // state and the Start button through onCheckedChanged.
        Sensor cSensor = m_cSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (cSensor != null)
        {
        	TextView cTextView = (TextView)findViewById(R.id.textViewMagnetic);
        	// A label reading "Sensor" with a power of 6.8 becomes "Sensor (6.8 mA)"; the label is
        	// extended once per creation.
        	String strText = String.format("%s (%.1f mA)", cTextView.getText().toString(), cSensor.getPower());
        	cTextView.setText(strText);
        	m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
            m_cCheckBoxMagneticLock.setChecked(false);
            m_cCheckBoxMagneticLock.setEnabled(false);
        	m_cCheckBoxUseMagnetic.setChecked(false);
        	m_cCheckBoxUseMagnetic.setEnabled(false);
        }
        cSensor = m_cSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (cSensor != null)
        {
        	TextView cTextView = (TextView)findViewById(R.id.textViewProximity);
        	String strText = String.format("%s (%.1f mA)", cTextView.getText().toString(), cSensor.getPower());
        	cTextView.setText(strText);
        	// This range later scales the proximity threshold in m_cValueUpdateRun.
        	m_fMaxProxValue = cSensor.getMaximumRange();
        	m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
        	m_cCheckBoxUseProximity.setChecked(false);
        	m_cCheckBoxUseProximity.setEnabled(false);
        	m_cCheckBoxProximityLock.setChecked(false);
        	m_cCheckBoxProximityLock.setEnabled(false);
        }
        cSensor = m_cSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (cSensor != null)
        {
        	TextView cTextView = (TextView)findViewById(R.id.textViewLight);
        	String strText = String.format("%s (%.1f mA)", cTextView.getText().toString(), cSensor.getPower());
        	cTextView.setText(strText);
        	m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
        	m_cCheckBoxUseLight.setChecked(false);
        	m_cCheckBoxUseLight.setEnabled(false);
        	m_cCheckBoxLightLock.setChecked(false);
        	m_cCheckBoxLightLock.setEnabled(false);
        }
        cSensor = m_cSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (cSensor != null)
        {
        	TextView cTextView = (TextView)findViewById(R.id.textViewAccelerometer);
        	String strText = String.format("%s (%.1f mA)", cTextView.getText().toString(), cSensor.getPower());
        	cTextView.setText(strText);
        	m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
        	// Only one option depends on the accelerometer, so only that box is disabled.
        	m_cCheckBoxUseAccelerometer.setChecked(false);
        	m_cCheckBoxUseAccelerometer.setEnabled(false);
        }
		// A sensor's reading panel is shown when either its use box or its lock box is checked;
		// onCheckedChanged applies the same rule, so the two must be kept in step.
		if (m_cCheckBoxUseMagnetic.isChecked() || m_cCheckBoxMagneticLock.isChecked())
			findViewById(R.id.linearLayoutMagnetic).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linearLayoutMagnetic).setVisibility(View.GONE);
		if (m_cCheckBoxUseProximity.isChecked() || m_cCheckBoxProximityLock.isChecked())
			findViewById(R.id.linearLayoutProximity).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linearLayoutProximity).setVisibility(View.GONE);
		if (m_cCheckBoxUseLight.isChecked() || m_cCheckBoxLightLock.isChecked())
			findViewById(R.id.linearLayoutLight).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linearLayoutLight).setVisibility(View.GONE);
		
		if (m_cCheckBoxUseAccelerometer.isChecked())
			findViewById(R.id.linearLayoutAccelerometer).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linearLayoutAccelerometer).setVisibility(View.GONE);
		// Start is enabled only when at least one trigger option is checked.
		findViewById(R.id.ButtonStart).setEnabled(CanStartUnlocker());

	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Only a finishing activity saves and may start the service; a pause caused by another
		// screen, such as UnlockActivity or the admin prompt, leaves listeners and state alone.
		if (isFinishing())
		{
			m_cSensorManager.unregisterListener(this);
			Log.e("MagnetUnlocker", "finishing");
			// commit in SavePrefs writes synchronously, so the file is written before the start
			// intent below is sent.
			SavePrefs();
			
			if (m_bStartService)
				StartService();
		}
	}
	
	@Override
	public void onDestroy() {
        Log.e("MagnetUnlocker", "onDestroy");
        // A screen destroyed without finishing, as on rotation, still holds its sensor listeners.
        m_cSensorManager.unregisterListener(this);
		// Any exception while destroying the ad view is swallowed so that super.onDestroy still
		// runs.
		try
		{
		if (adView!=null)
			adView.destroy();
		}
		catch (Exception ex)
		{
			
		}
		super.onDestroy();
	}
	
	/**
	 * clear() drops every key first, so only the keys written below survive; an option restored in
	 * onCreate but not written here would return to its default after each save.
	 */
	private void SavePrefs()
	{
		SharedPreferences cPrefs = getSharedPreferences(MAGNET_COMMON, MODE_PRIVATE);
		SharedPreferences.Editor clEdit = cPrefs.edit();
		clEdit.clear();
		clEdit.putBoolean(PREF_START_REBOOT, m_cCheckBoxRunOnReboot.isChecked());
		clEdit.putBoolean(PREF_PROXIMITYSENSOR, m_cCheckBoxUseProximity.isChecked());
		clEdit.putBoolean(PREF_MAGNETSENSOR, m_cCheckBoxUseMagnetic.isChecked());
		clEdit.putInt(PREF_SENSITIVITY, m_cSeekBarSensitivity.getProgress());
		clEdit.putInt(PREF_PROXIMITYSENSITIVITY, m_cSeekBarSensitivityProximity.getProgress());
		clEdit.putBoolean(PREF_PROXIMITYLOCK, m_cCheckBoxProximityLock.isChecked());		
		clEdit.putBoolean(PREF_KEYGUARD, m_cCheckBoxUseKeyguard.isChecked());
		clEdit.putBoolean(PREF_LIGHTSENSOR, m_cCheckBoxUseLight.isChecked());
		clEdit.putInt(PREF_LIGHTSENSITIVITY, m_cSeekBarSensitivityLight.getProgress());
		clEdit.putBoolean(PREF_ACCELEROMETERSENSOR, m_cCheckBoxUseAccelerometer.isChecked());
		// Adds back the 500 subtracted when the bar was restored, keeping the stored value a full
		// threshold.
		clEdit.putInt(PREF_ACCELEROMETERSENSITIVITY, m_cSeekBarSensitivityAccelerometer.getProgress()+500);

		clEdit.putBoolean(PREF_UNLOCKBYDESKDOCK, m_cCheckBoxUnlockByDeskDock.isChecked());
		clEdit.putBoolean(PREF_UNLOCKBYCARDOCK, m_cCheckBoxUnlockByCarDock.isChecked());
		clEdit.putBoolean(PREF_LOCKBYDOCK, m_cCheckBoxLockByDock.isChecked());
		clEdit.putBoolean(PREF_UNLOCKBYPOWERON, m_cCheckBoxUnlockByPowerOn.isChecked());
		clEdit.putBoolean(PREF_LOCKBYPOWEROFF, m_cCheckBoxLockByPowerOff.isChecked());
		clEdit.putBoolean(PREF_LOCKBYLIGHT, m_cCheckBoxLightLock.isChecked());
		clEdit.putBoolean(PREF_WRITELOG, m_cCheckBoxWriteLog.isChecked());
		clEdit.putInt(PREF_TIMEOUT, m_cSeekBarTimeOut.getProgress());
		clEdit.putBoolean(PREF_LOCKBYMAGNETIC, m_cCheckBoxMagneticLock.isChecked());
		clEdit.putInt(PREF_DELAYLOCK, m_cSeekBarDelayLock.getProgress());
		clEdit.commit();
	}
	
	/**
	 * Any exception from building or sending the intent is swallowed, so the caller gets no sign
	 * of failure.
	 */
	private void StartService()
	{
		try
		{
			Intent cIntent = new Intent(this, UnlockerService.class);
			cIntent.setAction(UnlockerService.ACTION_START);
			startService(cIntent);
		}
		catch (Exception ex)    
		{}
	}
	
	/**
	 * Same intent as StartService but with ACTION_STOP, still delivered through startService;
	 * exceptions are swallowed the same way.
	 */
	private void StopService()
	{
		try
		{
			Intent cIntent = new Intent(this, UnlockerService.class);
			cIntent.setAction(UnlockerService.ACTION_STOP);
			startService(cIntent);
		}
		catch (Exception ex)    
		{}
	}
	
	/**
	 * Refreshes all three readouts whichever sensor fired, recomputing each threshold from the
	 * current bar position, so a moved bar shows up on the next sensor event.
	 */
	private Runnable m_cValueUpdateRun = new Runnable() 
	{
		
		@Override
		public void run() 
		{
			// Magnetic threshold is 25 + 2 × progress: the default progress 25 gives 75, so a
			// reading of 80 shows red and one of 70 shows in the normal color.
			float fValue = 25.0f + 2.0f * m_cSeekBarSensitivity.getProgress();
			m_cTVValue.setText(String.format("%.0f", m_fCurMagValue));
			if (m_fCurMagValue<fValue)
				m_cTVValue.setTextColor(m_nColorNormal);
			else
				m_cTVValue.setTextColor(m_nColorAlert);
			
			// Proximity threshold is progress × 0.05 of the sensor's range: default progress 10
			// with a range of 5 gives 2.5, so a reading of 5 is red and 0 is normal.
			fValue = m_fMaxProxValue * m_cSeekBarSensitivityProximity.getProgress() * 0.05f;
			m_cTVValueProximity.setText(String.format("%.0f", m_fCurProxValue));
			if (m_fCurProxValue<fValue)
				m_cTVValueProximity.setTextColor(m_nColorNormal);
			else
				m_cTVValueProximity.setTextColor(m_nColorAlert);
			
			// Light threshold is the bar progress itself, 300 by default.
			fValue = m_cSeekBarSensitivityLight.getProgress();
			m_cTVValueLight.setText(String.format("%.0f", m_fCurLightValue));
			if (m_fCurLightValue<fValue)
				m_cTVValueLight.setTextColor(m_nColorNormal);
			else
				m_cTVValueLight.setTextColor(m_nColorAlert);
		}
	};

	@Override
	public void onClick(View v) 
	{
		// Both buttons end the activity; the difference between them is only the flag that onPause
		// checks.
		switch (v.getId())
		{
		case R.id.ButtonStart:
			m_bStartService = true;
			// falls through: the service is started when the activity finishes
		case R.id.ButtonStop:
			finish();
			break;		
		}
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{

	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		switch (event.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			// Accelerometer events are processed only while its box is checked, and the only
			// result is a toast when motion exceeds the threshold.
			if (m_cCheckBoxUseAccelerometer.isChecked())
			{
				long curTime = System.currentTimeMillis();
			    // Samples at most once per 100 ms of wall-clock time; events in between are
			    // dropped without updating the stored values.
			    if ((curTime - m_lLastAccUpdate) > 100) 
			    {
			    	long diffTime = (curTime - m_lLastAccUpdate);
			    	m_lLastAccUpdate = curTime;

			    	// Change rate is the absolute difference of the three-axis sums divided by the
			    	// elapsed milliseconds, times 10000. A sum going from 9.8 to 11.3 over 150 ms
			    	// gives 1.5 / 150 × 10000 = 100, well under the default threshold of 1500.
			    	float speed = event.values[0] + event.values[1] + event.values[2];
			    	speed = Math.abs(speed - (m_fArLastAccValue[0] + m_fArLastAccValue[1] + m_fArLastAccValue[2])) / diffTime * 10000;
		            float fThreshold = 500.0f + m_cSeekBarSensitivityAccelerometer.getProgress();
			    	if (speed > fThreshold) 
			    	{
						Toast.makeText(this, R.string.AccelerometerOK, Toast.LENGTH_LONG).show();
			    	}
			    	// Copied because the framework may reuse the event's values array for later
			    	// events.
			    	m_fArLastAccValue = event.values.clone();
			    }
			}
			break;
		case Sensor.TYPE_LIGHT:
			// runOnUiThread runs the refresh at once when already on the UI thread and otherwise
			// posts it there.
			m_fCurLightValue = Math.abs(event.values[0]);
			runOnUiThread(m_cValueUpdateRun);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			// Only the absolute z-axis component of the magnetic field is compared with the
			// threshold.
			m_fCurMagValue = Math.abs(event.values[2]);
			runOnUiThread(m_cValueUpdateRun);
			break;

		case Sensor.TYPE_PROXIMITY:
			m_fCurProxValue = Math.abs(event.values[0]);
			runOnUiThread(m_cValueUpdateRun);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Each use box and its lock box share one panel, so both ids fall into the same visibility
		// check.
		switch (buttonView.getId())
		{
		case R.id.CheckBoxMagnetic:
		case R.id.CheckBoxMagneticLock:
			if (m_cCheckBoxUseMagnetic.isChecked() || m_cCheckBoxMagneticLock.isChecked())
				findViewById(R.id.linearLayoutMagnetic).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.linearLayoutMagnetic).setVisibility(View.GONE);
			break;
			
		case R.id.CheckBoxProximity:
		case R.id.CheckBoxProximityLock:
			if (m_cCheckBoxUseProximity.isChecked() || m_cCheckBoxProximityLock.isChecked())
				findViewById(R.id.linearLayoutProximity).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.linearLayoutProximity).setVisibility(View.GONE);
			break;
			
		case R.id.CheckBoxLight:
		case R.id.CheckBoxLightLock:
			if (m_cCheckBoxUseLight.isChecked() || m_cCheckBoxLightLock.isChecked())
				findViewById(R.id.linearLayoutLight).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.linearLayoutLight).setVisibility(View.GONE);
			break;			
			
		case R.id.CheckBoxAccelerometer:
			if (m_cCheckBoxUseAccelerometer.isChecked())
				findViewById(R.id.linearLayoutAccelerometer).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.linearLayoutAccelerometer).setVisibility(View.GONE);
			break;			
		}
		// Re-evaluated after every checkbox change: checking the first lock option opens the admin
		// prompt, and unchecking the last one drops admin rights at once.
		if (   m_cCheckBoxProximityLock.isChecked()
        	|| m_cCheckBoxLightLock.isChecked()
        	|| m_cCheckBoxLockByPowerOff.isChecked()
        	|| m_cCheckBoxLockByDock.isChecked()
        	|| m_cCheckBoxMagneticLock.isChecked())
        {
			AddAdmin();
        }
        else
        {
        	RemoveAdmin();
        }
		
		findViewById(R.id.ButtonStart).setEnabled(CanStartUnlocker());
	}
	
	/**
	 * Does nothing when the component is already an active admin; otherwise it opens the system
	 * screen that asks the user to activate it.
	 */
	private void AddAdmin()
	{
		boolean active = mDPM.isAdminActive(mDeviceAdmin);
		if (!active) 
		{
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Additional text explaining why this needs to be added.");
			startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
		}
	}
	
	/**
	 * Deactivates the admin component immediately, with no user prompt.
	 */
	private void RemoveAdmin()
	{
		boolean active = mDPM.isAdminActive(mDeviceAdmin); 
		if (active)
		{
			mDPM.removeActiveAdmin(mDeviceAdmin);
		}
	}
	
	/**
	 * True when any of the twelve trigger options is checked; the keyguard, reboot and log options
	 * alone never enable Start.
	 */
	private boolean CanStartUnlocker() 
	{
		if (   m_cCheckBoxUseMagnetic.isChecked() 
			|| m_cCheckBoxUseProximity.isChecked() 
			|| m_cCheckBoxProximityLock.isChecked()
		    || m_cCheckBoxUseLight.isChecked()
		    || m_cCheckBoxUseAccelerometer.isChecked()
	        || m_cCheckBoxLockByDock.isChecked()
	        || m_cCheckBoxUnlockByDeskDock.isChecked()
	        || m_cCheckBoxUnlockByCarDock.isChecked()
	        || m_cCheckBoxUnlockByPowerOn.isChecked()
	        || m_cCheckBoxLockByPowerOff.isChecked()        
	        || m_cCheckBoxLightLock.isChecked()
	        || m_cCheckBoxMagneticLock.isChecked())
			return true;
		
		return false;
	}
}
