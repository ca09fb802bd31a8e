/*
 * Declares an iconClick callback, taking an icon type and value, whose body is empty.
 */
package lewis.sevenTimer2;

public class ForecastIconClickListener {
    //events
    public void iconClick(String type, int value){

    }

}
