/*
 * Gives menu callbacks that take no action and return false for every hook, except getLanguage,
 * which still returns a localized string for the language of the context's locale.
 */
package com.appbrain.ads;

import android.content.Context;
import android.view.MenuItem;

import com.appbrain.MenuCallbacks;
import com.appbrain.MenuItemInfo;

/**
 * MenuCallback implementation that does nothing.
 */
public final class NullMenuHandler implements MenuCallbacks {
  
  @Override
  public final void onMenuItemSelected(Context activityContext, MenuItem item) {
  }

  @Override
  public final boolean onHide(Context activityContext, MenuItemInfo menuItem) {
    return false;
  }

  @Override
  public final void onDismiss(Context activityContext) {
  }

  @Override
  public final String getLanguage(Context activityContext) {
    // The language code comes from the activity's current configuration locale.
    return LocalizedStrings.get(5, activityContext.getResources().getConfiguration().locale.getLanguage());
  }

  @Override
  public final boolean onPrepare(Context activityContext) {
    return false;
  }

  @Override
  public final boolean onShow(Context activityContext, MenuItemInfo menuItem) {
    return false;
  }
}
