/*
 * Holds a named location and converts it to and from a comma-separated settings string of name,
 * latitude, longitude and offset.
 */
package lewis.sevenTimer2;

public class UserPrefLocation {
	public String name;
    public float dblLat = 0;
    public float dblLong = 0;
    public Integer offset;

    
    private static final String DELIMITER = ",";
    
    public static UserPrefLocation fromSettings(String RawSetting)
    {
    	UserPrefLocation loc = new UserPrefLocation();
    	String[] parts  = RawSetting.split(DELIMITER);
    	loc.name = parts[0];
    	loc.dblLat = Float.parseFloat(parts[1]);
    	loc.dblLong = Float.parseFloat(parts[2]);

    	try {
    		// A missing or non-numeric offset, including the "null" text that toSettingsString
    		// writes for a null offset, leaves offset null.
    		loc.offset = Integer.parseInt(parts[3]);
    	} catch(Exception e){}

    	return loc;
    }
    
	public String toSettingsString() {
		// Commas and '|' in the name become spaces so splitting yields four parts.
		return name.replace("|", " ").replace(",", " ").concat(DELIMITER).concat(String.valueOf(dblLat)).concat(DELIMITER).concat(String.valueOf(dblLong)).concat(DELIMITER).concat(String.valueOf(offset));
	}
    
    @Override
    public String toString()
    {
    	return name;
	}
}
