/*
 * Runs as a foreground service that locks and unlocks the screen from magnetic, proximity, light
 * and accelerometer readings and from power and dock broadcasts. A start intent with ACTION_START
 * makes Initialize read the "Common" preferences, register ScreenReceiver and, when any lock mode
 * is set, begin listening; any other action removes the listeners and receiver and stops the
 * service. ScreenReceiver switches sensor sets on screen off and on through EnableListener and
 * DisableListener, and onSensorChanged turns two-step sensor transitions into UnlockScreen or
 * LockScreen calls. Both of those first check that no call is active; unlocks are debounced and
 * launch UnlockActivity, while locks are queued on m_cHandler as m_cRunLock after a delay that a
 * later unlock cancels.
 */
package welretro.magnetunlocker;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Acts as its own SensorEventListener, so a single unregisterListener(this) call removes every
 * sensor at once.
 */
public class UnlockerService extends Service implements SensorEventListener 
{
	/**
	 * Actions are compared ignoring case in handleCommand; any action other than ACTION_START is
	 * treated as a stop.
	 */
	public static String ACTION_START="welretro.StartUnlockerService";
	public static String ACTION_STOP="welretro.StopUnlockerService";
	/**
	 * Absolute z-axis field strength above which a magnet counts as present; Initialize replaces
	 * this default with 25 plus twice the "Sensitivity" preference.
	 */
	private double m_dMagThreshold=100;
	private SensorManager m_cSensorManager=null;
	private Vector<Double> m_dArValues=new Vector<Double>();
	/**
	 * Arm flags: each is set when its sensor reports one side of its threshold, and a later
	 * reading on the other side fires the lock or unlock only if the matching flag is already set.
	 */
	private boolean m_bCanUnlockMag=false;
	private boolean m_bCanLockMag=false;
	private boolean m_bCanUnlockProx=false;
	private boolean m_bCanUnlockLight=false;
	private boolean m_bCanLockLight=false;
	private boolean m_bCanLockProx=false;
	/**
	 * Proximity distance below which the sensor counts as covered, computed in EnableListener from
	 * the sensor's maximum range.
	 */
	private float m_fProxThreshold=0;
	private boolean m_bUseProximity=false;
	private boolean m_bLockProximity=false;
	private boolean m_bUseMagnetic=false;
	private boolean m_bLockMagnetic=false;
	private boolean m_bUseAccel=false;
	private boolean m_bUnlockByCarDock=false;
	private boolean m_bUnlockByDeskDock=false;
	private boolean m_bLockByDock=false;
	private boolean m_bUnlockByPower=false;
	private boolean m_bLockByPower=false;
	private int m_nProxSensitivity=10;
	private TelephonyManager m_cTelManager=null;
	/**
	 * Shared by m_cRunLock and UnlockScreen, so reenableKeyguard acts on the same lock that
	 * disableKeyguard released.
	 */
	KeyguardManager.KeyguardLock m_cLock=null;
	private PowerManager m_cPM=null;
	private boolean m_bUseKeyguard=false;
	private boolean m_bUseLight=false;
	private boolean m_bLockLight=false;
	private float m_fLightThreshold=100;
	private boolean m_bDebugLog=false;
	/**
	 * Minimum milliseconds between two accepted unlocks, enforced in UnlockScreen against
	 * m_lLastActionTime.
	 */
	private long m_lTimeOut=500;
	/**
	 * Milliseconds LockScreen waits before m_cRunLock runs.
	 */
	private long m_lDelayToLock=2000;
	private float m_fAccelThreshold=800;
	/**
	 * Previous accelerometer sample, paired with m_lLastAccUpdate (event time in nanoseconds) to
	 * measure change between samples.
	 */
	private float[] m_fArLastAccValue=new float[3];
	private long m_lLastAccUpdate=0;
	/**
	 * Wall-clock milliseconds of the last unlock that passed the call and timeout checks.
	 */
	private long m_lLastActionTime=0;
	private Time m_cTime=new Time();
	/**
	 * Both runnables are posted to and removed from this one handler, so removeCallbacks reliably
	 * cancels them.
	 */
	private Handler m_cHandler=new Handler();
	private DevicePolicyManager mDPM;
	private ComponentName mDeviceAdmin;
	/**
	 * Parameter lists used to look up the foreground methods by reflection in onCreate.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] {boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {boolean.class};
	
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on every reflective call and filled just before each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private BroadcastReceiver mReceiver;
	/**
	 * Deferred lock posted by LockScreen; it runs after m_lDelayToLock unless UnlockScreen or
	 * another LockScreen removes it first.
	 */
	private Runnable m_cRunLock=new Runnable()
	{
		public void run() 
		{
			// The policy service and admin component are looked up once and cached in the fields.
			if(mDPM == null)
			{
	            mDPM = (DevicePolicyManager)getSystemService(
	                    Context.DEVICE_POLICY_SERVICE);           
	        }
	        if(mDeviceAdmin == null)
	        {
	            mDeviceAdmin = new ComponentName(UnlockerService.this, DeviceAdmin.class);
	        }
	        // lockNow is called only when the DeviceAdmin component has been activated; otherwise
	        // only the keyguard step below can have an effect.
	        boolean active = mDPM.isAdminActive(mDeviceAdmin);
	        if(active)
	        {
                mDPM.lockNow();
                if(m_bDebugLog)DebugLog.WriteDebug("mDPM.lockNow();");
	        }
	        if(m_bUseKeyguard)
			{
				if(m_bDebugLog)DebugLog.WriteDebug("Using keyguard help");
				KeyguardManager cManager=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
				if(m_cLock==null)
				{
					m_cLock=cManager.newKeyguardLock("MagnetUnlocker");
				}
				m_cLock.reenableKeyguard();
			}
		}
	};
	
