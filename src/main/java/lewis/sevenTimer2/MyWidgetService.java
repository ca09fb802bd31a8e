/*
 * Supplies the collection widget's list with a MyRemoteViewsFactory built from the application
 * context and the request intent.
 */
package lewis.sevenTimer2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViewsService;

@TargetApi(11)
public class MyWidgetService extends RemoteViewsService {
	 
	@TargetApi(11)
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new MyRemoteViewsFactory(this.getApplicationContext(),intent);

		     
	}
}
