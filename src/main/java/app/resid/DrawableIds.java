/*
 * Integer drawable resource IDs, one icon pair per ringer mode, that the widget code passes on.
 */
package app.resid;

public abstract class DrawableIds {
	public static int muteIcon=2131099756;
	public static int muteNotifyIcon=2131099757;
	public static int ringIcon=2131099772;
	public static int ringNotifyIcon=2131099773;
	public static int vibrateIcon=2131099777;
	public static int vibrateNotifyIcon=2131099778;
}
