/*
 * Shows active downloads in a tab of the files screen and manages that tab's native ad and the
 * exit ad. onViewCreated binds the views, attaches a DownloadingListAdapter over items and
 * subscribes to DownloadEvent on RxBus. onStatusEvent reloads the adapter for event type 3 and
 * ignores the rest. onResume and onHiddenChanged call showAdIfNeeded, which shows an available ad
 * or asks AdLoader for one through requestNativeAd. The back key goes through checkExitAd, which
 * may open an exit-ad dialog before finishing the activity.
 */
package polaris.downloader.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ads.AdConfig;
import app.ad.interstitial.AdListenerStub;
import app.analytics.AnalyticsLogger;
import analytics.Analytics;
import base.FilesTabState;
import bus.RxBus;
import events.DownloadEvent;
import app.injection.AppComponent;
import app.utils.NetworkUtils;
import preferences.AppPreferences;
import polaris.ad.adapters.AdLoader;
import polaris.ad.adapters.IAdAdapter;
import polaris.downloader.BrowserApp;
import polaris.downloader.MainActivity;
import polaris.downloader.browser.activity.FacebookActivity;
import polaris.downloader.browser.activity.FilesActivity;
import polaris.downloader.filesmanager.widget.EmptyLayout;
import polaris.downloader.view.RecycleLinearLayoutManager;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * Implements DownloadObserver and handles clicks on the tips, facebook and url views itself.
 */
public class DownloadingListFragment extends FilesTabState implements DownloadObserver,View.OnClickListener  {
  @BindView(R.id.file_list) RecyclerView mFilesList;
  @BindView(R.id.empty_layout) EmptyLayout mEmptyLayout;
  @BindView(R.id.browser) LinearLayout tips;
  @BindView(R.id.facebook) Button facebook;
  @BindView(R.id.url) Button url;
  @BindView(R.id.native_container) public CardView mNativeAdContainer;
  /**
   * Passed to the adapter in onViewCreated; this fragment adds nothing to it.
   */
  List<DownloadItemInfo> items=new ArrayList<>();
  @Inject AppPreferences preferences;
  /**
   * Set in onViewCreated; updateCount does nothing while it is null.
   */
  private Listener listener;
  /**
   * Null until onViewCreated. onPause and onResume use it without a check, so they rely on
   * onViewCreated having run first.
   */
  private DownloadingListAdapter adapter;
  /**
   * Runs on exit. The exit-ad dialog opens only when the user is not ad-free, exit ads are
   * allowed, the network is up and findAdapter returns an adapter; every other path exits straight
   * away. After any exception it exits straight away too.
   */
  public void checkExitAd() {
    try {
      Analytics.getInstance().logEvent("ad_appexit_come", null);
      // Ad-free users and users with exit ads off skip the ad lookup and exit at once.
      if (preferences.isAdFree() ||  !preferences.isExitAdEnabled()) {
        Analytics.getInstance().logEvent("ad_appexit_ad_close", null);
        exitToHome();
      } else {
        Analytics.getInstance().logEvent("ad_appexit_ad_open", null);
        if (NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
          Analytics.getInstance().logEvent("ad_appexit_with_network", null);
          ArrayList<String> adapterKeys = new ArrayList<>();
          adapterKeys.add("adm_h");
          adapterKeys.add("adm_m");
          adapterKeys.add("lovin_media");
          adapterKeys.add("adm");
          // findAdapter gets true for its third argument here, plus both slot names, so the ad may
          // come from either slot.
          IAdAdapter adapter = AdLoader.findAdapter(getContext(), adapterKeys, true, "slot_downloads_native", "slot_home_native");
          if (adapter != null) {
            showExitAdDialog(adapter);
          } else {
            exitToHome();
          }
        } else {
          Analytics.getInstance().logEvent("ad_appexit_with_no_network", null);
          exitToHome();
        }
      }
    } catch (Exception e) {
      exitToHome();
    }
  }
  /**
   * The back key of the files screen.
   */
  @Override
  public void handleBackPressed() {
    checkExitAd();
  }

