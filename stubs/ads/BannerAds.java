// Stand-in for the app's banner ad helper. It fetches nothing and shows a plain placeholder in the
// banner container it is given.
package ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Set;

public class BannerAds {

    public static void loadBanner(Activity activity, String adUnitId, int consentContainerId, int bannerContainerId, Set<String> categories) {
        ViewGroup banner = (ViewGroup) activity.findViewById(bannerContainerId);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        banner.removeAllViews();
        banner.addView(placeholder);
    }
}
