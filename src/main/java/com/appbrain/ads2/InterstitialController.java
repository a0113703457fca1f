/*
 * Loads and tracks one interstitial ad across a mediation waterfall. The constructor registers a
 * lifecycle listener, and the returned subscription doubles as the alive flag. loadNext takes the
 * first option that has an adapter, makes a new InterstitialAdHandler current, requests its ad and
 * posts a load timeout. Each handler moves through the InterstitialState values, and every
 * callback first checks for the state it expects, so late or repeated callbacks are dropped. A
 * load failure advances the waterfall, while a show failure, a close or the destruction of the
 * activity tears down the whole controller.
 */
package com.appbrain.ads2;

import android.content.Context;
import android.util.Log;

import com.appbrain.AdId;
import com.appbrain.AdLoadResult;
import com.appbrain.ads.ActivityLifecycleHelper;
import com.appbrain.ads.Preferences;
import com.appbrain.mediation.AppBrainInterstitialAdapter;
import com.appbrain.messages.AdOptionProto;
import com.appbrain.model.proto.AdIdProto;
import com.appbrain.protocol.mediation.AdOption;
import com.appbrain.protocol.mediation.AdResult;
import com.appbrain.protocol.mediation.OptionResult;
import com.appbrain.util.MainThread;

/**
 * Controller for interstitial ads.
 */
public class InterstitialController {
  private static final String TAG = InterstitialController.class.getSimpleName();
  public final AdId adId;
  final Context context;
  final AdOptionQueue waterfall = new AdOptionQueue();
  final String adUnitId;
  final InterstitialListener listener;
  final long loadTimeoutMs;
  /**
   * Holds the handler of the most recent attempt; setCurrent replaces it and destroy sets it to
   * null.
   */
  public InterstitialAdHandler current;
  /**
   * Non-null from construction until destroy; isDestroyed tests this field rather than a separate
   * flag.
   */
  private ActivityLifecycleHelper.LifecycleListener subscription;
  private final long showTimeoutMs;

  /**
   * Listener for external consumers to be called when events happen, such as loaded, shown, and
   * closed.
   */
  public abstract static class InterstitialListener {
    public void onLoaded() {
    }

    public void onFailed(AdLoadResult.Status status) {
    }

    public void onOpened() {
    }

    public void onClicked() {
    }

    public void onClosed() {
    }
  }

  /**
   * Contains state related to executing ads for a given AdOption.
   */
  public final class InterstitialAdHandler implements AppBrainInterstitialAdapter.Listener {
    public final AdapterFactory.InterstitialAdapterHolder adapter;
    public final AdOption adOption;
    final boolean retryOnFailure;
    /**
     * Starts at 0, which matches none of the InterstitialState constants, until loadNext sets
     * LOADING.
     */
    public int state;

    private InterstitialAdHandler(AdapterFactory.InterstitialAdapterHolder adapter,
        AdOption option, boolean retryOnFailure) {
      this.adapter = adapter;
      this.adOption = option;
      this.retryOnFailure = retryOnFailure;
    }

    @Override
    public final void onAdLoaded() {
      MainThread.checkMainThread();
      // A load reported after a timeout or a failure finds the state DONE and is ignored, so
      // listener.onLoaded fires at most once per handler.
      if (state != InterstitialState.LOADING) {
        return;
      }
      state = InterstitialState.LOADED;
      getTag();
      new StringBuilder().append(adOption.getProvider()).append(" interstitial loaded");
      AdStats.from(context).recordResult(adUnitId, adOption.proto, AdResult.SUCCESS);
      listener.onLoaded();
    }

