package app.resid;

/**
 * View IDs that the settings activity looks up (pickers, check boxes, ad containers) and that the
 * widget's RemoteViews target for its icon and click handling.
 */
public abstract class ViewIds {
	public static int adBannerContainer=2131165243;
	public static int consentContainer=2131165254;
	public static int disableNotificationsCheckBox=2131165282;
	public static int endTimePicker=2131165285;
	public static int startTimePicker=2131165364;
	public static int useAutoMuteCheckBox=2131165394;
	public static int useAutoUnMuteCheckBox=2131165395;
	public static int widgetClickTarget=2131165316;
	public static int widgetIcon=2131165317;
	public static int widgetTitle=2131165247;
}