	/**
	 * Watchdog for the accelerometer: every accelerometer event reschedules it one second ahead,
	 * so it runs only after a second without events and then registers the listener again.
	 */
	private Runnable m_cRestartAccelRun=new Runnable()
	{
		public void run() 
		{
			m_cHandler.removeCallbacks(m_cRestartAccelRun);
			// Skips the restart when the accelerometer is not enabled in the preferences.
			if(m_bUseAccel)
			{
				if(m_bDebugLog)DebugLog.WriteDebug("accelerometer timeout, restart");
				Sensor cSensor=m_cSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if(cSensor!=null)
				{
					m_cSensorManager.registerListener(UnlockerService.this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
					if(m_bDebugLog)DebugLog.WriteDebug("register listener for accelerometer");
				}
			}
		}
	};
	
	/**
	 * Binding is not supported; the service is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	// Reflection keeps the foreground calls working across OS versions
	void invokeMethod( final Method method, final Object[] args )
	{
	    // Any exception from the reflective call, including one from a null method, is caught and
	    // ignored, so a failed foreground request has no visible effect.
	    try
	    {
	    	method.invoke(this, args);
	    }
	    catch ( Exception e ) {}
	}
	
	/**
	 * Uses startForeground when onCreate found it, otherwise falls back to setForeground(true);
	 * the id and notification are used only on the first path.
	 */
	void startForegroundCompat(int id, Notification notification) 
	{
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        invokeMethod(mStartForeground, mStartForegroundArgs);
	        return;
	    }
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	/**
	 * Mirrors startForegroundCompat: stopForeground(true) when available, else
	 * setForeground(false).
	 */
	void stopForegroundCompat(int id) {
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	        	mStopForeground.invoke(this, mStopForegroundArgs);
	        } 
	        catch (Exception e) {
	        }
	        return;
	    }
	    mSetForegroundArgs[0] = Boolean.FALSE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	
	/**
	 * When both startForeground and stopForeground are found it returns early, leaving
	 * mSetForeground null; if either lookup throws, both are cleared and setForeground is looked
	 * up, and with neither available the service cannot be created.
	 */
	@Override
	public void onCreate()
	{
		try
		{
			mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",mStopForegroundSignature);
			return;
		}
		catch(Exception e)
		{
			mStopForeground=null;
			mStartForeground=null;
		}
		try
		{
			mSetForeground = getClass().getMethod("setForeground",mSetForegroundSignature);
		} catch (Exception e) 
		{
	        throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}
	
	/**
	 * Entry point on older platforms; onStartCommand below is used where available and does not
	 * call onStart, so each start is handled once.
	 */
	@Override
	public void onStart(Intent intent, int startId) 
	{
		if (intent != null)
		{
			handleCommand(intent);
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		handleCommand(intent);
    	}
    	 // Asks the system to restart the service after it is killed and redeliver the last start
    	 // intent, which runs Initialize again.
    	 return START_REDELIVER_INTENT;
	}
	
	private void handleCommand(Intent intent)
	{
		Log.e("MagnetUnlocker", "handleCommand");
		if (intent==null)
		{
			stopSelf();
		}
		else
		{
			String strAction=intent.getAction();

			if(strAction.equalsIgnoreCase(ACTION_START))	
			{
				Initialize();
			}
			else
			{
	    		// Teardown order is sensors and pending accelerometer restart, then the receiver,
	    		// then the service; the unregister is wrapped because it throws for a receiver
	    		// that is not registered.
	    		DisableListener();
	    		if(mReceiver!=null)
	    		{
	    			try
	    			{
	    				unregisterReceiver(mReceiver);
	    			}
	    			catch(Exception e)
	    			{
	    				
	    			}
	    		}
	    		mReceiver=null;
	    		stopSelf();
	    	}
		}
	}
	
	/**
	 * Runs on every ACTION_START, so changed settings are applied by sending the start intent
	 * again.
	 */
	private void Initialize()
	{
		Log.e("MagnetUnlocker", "initializing");
		if(m_bDebugLog)DebugLog.WriteDebug("Initializing");
		
		SharedPreferences cPrefs=getSharedPreferences("Common", MODE_PRIVATE);
		// Example: a "Sensitivity" of 25 gives 25 + 50 = 75 and 10 gives 45; a higher setting
		// needs a stronger field to count as a magnet.
		m_dMagThreshold=25.0f+2.0f*cPrefs.getInt("Sensitivity", 25);
		m_bUseProximity=cPrefs.getBoolean("Use proximity sensor", false);
		m_bUseMagnetic=cPrefs.getBoolean("Use magnetic sensor", true);
		m_nProxSensitivity=cPrefs.getInt("Proximity sensitivity", 10);
		m_bLockProximity=cPrefs.getBoolean("Use proximity lock", false);
		m_bUseKeyguard=cPrefs.getBoolean("Use keyguard", false);
		m_bUseLight=cPrefs.getBoolean("Use light sensor", false);
		m_fLightThreshold=cPrefs.getInt("Sensitivity light", 300);
		m_bUseAccel=cPrefs.getBoolean("Use accelerometer sensor", false);
		m_fAccelThreshold=cPrefs.getInt("Sensitivity accelerometer", 800);
		m_bUnlockByCarDock=cPrefs.getBoolean("Unlock by cardock", false);
		m_bUnlockByDeskDock=cPrefs.getBoolean("Unlock by deskdock", false);
		m_bLockByDock=cPrefs.getBoolean("Lock by dock", false);
		m_bUnlockByPower=cPrefs.getBoolean("Unlock by power on", false);
		m_bLockByPower=cPrefs.getBoolean("Lock by power off", false);
		m_bLockLight=cPrefs.getBoolean("Lock by light", false);
		m_bDebugLog=cPrefs.getBoolean("Write log file", false);
		// "Timeout" is stored in milliseconds, while "Delay lock" is in seconds: the default 3
		// becomes 3000 ms.
		m_lTimeOut=cPrefs.getInt("Timeout", 500);
		m_bLockMagnetic=cPrefs.getBoolean("Lock by magnetic", false);
		m_lDelayToLock=cPrefs.getInt("Delay lock", 3)*1000;
		
		
		// Screen on and off are always watched because they switch the sensor sets; power actions
		// are added only for their own option, and dock events when any dock option is on.
		IntentFilter filter = new IntentFilter(
			Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		if(m_bUnlockByPower)
		{
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			if(m_bDebugLog)DebugLog.WriteDebug("addAction(Intent.ACTION_POWER_CONNECTED)");
		}
		if(m_bLockByPower)
		{
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			if(m_bDebugLog)DebugLog.WriteDebug("addAction(Intent.ACTION_POWER_DISCONNECTED)");
		}
		if(m_bUnlockByCarDock||m_bUnlockByDeskDock||m_bLockByDock)
		{
			filter.addAction(Intent.ACTION_DOCK_EVENT);
			if(m_bDebugLog)DebugLog.WriteDebug("addAction(Intent.ACTION_DOCK_EVENT)");
		}
		// A start while running replaces the receiver, so the old one is dropped first.
		if(mReceiver!=null)
			unregisterReceiver(mReceiver);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
		
		// The app name resource id serves as the notification id for startForeground, with an
		// empty Notification.
		startForegroundCompat(R.string.app_name, new Notification());
		
		// With the screen on only lock-side sensors are needed; ScreenReceiver adds the
		// unlock-side ones at screen off.
		if(m_bLockProximity||m_bLockLight||m_bLockMagnetic)
		{
			if(m_bDebugLog)DebugLog.WriteDebug("EnableListener()");
			EnableListener(false);
		}
	}
	
	private void EnableListener(boolean bUnlock)
	{
		// bUnlock adds the sensors chosen only for unlocking; without it only the lock sensors listen.
		// Every arm flag is cleared so that each lock or unlock needs a fresh two-step transition
		// after re-registering.
		m_bCanLockLight=false;
		m_bCanUnlockMag=false;
		m_bCanLockMag=false;
		m_bCanUnlockProx=false;
		m_bCanLockProx=false;
		m_bCanUnlockLight=false;
		m_dArValues.clear();
		
		if(m_cSensorManager==null)
		{
			m_cSensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
		}
		// Dropping every registration first keeps a sensor from being registered twice and removes
		// sensors not wanted in the new mode.
		m_cSensorManager.unregisterListener(this);
		// A pending restart would re-add the accelerometer even in lock-only mode, so it is
		// cancelled here.
		m_cHandler.removeCallbacks(m_cRestartAccelRun);
		if((bUnlock&&m_bUseMagnetic)||m_bLockMagnetic)
		{
			Sensor cSensor=m_cSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			Log.e("MagnetUnlocker", "register listener magnet");
			if(cSensor!=null)
			{
				m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			if(m_bDebugLog)DebugLog.WriteDebug("register listener for magnetic field");
		}
		if((bUnlock&&m_bUseProximity)||m_bLockProximity)
		{
			Sensor cSensor=m_cSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			Log.e("MagnetUnlocker", "register listener proximity");
			if(cSensor!=null)
			{
				m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
				// Five percent of the maximum range per sensitivity step: the default 10 with a 5
				// cm range gives 10 * 5 * 0.05 = 2.5.
				m_fProxThreshold=m_nProxSensitivity*cSensor.getMaximumRange()*(0.05f);
				if(m_bDebugLog)DebugLog.WriteDebug("register listener for proximity");
			}
		}
		if((bUnlock&&m_bUseLight)||m_bLockLight)
		{
			Sensor cSensor=m_cSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			Log.e("MagnetUnlocker", "register listener light");
			if(cSensor!=null)
			{
				m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
				if(m_bDebugLog)DebugLog.WriteDebug("register listener for light");
			}
		}
		// The accelerometer only unlocks, so it is never registered when bUnlock is false.
		if(bUnlock&&m_bUseAccel)
		{
			Sensor cSensor=m_cSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Log.e("MagnetUnlocker", "register listener accelerometer");
			if(cSensor!=null)
			{
				m_cSensorManager.registerListener(this, cSensor, SensorManager.SENSOR_DELAY_NORMAL);
				if(m_bDebugLog)DebugLog.WriteDebug("register listener for accelerometer");
			}
		}
	}
	
	/**
	 * Same reset as EnableListener but registers nothing, leaving no sensor listening.
	 */
	private void DisableListener()
	{
	    m_bCanLockLight=false;
	    m_bCanUnlockMag=false;
		m_bCanLockMag=false;
		m_bCanUnlockProx=false;
		m_bCanLockProx=false;
		m_bCanUnlockLight=false;
		m_dArValues.clear();
		if(m_cSensorManager==null)
			m_cSensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
		m_cSensorManager.unregisterListener(this);
		m_cHandler.removeCallbacks(m_cRestartAccelRun);
		if(m_bDebugLog)DebugLog.WriteDebug("unregister all listeners");
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {	
	}

	/**
	 * Threshold sensors share one pattern: one side of the threshold arms unlocking and may fire a
	 * lock, the other arms locking and may fire an unlock, so each action needs two readings on
	 * opposite sides since the last EnableListener.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		Sensor cSensor=event.sensor;
		switch(cSensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			if(m_bDebugLog)DebugLog.WriteDebug("Accelerometer event");
			m_cHandler.removeCallbacks(m_cRestartAccelRun);
			m_cHandler.postDelayed(m_cRestartAccelRun, 1000);
			// Timestamps are nanoseconds, so samples are compared only when at least 100,000,000
			// ns (100 ms) apart.
			if(event.timestamp-m_lLastAccUpdate>100000000)
			{
				long diffTime=event.timestamp-m_lLastAccUpdate;
				m_lLastAccUpdate=event.timestamp;
				float speed = event.values[0]+event.values[1]+event.values[2];
				// Change in the summed axes over elapsed nanoseconds, times 1e10: a sum changing
				// by 4 over 200,000,000 ns gives 4 / 2e8 * 1e10 = 200, below the default 800.
				speed = Math.abs(speed - (m_fArLastAccValue[0]+m_fArLastAccValue[1]+m_fArLastAccValue[2]))/ diffTime * 10000000000L;
				if (speed > m_fAccelThreshold)
				{
					if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen by accelerometer shake");
					UnlockScreen();
				}
				// The values are copied so the stored sample does not depend on the event's array,
				// which the framework may reuse.
				m_fArLastAccValue=event.values.clone();
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			if(m_bDebugLog)DebugLog.WriteDebug("Magetic field sensor event");
			// Only the z axis counts, as an absolute value so either magnet pole works; above the
			// threshold the magnet is present, at or below it is gone.
			double dValue=Math.abs(event.values[2]);
			if(dValue>m_dMagThreshold)
			{
				m_bCanUnlockMag=true;
				if(m_bDebugLog)DebugLog.WriteDebug("m_bCanUnlockMag=true;");
				if(m_bCanLockMag&&m_bLockMagnetic)
				{
					if(m_bDebugLog)DebugLog.WriteDebug("Lock screen by magnetic field event");
					LockScreen();
				}
			}
			else
			{
				m_bCanLockMag=true;
				if(m_bDebugLog)DebugLog.WriteDebug("m_bCanLockMag=true;");
				Log.e("MagnetUnlocker", "Can lock");
			    if(m_bUseMagnetic&&m_bCanUnlockMag)
			    {
			    	Log.e("MagnetUnlocker", "Unlocking by magnet");
			    	if(m_bDebugLog)DebugLog.WriteDebug("unlocking screen by magnetic field event");
			    	UnlockScreen();
			    }
			}
			break;
		case Sensor.TYPE_LIGHT:

			if(m_bDebugLog)DebugLog.WriteDebug("Light sensor event");
			// Darkness below m_fLightThreshold plays the magnet's role: darkness after light
			// locks, light after darkness unlocks.
			if(event.values[0]<m_fLightThreshold)
			{
				Log.e("MagnetUnlocker", "Can unlock");
				m_bCanUnlockLight=true;
				if(m_bDebugLog)DebugLog.WriteDebug("m_bCanUnlockLight=true;");
				if(m_bCanLockLight&&m_bLockLight)
				{
					if(m_bDebugLog)DebugLog.WriteDebug("Lock screen by light event");
					LockScreen();
				}
			}
			else
			{
				m_bCanLockLight=true;
				if(m_bDebugLog)DebugLog.WriteDebug("m_bCanLockLight=true;");
				Log.e("MagnetUnlocker", "Can lock");
				if(m_bCanUnlockLight&&m_bUseLight)
			    {
			    	Log.e("MagnetUnlocker", "Unlocking by light");
			    	if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen by light event");
			    	UnlockScreen();
			    }
			}

			break;
		case Sensor.TYPE_PROXIMITY:
			if(m_bDebugLog)DebugLog.WriteDebug("Proximity sensor event");
			// Here a reading below m_fProxThreshold counts as "covered", in the same way as
			// darkness for the light sensor.
			if(event.values[0]<m_fProxThreshold)
			{
				Log.e("MagnetUnlocker", "Can unlock");
				m_bCanUnlockProx=true;
				if(m_bDebugLog)DebugLog.WriteDebug("m_bCanUnlockProx=true;");
				if(m_bCanLockProx&&m_bLockProximity)
				{
					if(m_bDebugLog)DebugLog.WriteDebug("Lock screen by proximity event");
					LockScreen();
				}
			}
			else
			{
				// Uncovered after covered unlocks, mirroring the light sensor.
				m_bCanLockProx=true;
				if(m_bDebugLog)DebugLog.WriteDebug("m_bCanLockProx=true;");
				Log.e("MagnetUnlocker", "Can lock");
				if(m_bCanUnlockProx&&m_bUseProximity)
			    {
			    	Log.e("MagnetUnlocker", "Unlocking by proxy");
			    	if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen by proximity event");
			    	UnlockScreen();
			    }
			}
			break;
		}
	}
	
	private void UnlockScreen()
	{
		// No unlock while a call is ringing or off-hook.
		if(false==CanLockUnlock())
		{
			if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen canceled by CanLockUnlock");
			return;
		}
		// Cancels a lock still waiting out its delay, so an unlock within m_lDelayToLock of a lock
		// trigger wins.
		m_cHandler.removeCallbacks(m_cRunLock);
		m_cTime.setToNow();
		long lTime=m_cTime.toMillis(false);
		// With the default 500 ms, a trigger 300 ms after the last accepted unlock is dropped; the
		// time is stored before the activity starts, so a failed start still counts.
		if(lTime-m_lLastActionTime<m_lTimeOut)
		{
			if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen canceled by small timeout after last action");
			return;
		}
		m_lLastActionTime=lTime;
		try
		{
			if(m_bDebugLog)DebugLog.WriteDebug("Unlocking by blank activity");
			Intent cIntent=new Intent(this, UnlockActivity.class);
			// A service context needs NEW_TASK to start an activity.
			cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(cIntent);
		}
		catch(Exception ex)
		{
			if(m_bDebugLog)DebugLog.WriteDebug(ex.getMessage());
		}
		if(m_bUseKeyguard)
		{
			if(m_bDebugLog)DebugLog.WriteDebug("Using keyguard help");
			KeyguardManager cManager=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			if(m_cLock==null)
			{
				m_cLock=cManager.newKeyguardLock("MagnetUnlocker");
			}
			// The keyguard is disabled only while it is showing.
			if(cManager.inKeyguardRestrictedInputMode())
			{
				m_cLock.disableKeyguard();
			}
		}
	}
	
	private void LockScreen()
	{
		if(false==CanLockUnlock())
		{
			if(m_bDebugLog)DebugLog.WriteDebug("Lock screen canceled by CanLockUnlock");
			return;
		}
		// Removing first makes repeated triggers restart the delay instead of queuing several
		// locks.
		m_cHandler.removeCallbacks(m_cRunLock);
		m_cHandler.postDelayed(m_cRunLock, m_lDelayToLock);
	}
	
	private boolean IsScreenOn()
	{
		// Caches the PowerManager in m_cPM, the same field ScreenReceiver uses for its wake lock.
		if(m_cPM==null)
			m_cPM=(PowerManager)getSystemService(POWER_SERVICE);
		return m_cPM.isScreenOn();
	}
	
	private boolean CanLockUnlock()
	{
		boolean bOk=true;
		if(m_cTelManager==null)
		{
			m_cTelManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		}
		// Any state other than idle blocks both locking and unlocking.
		if(m_cTelManager.getCallState()!=TelephonyManager.CALL_STATE_IDLE)
		{
			bOk=false;
			if(m_bDebugLog)DebugLog.WriteDebug("Can not lock/unlock by CallState!=CALL_STATE_IDLE");
		}
		return bOk;
	}
	
	/**
	 * Registered in Initialize with the actions chosen there; each block tests the action exactly,
	 * so an intent reaches only its own block.
	 */
	private class ScreenReceiver extends BroadcastReceiver 
	{
		PowerManager.WakeLock m_cWakeLock=null;
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String strAction=intent.getAction();
			
	        if(strAction.equals(Intent.ACTION_SCREEN_OFF)) 
	        {
	        	// Screen off switches to the full sensor set; with the accelerometer a partial
	        	// wake lock keeps the CPU running so its events keep arriving.
	        	EnableListener(true);
	        	if(m_bUseAccel)
	        	{
	        		if(m_cPM==null)
	        			m_cPM=(PowerManager)getSystemService(POWER_SERVICE);
	        		m_cWakeLock=m_cPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Magnetunlocker");
	        		m_cWakeLock.acquire();
	        	}
	        } 
	        if(strAction.equals(Intent.ACTION_SCREEN_ON))
	        {
	        	// With the screen back on only lock-side sensors stay, or none, and the wake lock
	        	// taken at screen off is released.
	        	if(m_bLockProximity||m_bLockLight||m_bLockMagnetic)
	        		EnableListener(false);
	        	else
	        		DisableListener();
	        	try
	        	{
	        		if(m_cWakeLock!=null)
	        			m_cWakeLock.release();
	        	}
	        	catch(Exception e){}
	        	m_cWakeLock=null;
	        }
	        
	        if(strAction.equals(Intent.ACTION_POWER_DISCONNECTED))
	        {
	        	if(m_bDebugLog)DebugLog.WriteDebug("Lock screen by Power disconnected");
	        	LockScreen();
	        }
	        if(strAction.equals(Intent.ACTION_POWER_CONNECTED))
	        {
	        	if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen by Power connected");
	        	UnlockScreen();
	        }
	        if(strAction.equals(Intent.ACTION_DOCK_EVENT))
	        {
	        	// -1 is returned when the extra is absent and matches no case, so such an intent
	        	// does nothing.
	        	switch(intent.getIntExtra(Intent.EXTRA_DOCK_STATE,-1))
	        	{
	        	case Intent.EXTRA_DOCK_STATE_UNDOCKED:
	        		if(m_bLockByDock)
	        		{
	        			if(m_bDebugLog)DebugLog.WriteDebug("Lock screen by undocking");
	        			LockScreen();
	        		}
	        		break;
	        	case Intent.EXTRA_DOCK_STATE_CAR:
	        		if(m_bUnlockByCarDock)
	        		{
	        			if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen by cardock");
	        			UnlockScreen();
	        		}
	        		break;
	        	// All three desk dock kinds unlock the same way.
	        	case Intent.EXTRA_DOCK_STATE_DESK:
	        	case Intent.EXTRA_DOCK_STATE_HE_DESK:
	        	case Intent.EXTRA_DOCK_STATE_LE_DESK:
	        		if(m_bUnlockByDeskDock)
	        		{
	        			if(m_bDebugLog)DebugLog.WriteDebug("Unlock screen by desk dock");
	        			UnlockScreen();
	        		}
	        		break;
	        	}
	        }
		}
	}
}
