/*
 * String resource IDs for the app name, the sound-change error toast, and the per-mode texts read
 * with getString.
 */
package app.resid;

public abstract class StringIds {
	public static int appName=2131361832;
	public static int muteErrorMessage=2131361854;
	public static int muteSubtitle=2131361860;
	public static int muteText=2131361886;
	public static int ringSubtitle=2131361861;
	public static int ringText=2131361887;
	public static int vibrateSubtitle=2131361862;
	public static int vibrateText=2131361888;
}
