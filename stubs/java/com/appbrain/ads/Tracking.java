// Stand-in for AppBrain's Tracking: the query of an ad's tracked URLs.
package com.appbrain.ads;

public final class Tracking {
  private Tracking() {
  }

  /** Builds the query with the parameter forms of SampleLogger.QueryBuilder. */
  public static final class QueryBuilder {
    private final SampleLogger.QueryBuilder query = new SampleLogger.QueryBuilder();

    public QueryBuilder withBannerType(int bannerType) {
      query.withBannerType(bannerType);
      return this;
    }

    public QueryBuilder withId(int id) {
      query.withId(id);
      return this;
    }

    public QueryBuilder withTag(String tag) {
      query.withTag(tag);
      return this;
    }

    @Override
    public String toString() {
      return query.toString();
    }
  }
}
