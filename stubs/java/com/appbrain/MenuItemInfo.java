// Stand-in for AppBrain's MenuItemInfo: the menu item that MenuCallbacks are told about.
package com.appbrain;

public final class MenuItemInfo {
}
