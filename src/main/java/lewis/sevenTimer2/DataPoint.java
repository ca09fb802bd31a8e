/*
 * Holds one forecast time step: weather readings, a time point and timestamp, and moon and sun
 * position and phase data, all as public fields that callers fill in directly.
 */
package lewis.sevenTimer2;

import MoonCalc.MoonPhaseFinder;
import MoonCalc.MoonPosition;
import MoonCalc.SunPosition;

import java.util.Date;

public class DataPoint {
    /**
     * Cloud cover, seeing and transparency start at -1 so they stay -1 until a caller assigns
     * them; the other ints start at 0.
     */
    public DataPoint()
    {
        cloudCover = -1;
        seeing = -1;
        transparency = -1;
    }
    public int lifted_index;
    public String prec_type;
    public int rh2m;
    public int temp2m;
    public String windDirection;
    public int windSpeed;
    public int cloudCover;
    public int seeing;
    public int transparency;
    public int timePoint;
    public Date timeStamp;
    public MoonPosition moonPos;
    public MoonPhaseFinder.MoonPhase moonPhaseID;
    public double moonPhase;
    public double moonIllum;
    public SunPosition sunPos;
}
