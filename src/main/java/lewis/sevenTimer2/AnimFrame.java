/*
 * Holds one animation frame's image URL and its date.
 */
package lewis.sevenTimer2;

import java.util.Date;

public class AnimFrame {
	public String url;
	public Date date;
}