    @Override
    public final void onAdFailedToLoad(AdResult error) {
      MainThread.checkMainThread();
      // While LOADING, a failure advances the waterfall and keeps retry unless the error is
      // NO_FILL. While SHOWING, it counts as a show failure. In other states it is ignored.
      if (state == InterstitialState.LOADING) {
        getTag();
        new StringBuilder().append(adOption.getProvider())
            .append(" interstitial failed to load: ").append(error);
        // The state is set before loadNext, so this handler's pending load timeout finds a state
        // other than LOADING and does nothing.
        state = InterstitialState.DONE;
        AdStats.from(context).recordResult(adUnitId, adOption.proto, error);
        loadNext(InterstitialController.this, retryOnFailure
            && error != AdResult.NO_FILL);
      } else if (state == InterstitialState.SHOWING) {
        onShowFailed(error);
      }
    }

    /**
     * Unlike a load failure, this does not try another option. It adds the error to the SHOWING
     * stats entry, marks that entry DONE, saves and flushes it, then destroys the controller.
     */
    public final void onShowFailed(AdResult error) {
      if (state != InterstitialState.SHOWING) {
        return;
      }
      state = InterstitialState.DONE;
      getTag();
      new StringBuilder().append(adOption.getProvider()).append(" interstitial failed to open");
      AdStats stats = AdStats.from(context);
      AdOptionProto proto = adOption.proto;
      AdStats.Entry entry = stats.findEntry(adUnitId, AdStats.State.SHOWING);
      // Without a SHOWING entry the stats update is skipped, but the controller is still
      // destroyed.
      if (entry != null) {
        entry.builder.addOptionResult(OptionResult.newBuilder().setOption(proto).setResult(error));
        entry.state = AdStats.State.DONE;
        stats.saveEntry(entry);
        stats.flush();
      }
      destroy();
    }

    @Override
    public final void onAdOpened() {
      MainThread.checkMainThread();
      if (state != InterstitialState.SHOWING) {
        return;
      }
      // OPENED is the only state in which clicks and close are accepted.
      state = InterstitialState.OPENED;
      getTag();
      new StringBuilder().append(adOption.getProvider()).append(" interstitial opened");
      AdStats.from(context).recordOpened(adUnitId);
      listener.onOpened();
    }

    @Override
    public final void onAdClosed() {
      MainThread.checkMainThread();
      if (state != InterstitialState.OPENED) {
        return;
      }
      state = InterstitialState.DONE;
      getTag();
      new StringBuilder().append(adOption.getProvider()).append(" interstitial closed");
      AdStats.from(context).recordClosed(adUnitId);
      // The controller is destroyed before onClosed, so the adapter is released and the lifecycle
      // listener removed before the consumer reacts.
      destroy();
      listener.onClosed();
    }

    @Override
    public final void onAdClicked() {
      MainThread.checkMainThread();
      if (state != InterstitialState.OPENED) {
        return;
      }
      getTag();
      new StringBuilder().append(adOption.getProvider()).append(" interstitial clicked");
      AdStats.from(context).recordClicked(adUnitId);
      listener.onClicked();
    }
  }

  /**
   * Constants describing the different states an interstitial ad can be in.
   */
  public static final class InterstitialState {
    /**
     * The values start at 1, so a new handler's default state of 0 marks it as not yet requested.
     */
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int SHOWING = 3;
    public static final int OPENED = 4;
    public static final int DONE = 5;
    private static final int[] ALL_STATES = {
      LOADING, LOADED, SHOWING, OPENED, DONE};

    protected InterstitialState() {
    }
  }

  private InterstitialController(Context context, AdId adId, String adUnitId,
      InterstitialListener listener) {
    this.context = context;
    this.adId = adId;
    this.adUnitId = adUnitId;
    this.listener = listener;
    // Preference values, defaulting to 10000 ms for loading and 3000 ms for showing.
    loadTimeoutMs = Preferences.getInstance().getLong("medinloti", 10000);
    showTimeoutMs = Preferences.getInstance().getLong("medinshoti", 3000);
    // Destroying the host activity destroys the controller; pause and resume are ignored.
    ActivityLifecycleHelper.LifecycleListener lifecycleListener =
        new ActivityLifecycleHelper.LifecycleListener() {
      @Override
      public final void onDestroy() {
        getTag();
        destroy();
      }

      @Override
      public final void onPause() {
      }

      @Override
      public final void onResume() {
      }
    };
    // Registered against the application and the context's activity; the returned subscription is
    // kept so destroy can unregister it.
    subscription = ActivityLifecycleHelper.register(
        ActivityLifecycleHelper.getApplication(context), MainThread.getActivity(context),
        lifecycleListener);
  }

