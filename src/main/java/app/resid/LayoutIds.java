/*
 * Layout resource IDs for the activity's content view and the widget's RemoteViews.
 */
package app.resid;

public abstract class LayoutIds {
	public static int mainLayout=2131296285;
	public static int widgetLayout=2131296309;
}
