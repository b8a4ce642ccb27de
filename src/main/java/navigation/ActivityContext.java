/*
 * Keeps a context in three forms, set once in the constructor: as a plain Context, cast to
 * RootActivityImpl, and its Resources.
 */
package navigation;

import android.content.Context;
import android.content.res.Resources;

import jp.gartador.rakuen.RootActivityImpl;

public class ActivityContext {

	private RootActivityImpl activity;
	private Context context;
	private Resources resources;

	public ActivityContext(Context context) {
		this.context = context;
		this.activity = (RootActivityImpl)context;
		this.resources = context.getResources();
	}
}
