// Stand-in for AppBrain's AdService: the offer-wall menu entry. The offer wall lists offers from
// AppBrain's server; there is none here, so a click on the entry is taken and only logged.
package com.appbrain;

import android.content.Context;
import android.util.Log;
import android.view.MenuItem;

public class AdService {

    AdService() {
    }

    public String getOfferWallButtonLabel(Context context) {
        return "More apps";
    }

    public void setOfferWallMenuItemClickListener(Context context, MenuItem item) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Log.i("AppBrain", "Offer wall not available: no AppBrain server here");
                return true;
            }
        });
    }
}
