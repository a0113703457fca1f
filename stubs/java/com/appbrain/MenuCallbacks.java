// Stand-in for AppBrain's MenuCallbacks: the callbacks of an offer menu item.
package com.appbrain;

import android.content.Context;
import android.view.MenuItem;

public interface MenuCallbacks {
  void onMenuItemSelected(Context activityContext, MenuItem item);

  boolean onHide(Context activityContext, MenuItemInfo menuItem);

  void onDismiss(Context activityContext);

  String getLanguage(Context activityContext);

  boolean onPrepare(Context activityContext);

  boolean onShow(Context activityContext, MenuItemInfo menuItem);
}