  public static InterstitialController create(Context context, AdId adId,
      InterstitialListener listener) {
    String adUnitId = AdStats.from(context)
        .getAdUnitId(adId, AdIdProto.AdType.INTERSTITIAL);
    return new InterstitialController(context, adId, adUnitId, listener);
  }

  /**
   * Tears down the previous handler's adapter, logging any Throwable, and marks that handler DONE
   * so its pending callbacks and timeout tasks are ignored once the new handler takes over.
   */
  final void setCurrent(InterstitialAdHandler curr) {
    if (current != null) {
      InterstitialAdHandler old = current;
      new StringBuilder().append(old.adOption.getProvider()).append(" destroying interstitial");
      AdapterFactory.InterstitialAdapterHolder holder = old.adapter;
      try {
        holder.adapter.onDestroy();
      } catch (Throwable e) {
        Log.println(Log.INFO, "AppBrain",
            "Error destroying interstitial: " + holder.type + ", " + e);
      }
      old.state = InterstitialState.DONE;
    }
    current = curr;
  }

  static void loadNext(InterstitialController controller, boolean retryOnFailure) {
    AdOption option;
    AdapterFactory.InterstitialAdapterHolder adapter;
    while (true) {
      option = controller.waterfall.next();
      // No option is left: the stats entry is finished, the controller is destroyed and NO_FILL is
      // reported.
      if (option == null) {
        // Failed to load any, stop trying
        AdStats.from(controller.context).finish(controller.adUnitId);
        controller.destroy();
        controller.listener.onFailed(AdLoadResult.Status.NO_FILL);
        return;
      }
      new StringBuilder("Loading interstitial from waterfall for: ").append(option);
      adapter = AdapterFactory.createInterstitialAdapter(option);
      if (adapter == null) {
        AdStats.from(controller.context).recordResult(controller.adUnitId,
            option.proto, AdResult.ADAPTER_NOT_FOUND);
        // An option whose adapter cannot be created is recorded as ADAPTER_NOT_FOUND and skipped.
        continue;
      }
      break;
    }
    controller.setCurrent(
        controller.new InterstitialAdHandler(adapter, option, retryOnFailure));

    InterstitialAdHandler handler = controller.current;
    // A new handler has state 0 until its ad is requested.
    if (handler.state == 0) {
      handler.state = InterstitialState.LOADING;
      String adId = AdapterFactory.pickAdId(handler.adOption, handler.retryOnFailure);
      new StringBuilder().append(handler.adOption.getProvider()).append(" requesting ad");
      // A request that fails at once goes through onAdFailedToLoad with ERROR, which calls
      // loadNext again for the next option.
      if (!handler.adapter.requestAd(controller.context, adId, handler)) {
        handler.onAdFailedToLoad(AdResult.ERROR);
      } else {
        // The task holds the handler instead of a token, and its state check decides whether the
        // timeout still applies.
        MainThread.postDelayed(new InterstitialLoadTimeoutTask(handler),
            controller.loadTimeoutMs);
      }
    }
  }

  final boolean isDestroyed() {
    return this.subscription == null;
  }

  public final void destroy() {
    // Prevent a double call to destroy
    if (isDestroyed()) {
      return;
    }
    // setCurrent(null) releases the adapter before the lifecycle listener is unregistered; setting
    // subscription to null makes later calls return early.
    this.setCurrent(null);
    ActivityLifecycleHelper.unregister(this.subscription);
    this.subscription = null;
  }

  /**
   * Exposes the show timeout that was read from preferences at construction.
   */
  public static long getShowTimeoutMs(InterstitialController controller) {
    return controller.showTimeoutMs;
  }

  public static String getTag() {
    return TAG;
  }
}
