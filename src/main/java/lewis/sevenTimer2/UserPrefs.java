/*
 * Holds alert thresholds, the last alert state, the temperature unit, GPS choice and current
 * location, starting from defaults such as hours 0 to 23 and 96 hours ahead.
 */
package lewis.sevenTimer2;

import java.util.Date;

public class UserPrefs 
{

	public Integer AlertMinHour = 0;
	public Integer AlertMaxHour = 23;
	public Integer AlertMaxHoursInAdvance = 96;
	public Integer AlertMinHoursSinceLastAlert = 1;
	public Integer AlertMaxCloudCover = 3;
	public Integer AlertMaxTransparency = 7;
	public Integer AlertMaxSeeing = 7;
	public boolean AlertOnlyWhenDark = true;
	public long LastTimeStampSeen = 0;
	public Date LastAlert = new Date(0);
	public String TemperatureUnit = "C";
	public boolean tryGPS = false;
	public UserPrefLocation currentLocation;
}
