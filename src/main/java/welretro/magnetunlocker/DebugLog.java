/*
 * Appends one timestamped line per call to a log in external storage, reopening the file each time
 * and silently dropping any error.
 */
package welretro.magnetunlocker;

import android.os.Environment;
import android.text.format.Time;

import java.io.FileWriter;

public class DebugLog {
	public static void WriteDebug(String strDebug)
	{
		try 
		{
			Time cTime = new Time(); cTime.setToNow();
			String strFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/magnetunlocker.log";
			FileWriter cFile = new FileWriter(strFileName, true);
			long lMS = System.currentTimeMillis() % 1000;
			try
			{
				// Date part is day, month, year; milliseconds come from a separate clock read.
				cFile.append(String.format("%d%02d%02d_%02d%02d%02d.%03d %s\r\n", cTime.monthDay, cTime.month + 1, cTime.year, cTime.hour, cTime.minute, cTime.second, lMS, strDebug));
			}
			finally
			{
				cFile.close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