  /**
   * Finishes the activity first, then posts message 114 to the FacebookActivity UI handler. The
   * exit button and back-key handlers in showExitAdDialog dismiss their dialog, then repeat this
   * same sequence.
   */
  private void exitToHome() {
    try {
      // finish runs before the handler lookup. If getInstance or its handler throws, the activity
      // has still finished and the exception is dropped.
      getActivity().finish();
      Handler handler = FacebookActivity.getInstance().getUiHandler();
      handler.sendEmptyMessage(114);
    } catch (Exception e) {
    }
  }
  /**
   * Replaces the container's contents with the adapter's view and makes the container visible,
   * then logs which of the two slots supplied the ad. A null adapter or null view leaves the
   * container as it was, and exceptions from createAdView are dropped.
   */
  private void showNativeAd(Activity activity, IAdAdapter adapter) {
    if (adapter != null) {
      AdConfig config = AdLoader.getConfig("slot_downloads_native");
      try {
        View adView = adapter.createAdView(activity, config);
        if (adView != null) {
          this.mNativeAdContainer.removeAllViews();
          this.mNativeAdContainer.addView(adView);
          this.mNativeAdContainer.setVisibility(View.VISIBLE);
          if ("slot_downloads_native".equals(adapter.getSlotName())) {
            AnalyticsLogger.getSharedInstance().logAdEvent(adapter, "ad_downloadstab_adshow");
          } else {
            AnalyticsLogger.getSharedInstance().logAdEvent(adapter, "ad_downloadstab_adshow_home");
          }
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Only onLoaded is overridden here. It repeats the adapter lookup with the same cache
   * flag given to loadAds.
   */
  private void requestNativeAd(Boolean cache) {
    Analytics.getInstance().logEvent("ad_downloads_adrequest", null);
    // The callback reads cache when the ad loads, so the lookup in onLoaded uses the same flag as
    // this request.
    AdLoader.getInstance("slot_downloads_native", getActivity()).loadAds(getActivity(), 1, 1000L, cache, new AdListenerStub() {
      @Override
      public void onLoaded() {
        // The ad is shown only while the fragment is visible and attached; the success event is
        // logged either way.
        if (!isHidden() && getActivity() != null) {
          ArrayList<String> adapterKeys = new ArrayList<String>();
          adapterKeys.add("adm_h");
          adapterKeys.add("adm_m");
          adapterKeys.add("lovin_media");
          adapterKeys.add("adm");
          showNativeAd(getActivity(), AdLoader.findAdapter(DownloadingListFragment.this.getContext(), adapterKeys, cache, "slot_downloads_native", "slot_home_native"));
        }
        Analytics.getInstance().logEvent("ad_downloads_adrequest_success", null);
      }
    });
  }

  /**
   * Builds a bottom sheet style dialog with the ad view on top. The exit button and the back key
   * (on its release) both dismiss the dialog and finish the activity.
   */
  private void showExitAdDialog(IAdAdapter adapter) {
    // The layout is inflated with the application instance, while the ad view below is created
    // with the activity.
    View view = LayoutInflater.from(BrowserApp.getInstance()).inflate(R.layout.dialog_exit, null, false);
    LinearLayout exitAd = view.findViewById(R.id.exitad);
    AdConfig config = AdLoader.getConfig("slot_downloads_native");
    View adView = adapter.createAdView(getActivity(), config);
    // If createAdView returns null, the dialog still opens with no ad view added.
    if (adView != null) {
      exitAd.removeAllViews();
      exitAd.addView(adView);
      exitAd.setVisibility(View.VISIBLE);
    }

    final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
    view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          dialog.dismiss();
          getActivity().finish();
          Handler handler = FacebookActivity.getInstance().getUiHandler();
          handler.sendEmptyMessage(114);
        } catch (Exception e) {
        }
      }
    });
    dialog.setContentView(view);
    Window window = dialog.getWindow();
    // These window settings come after setContentView and before show, docking the dialog full
    // width at the bottom.
    window.setGravity(Gravity.BOTTOM);
    window.setWindowAnimations(R.style.main_menu_animStyle);
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.show();
    if ("slot_downloads_native".equals(adapter.getSlotName())) {
      AnalyticsLogger.getSharedInstance().logAdEvent(adapter, "ad_appexit_adshow");
    } else {
      AnalyticsLogger.getSharedInstance().logAdEvent(adapter, "ad_appexit_adshow_home");
    }
    // The listener returns true for every key, so the dialog consumes all keys. Only the release
    // of back closes it; the key-down of back does nothing.
    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
          try {
            dialogInterface.dismiss();
            getActivity().finish();
            Handler handler = FacebookActivity.getInstance().getUiHandler();
            handler.sendEmptyMessage(114);
          } catch (Exception e) {
          }
        }
        return true;
      }
    });
  }

  /**
   * Leaves edit mode in the adapter; before onViewCreated the adapter is null and nothing happens.
   */
  public void resetState() {
    if (this.adapter != null) {
      this.adapter.setEditMode(false);
    }
  }

  /**
   * Hides the container first, so an earlier ad stays hidden until a new one is shown. Ads load
   * only when hasSettings returns false and the network is up. A null container or activity makes
   * the call do nothing.
   */
  public void showAdIfNeeded(Activity activity) {
        if (mNativeAdContainer!=null&&activity!=null) {
            Analytics.getInstance().logEvent("ad_downloadstab_come", null);
            mNativeAdContainer.setVisibility(View.GONE);
            boolean isAllowingLoadAds;
            isAllowingLoadAds =!BrowserApp.getInstance().hasSettings();
            if (isAllowingLoadAds) {
                Analytics.getInstance().logEvent("ad_downloadstab_ad_open", null);
                if (NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
                    Analytics.getInstance().logEvent("ad_downloadstab_with_network", null);
                    try {
                        ArrayList<String> adapterKeys = new ArrayList<>();
                        adapterKeys.add("adm_h");
                        adapterKeys.add("adm_m");
                        adapterKeys.add("lovin_media");
                        adapterKeys.add("adm");
                        // On a cold start the lookup passes false. If that finds nothing, the
                        // cold-start flag is cleared and one uncached request is made, so
                        // later calls take the cached path.
                        IAdAdapter adAdapter = AdLoader.findAdapter(getContext(), adapterKeys, !BrowserApp.isColdStart(), "slot_downloads_native", "slot_home_native");
                        if (adAdapter != null) {
                            showNativeAd(activity, adAdapter);
                        } else if (BrowserApp.isColdStart()) {
                            BrowserApp.setColdStart(false);
                            requestNativeAd(false);
                        } else {
                            requestNativeAd(true);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    Analytics.getInstance().logEvent("ad_downloadstab_with_no_network", null);
                }
            } else {
                Analytics.getInstance().logEvent("ad_downloadstab_ad_close", null);
            }
        }

  }
  /**
   * Only type 3 reloads the adapter, and only once onViewCreated has created it; types 1, 2 and
   * any other type are ignored.
   */
  static void onStatusEvent(DownloadingListFragment fragment, DownloadEvent event) {
    switch (event.type) {
      case 1:
      case 2:
        break;
      case 3:

        if (fragment.adapter != null) {
          fragment.adapter.reloadItems();
        }
        break;
      default:
        break;
    }
  }

  public void updateCount(int count) {
    if (this.listener != null) {
      String.format(getResources().getString(R.string.bottom_confirm_menu_title), Integer.valueOf(count));
    }
  }

  @Override
  public void onClick(View v) {
    // The tips view is bound to R.id.browser, so its clicks take the browser case.
    switch (v.getId()) {
      case R.id.facebook:
        try {
          Intent intent = new Intent(getActivity(), MainActivity.class);
          Analytics.getInstance().logEvent("ad_tab_come_facebook",null);
          // MainActivity is opened with EXTRA_AD set to true.
          intent.putExtra("EXTRA_AD",true);
          startActivity(intent);
        } catch (Exception e) {
        }

        break;
      case R.id.browser:
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("guide",true);
        startActivity(intent);
        Analytics.getInstance().logEvent("home_facebook_tab_click",null);
        // Once this flag is set, the next onResume hides the tips view.
        preferences.setTipsDismissed(true);
        break;
      case R.id.url:
        Analytics.getInstance().logEvent("ad_tab_come_url", null);
        FacebookActivity.helper.showTabInterstitial(getActivity());
        ((FilesActivity) getActivity()).showTab(0);
        Analytics.getInstance().logEvent("home_url_tab_click",null);
        Analytics.getInstance().logEvent("downloadwithlink_show");
        break;
    }

  }

  public interface Listener {

  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppComponent appComponent=BrowserApp.getAppComponent();
    // preferences is injected here, before onViewCreated and onResume read it.
    appComponent.injectDownloadingListFragment(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_downloading_list, container, false);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes the RxBus subscription registered in onViewCreated.
    RxBus.getInstance().unregister(this);
    this.onPause();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Showing the tab again re-runs the ad check, as onResume does for the visible tab.
    if (!hidden&&getActivity()!=null){
      showAdIfNeeded(getActivity());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    this.adapter.setListening(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only the visible tab loads an ad on resume; hidden tabs wait for onHiddenChanged.
    if (isTabVisible()){
      showAdIfNeeded(getActivity());
    }
    Analytics.getInstance().logEvent("downloads_show", null);
    if(preferences.isTipsDismissed()||preferences.isTipsDismissed()){
      tips.setVisibility(View.GONE);
    }
    this.adapter.setListening(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fills the @BindView fields; every view use below depends on this step.
    ButterKnife.bind( this, view);
    mEmptyLayout.setEmptyText(R.string.no_downloading);
    tips.setOnClickListener(this);
    facebook.setOnClickListener(this);
    url.setOnClickListener(this);
    adapter = new DownloadingListAdapter(getActivity(), this, items);
    mFilesList.setAdapter(this.adapter);
    mFilesList.setLayoutManager(new RecycleLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    ((SimpleItemAnimator) mFilesList.getItemAnimator()).setSupportsChangeAnimations(false);
    // Events go to FragmentEventConsumer and errors to ErrorConsumer. The subscription is
    // registered under this fragment, so onDestroy can unregister it.
    RxBus.getInstance().register(this, RxBus.getInstance().subscribe(
        DownloadEvent.class, new FragmentEventConsumer(this),
        new ErrorConsumer(this)));
    // The adapter starts outside edit mode and listening.
    this.resetState();
    this.adapter.setListening(true);
    // A listener exists from now on, which lets updateCount run.
    this.listener =  new Listener() {
    };
  }
}
