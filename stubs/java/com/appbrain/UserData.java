// Stand-in for AppBrain's UserData: what the app tells about its user for ad targeting.
package com.appbrain;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class UserData {
  /** Values of ageRestriction; 0 means not given. */
  public static final class AgeRestriction {
    public static final int UNSPECIFIED = 1;
    public static final int RESTRICTED = 2;

    private AgeRestriction() {
    }
  }

  public Location location;
  public Date date;
  public int ageRestriction;
  public List<String> keywords = new ArrayList<String>();
}
