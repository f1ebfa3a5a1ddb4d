/*
 * Schedules concurrent loading of the ad units in one AdConfig and hands out ready adapters from
 * LoadManager's loaded map. setConfig splits the units into a main group, whose units are all
 * requested, and priority groups (initLevel > 0, merged by excludeGroup), of which at most
 * loadLimit are active while the rest wait in backupGroups. load, preload and getAdapter post one
 * GuardedRunnable that runs scheduleRequests, which passes the head of each active group plus
 * every main-group unit to LoadManager with one shared LoadCallback. That callback's onError
 * promotes a backup group, moves to the next unit of the failing group and schedules retries
 * tracked in retryCounts. onBid sends a bidding request whose answer fills biddingKeys, which
 * getAdapter checks first.
 */
package com.up.ads.parallel;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.mediation.AdAdapter;
import com.up.ads.adtype.AdNetwork;
import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.config.AdConfig;
import com.up.ads.config.AdConfigManager;
import com.up.ads.load.LoadCallback;
import com.up.ads.load.LoadManager;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.remoteconfig.RemoteConfig;
import com.up.ads.remoteconfig.callback.BidCallback;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.LogHelper;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.common.util.NetUtils;
import com.up.channel.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParallelRequestStrategy implements RequestStrategy {

	/**
	 * Shared by every instance; several methods re-fetch it from LoadManager.getInstance() if it
	 * is null.
	 */
	private static LoadManager adapterManager = LoadManager.getInstance();
	
	/**
	 * Creates the task only when absent, so a setConfig(null), which drops the task, is followed
	 * by a fresh task on the next load, preload or getAdapter.
	 */
	private void initLoadTask(){
		if(loadTask == null){
			loadTask = new GuardedRunnable(new Runnable() {
				@Override
				public void run() {
					scheduleRequests(UPAdsSdk.getContext());
				}
			});
		}
	}
	
	/**
	 * The callback captures the application context, which is later used for retries and
	 * backup-group requests made from the callback.
	 */
	public ParallelRequestStrategy(){
		if(loadCallback == null){
			//初始化请求结果回调接口
			createLoadCallback(UPAdsSdk.getContext().getApplicationContext());
		}
		if(loadTask == null){
			initLoadTask();
		}
		
	}
	
	private GuardedRunnable loadTask;
	private LoadCallback<AdUnitInfo> loadCallback;
	
	/**
	 * Passing the same instance returns early, so repeated calls keep groups, retry counts and the
	 * request loop untouched.
	 */
	@Override
	public void setConfig(AdConfig cfg) {
		if(this.config == cfg){
			return;
		}
		this.config = cfg;
		running.set(false);//取消 等待执行
		synchronized (activeGroups) {
			if(orderedAffInfos != null){
				orderedAffInfos.clear();
			}
			activeGroups.clear();
			backupGroups.clear();
			if(groupByInfo != null){
				groupByInfo.clear();
			}
			retryCounts.clear();
		}
		
		// mainGroup is rebuilt below only if some unit has initLevel <= 0; otherwise it stays null
		// and only priority groups are requested.
		mainGroup = null;
		
		// A null config stops all loading: loadLimit 0 and the pending task is cancelled and
		// discarded.
		if(this.config == null){
			//配置置空了
			this.loadLimit = 0;
			if(loadTask != null){
				MainThreadScheduler.cancel(loadTask);
				loadTask = null;
			}
			return;
		}
		// The config's order is kept everywhere later: it decides group order, group heads and the
		// fallback search in getAdapter.
		orderedAffInfos = this.config.getAffInfos();
		if(orderedAffInfos == null){
			orderedAffInfos = new ArrayList<>();
		}
		loadLimit = this.config.getLoadLimit();
		// Maps a positive excludeGroup id to its shared group, so units with the same id join one
		// group in config order.
		Map<Integer,AffGroup> excludeTables = new HashMap<>();
		ArrayList<AffGroup> highPriceAffInfos = new ArrayList<>();
		
		// Units with initLevel > 0 are grouped, and only the head of each group is requested
		// at first. All other units go to mainGroup, which is requested in full.
		for(AdUnitInfo affInfo : orderedAffInfos){
			AffGroup w = wrapGroup(affInfo, excludeTables);
			
			// The contains check is needed because units sharing an excludeGroup return the same
			// group object, which must be activated only once.
			if(affInfo.initLevel > 0){
				if(!highPriceAffInfos.contains(w)){
					highPriceAffInfos.add(w);
				}
				continue;
			}
			
			if(mainGroup == null){
				mainGroup = new AffGroup();
			}
			mainGroup.addAffInfo(affInfo);
			// The unit is recorded as a backup of its own group as well as placed in mainGroup.
			w.addBackup(affInfo);
			if(w.affInfos.size() == 0){
				groupByInfo.remove(affInfo);
			}
		}
		
		// Example: five priority groups with loadLimit 2 make groups 0 and 1 active and put groups
		// 2 to 4 in a new backupGroups list; loadLimit -1 activates all five; 0 activates none,
		// leaving only mainGroup to request.
		synchronized(activeGroups){
			if(highPriceAffInfos != null && highPriceAffInfos.size() > 0){
				if(loadLimit < 0){//无限制
					activeGroups.addAll(highPriceAffInfos);
				}
				else if(loadLimit > 0 && highPriceAffInfos.size() > 0){
					int l = Math.min(loadLimit, highPriceAffInfos.size());
					activeGroups.addAll(highPriceAffInfos.subList(0,l));
					if(l < highPriceAffInfos.size()){
						backupGroups = new ArrayList<>(highPriceAffInfos.subList(loadLimit, highPriceAffInfos.size()));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the unit's group, shared per positive excludeGroup or a new one-unit group
	 * otherwise, and records it in groupByInfo so callbacks can find it. Example: A(excludeGroup
	 * 3), B(3), C(0) give groups [A, B] and [C].
	 */
	private AffGroup wrapGroup(AdUnitInfo info,Map<Integer,AffGroup> excludeTables){
		AffGroup wrapper = null;
		if(info.excludeGroup > 0){
			wrapper = excludeTables.get(info.excludeGroup);
			if(wrapper == null){
				wrapper = new AffGroup();
				excludeTables.put(info.excludeGroup, wrapper);
			}
		}
		else{
			wrapper = new AffGroup();
		}
		wrapper.addAffInfo(info);
		groupByInfo.put(info, wrapper);
		return wrapper;
	}
	
	private AdConfig config;
	private int loadLimit;//并发请求数 可由配置重新指定 -1:无限制 0:暂不请求 >0:限制个数
	private AffGroup mainGroup;
	
	/**
	 * Looked up by requestAffInfo, onError and onAdapterUsed to find the group of a unit.
	 */
	private Map<AdUnitInfo , AffGroup > groupByInfo = new HashMap<>();
	/**
	 * Placement id to attempt count; removed on a successful load, so a later failure again counts
	 * as a first failure; an entry also stops onError from requesting the same next unit twice.
	 */
	private Map<String , Integer> retryCounts = new ConcurrentHashMap<>();
	private List<AdUnitInfo> orderedAffInfos = Collections.synchronizedList(new ArrayList());
	private List<AffGroup> activeGroups = Collections.synchronizedList(new ArrayList());
	private List<AffGroup> backupGroups = Collections.synchronizedList(new ArrayList());
	/**
	 * Time of the last request loop start; used for the two-second spacing of rewarded-video
	 * loads.
	 */
	private volatile long lastRequestMillis;
	/**
	 * Placement ids from the last bidding response, in response order; getAdapter tries them
	 * first.
	 */
	private List<String> biddingKeys = Collections.synchronizedList(new ArrayList<>());
	private List<String> pendingRequestIds = Collections.synchronizedList(new ArrayList<>());
	private List<String> finishedRequestIds = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Set while a request loop runs; a second loop that finds it set returns without requesting.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);//是否正在执行
	/**
	 * Static, so one count is shared by all instances; raised per request in the loop and on
	 * retries, lowered on load or error, and used to lengthen the sleep between requests.
	 */
	private static int pendingCount = 0;//正在请求数

	/**
	 * Collects network names, not placement ids, whose loaded adapter is ready; the set collapses
	 * several units of one network. Requires a non-null config.
	 */
	@Override
	public HashSet getReadyAffNames(){
		ArrayList<AdUnitInfo> allAffs = config.getAffInfos();
		HashSet<String> affNames = new HashSet<>();
		for (AdUnitInfo affInfo : allAffs) {
			AdAdapter adapter = adapterManager.getLoadedAdapter( affInfo.buildPlacementId());
			if (adapter != null && adapter.isReady()) {
				affNames.add(affInfo.networkName);
			}
		}
		return affNames;
	}
	
	/**
	 * 立马执行
	 */
	@Override
	public void load(Context context) {
		LogHelper.i("ParallelRequestStrategy load is called: "
				+ (config == null ? null : config.getName()));
		
		if(loadTask == null){
			initLoadTask();
		}
		if(!loadTask.isRunning()){
			MainThreadScheduler.cancel(loadTask);
			MainThreadScheduler.post(loadTask);
		}
	}

	/**
	 * 预加载
	 */
	@Override
	public void preload(Context context) {
		LogHelper.i("ParallelRequestStrategy preload is called: "
				+ config.getName());
		long allowMills = System.currentTimeMillis() - UPAdsSdk.getInitTimestamp();
		long delayMills = StrategyConfig.getInstance()
				.getPreloadDelay(config.getAdType());
		//至少是在多少时间之后才拉
		delayMills = Math.max(delayMills - allowMills, 0);
		//站位时间
		delayMills += config.getSlotDelay();
		
		if(loadTask == null){
			initLoadTask();
		}
		if(AdConfigManager.getInstance().featureEnabled){
			if (!loadTask.isRunning()) {
				//延时要重新设定 先取消
				MainThreadScheduler.cancel(loadTask);
				// Random jitter of 0 to 299 ms, or 0 to 599 ms when the load is due at once, so
				// strategies created together do not fire at the same moment.
				Random random = new Random();
				long ext = 300;
				if(delayMills < 1){
					//需要立马拉取的 加大一些随机间隔
					ext = 600;
				}
				long rndtime = Math.abs(random.nextInt((int)ext));

				loadTask.cancel();
				MainThreadScheduler.postDelayed(loadTask
						, delayMills + rndtime);
			}
		}
		else if (!loadTask.isRunning()) {
			//延时要重新设定 先取消
			MainThreadScheduler.cancel(loadTask);
			loadTask.cancel();
			MainThreadScheduler.postDelayed(loadTask
					, delayMills);
		}
	}

	/**
	 * 获取广告资源
	 */
	@Override
	public AdAdapter getAdapter(Context context,String affName,boolean useThreadPool) {
		AdAdapter adapter = null;
		if(adapterManager == null){
			adapterManager = LoadManager.getInstance();
		}
		Map<String,AdAdapter> mLoadedAds = adapterManager.getLoadedAds();
		try {
			if (mLoadedAds != null && !mLoadedAds.isEmpty()) {
				if(adapter == null){
					try {
						if(AdConfigManager.getInstance().biddingEnabled){
							// Iterates a copy because the bidding callback clears and refills
							// biddingKeys.
							ArrayList<String> list = new ArrayList<>(biddingKeys);
							if (list != null && !list.isEmpty()) {
								for (String placementId : list) {
									AdAdapter temp = mLoadedAds.get(placementId);
									if (temp == null) {
										continue;
									}
									if (temp.isReady()) {
										adapter = temp;
										adapter.restoreForPreload();
										break;
									} else {
										mLoadedAds.remove(placementId);
									}
								}
							}
							if(adapter != null){
								adapter.setFetchSource(4);
							}
						}
					} catch (Throwable e) {
						adapter = null;
					}
				}
				//有名字就优先获取相同
				if(adapter == null && affName != null){
					try {
						ArrayList<AdUnitInfo> orderAffInfoList = new ArrayList<>();
						ArrayList<AdUnitInfo> list = null;
						if(orderedAffInfos != null){
							list = new ArrayList<>(orderedAffInfos);
							if (list != null && !list.isEmpty()) {
								for (AdUnitInfo affInfo : list) {
									if(affInfo.networkName.equals(affName)){
										orderAffInfoList.add(affInfo);
									}
								}
							}
						}
						if (!orderAffInfoList.isEmpty()) {
							for (AdUnitInfo affInfo : orderAffInfoList) {
								String placementId = affInfo.buildPlacementId();
								AdAdapter temp = mLoadedAds.get(placementId);
								if (temp != null && temp.isReady()) {
									adapter = temp;
									adapter.restoreForPreload();
									break;
								}
								mLoadedAds.remove(placementId);
							}
						}
						if(adapter != null){
							adapter.setFetchSource(2);
						}
					} catch (Throwable e) {
						adapter = null;
					}
				}
				if(adapter == null && orderedAffInfos != null){
					ArrayList<AdUnitInfo> list = new ArrayList<>(orderedAffInfos);
					if (list != null && !list.isEmpty()) {
						for (AdUnitInfo affInfo : list) {
							String placementId = affInfo.buildPlacementId();
							AdAdapter temp = mLoadedAds.get(placementId);
							if (temp == null) {
								continue;
							}
							if (temp.isReady()) {
								adapter = temp;
								adapter.restoreForPreload();
								break;
							} else {
								mLoadedAds.remove(placementId);
							}
						}
					}
					if(adapter != null){
						adapter.setFetchSource(3);
					}
				}
				
			}
		} catch (Throwable e) {
			adapter = null;
		} finally {
			// Runs whether or not an adapter was found, so taking an ad with useThreadPool also
			// starts loading replacements.
			if (useThreadPool) {
				if(loadTask == null){
					initLoadTask();
				}
				if(!loadTask.isRunning()){
					MainThreadScheduler.cancel(loadTask);
					MainThreadScheduler.post(loadTask);
				}
			}
		}

		return adapter;
	}

	/**
	 * Callbacks use this to ignore results for units that are not in the current config, for
	 * example after setConfig replaced it.
	 */
	private boolean hasAffInfo(String placementId) {
		synchronized (orderedAffInfos) {
			ArrayList<AdUnitInfo> affList = new ArrayList<>(orderedAffInfos);
			if(affList == null){
				return false;
			}
			for (AdUnitInfo affInfo : affList) {
				if (affInfo.buildPlacementId().equals(placementId)) {
					return true;
				}
			}
			return false;
		}
	}

	
	/**
	 * Returns the head of each active group, without duplicates, then every main-group unit.
	 * Example: active groups [A, B] and [C] with main group [D, E] give A, C, D, E.
	 */
	private ArrayList<AdUnitInfo> collectAllAffInfos(){
		synchronized (activeGroups) {
			ArrayList<AdUnitInfo> list = new ArrayList<>();
			for(AffGroup group : activeGroups){
				AdUnitInfo info = group.nextAffInfo(null);
				if(info != null && !list.contains(info)){
					list.add(info);
				}
			}
			if(mainGroup != null){
				list.addAll(mainGroup.affInfos);
			}
			return list;
		}
	}
	/**
	 * Returns the units already requested in active groups; this list forms the bidding payload in
	 * onBid.
	 */
	private ArrayList<AdUnitInfo> collectBackups(){
		synchronized (activeGroups) {
			ArrayList<AdUnitInfo> list = new ArrayList<>();
			for(AffGroup w : activeGroups){
				if(w.backups.size() > 0){
					list.addAll(w.backups);
				}
			}
			return list;			
		}
	}
	
	/**
	 * Checks network, Wi-Fi-only setting and rewarded-video spacing on the calling thread, then
	 * runs the request loop on MainThreadScheduler.execute.
	 */
	private void scheduleRequests(final Context context){
		try {
			if(context == null){
				return;
			}
			if (!Util.isNetworkAvailable(context)) {
				return;
			}
			final String netType = NetUtils.getNetType(UPAdsSdk.getContext());
			if(config.isWifiOnly() && !netType.equals(AdKeys.NET_WIFI)){
				//仅允许wifi加载但当前不是wifi就不拉取
				return;
			}
			if(config.getAdType().equals(AdType.REWARDVIDEO)){
				if(System.currentTimeMillis() - lastRequestMillis < 2000){
					//激励视频两次请求之间至少间隔2秒
					return;
				}
			}
			MainThreadScheduler.execute(new Runnable() {
				@Override
				public void run() {
					// Only one request loop runs at a time: a loop that finds the flag set leaves it
					// alone. The running loop resets it in finally, so an exception cannot leave it
					// set.
					if(!running.compareAndSet(false, true)){
						return;
					}
					try {
						ArrayList<AdUnitInfo> list = collectAllAffInfos();
						if (list == null || list.isEmpty()) {
							return;
						}
						
						LogHelper.i(config.getName()+": 开始请求联盟广告，位于加载队列中的联盟数: " + list.size());
						
						lastRequestMillis = System.currentTimeMillis();
						
						// Sleep example with featureEnabled: the first request waits 600 ms, the
						// second 700 ms; if pendingCount is 15, (15 - 10) / 5 = 1.0, so 1000 * 1.2
						// = 1200 ms more is added.
						int c = 0;
						for(AdUnitInfo affInfo : list){
							requestAffInfo(context, affInfo);
							
							if(AdConfigManager.getInstance().featureEnabled){
								//每次递增睡眠
								try {
									pendingCount ++;
									long sleeptime = c * 100 + 600;
									
									if(pendingCount > 10){
										sleeptime += (int) (1000 * (0.2f + (pendingCount - 10) / 5.0f));
									}
									c ++;
									Thread.sleep(sleeptime);
								} catch (Throwable e) {
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					finally{
						running.set(false);
					}
				}
			});
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Marks the unit as a backup (already requested) in its group before handing it to
	 * LoadManager, so bidding and onAdapterUsed see it.
	 */
	private void requestAffInfo(final Context context,final AdUnitInfo affInfo){
		try {
			
			if(affInfo == null){
				return;
			}

			if (!Util.isNetworkAvailable(context)) {
				return;
			}

			if(adapterManager == null){
				adapterManager = LoadManager.getInstance();
			}
			
			AffGroup wrapper = groupByInfo.get(affInfo);
			if(wrapper != null){
				wrapper.addBackup(affInfo);
			}
			
			adapterManager.putAdToLoad2(context,
					config, affInfo, loadCallback);
		} catch (Throwable e) {
		}
	}
	
	private void createLoadCallback(final Context context){
		loadCallback = new LoadCallback<AdUnitInfo>() 
		{
			@Override
			public void onLoaded(AdUnitInfo affInfo) {
				try {
					String placementId = affInfo.buildPlacementId();
					if (hasAffInfo(placementId)) {
						AdAdapter temp = LoadManager.getInstance().getLoadedAdapter(placementId);
						if(temp == null){
							onError(affInfo, placementId+" from loaded map is null");
						}
						else{
							pendingCount -- ;
							retryCounts.remove(placementId);
						}
					}
				} catch (Throwable e) {
				}
			}
			
			@Override
			public void onError(final AdUnitInfo affInfo,final String msg) {
				MainThreadScheduler.post(new Runnable() {
					@Override
					public void run() {
						try {
							String placementId = affInfo.buildPlacementId();
							if (hasAffInfo(placementId)) {
								if (pendingCount > 0) {
									pendingCount--;
								}
								
								final AdUnitInfo nextAff;
								// True when the unit has no retry entry or a count of zero, so
								// backup promotion happens at most on a unit's first failure.
								final boolean firstFail = !retryCounts.containsKey(placementId) || retryCounts.get(placementId) == 0;
								//首次失败时 已就绪的广告数未达到并发数则从备用组补位一个到激活组
								if(loadLimit > 0 && firstFail && backupGroups != null && !backupGroups.isEmpty()){
									int count = 0;
									if (orderedAffInfos != null) {
										ArrayList<AdUnitInfo> list = new ArrayList<>(orderedAffInfos);
										if (list != null && !list.isEmpty()) {
											Map<String, AdAdapter> mLoadedAds = adapterManager.getLoadedAds();
											for (AdUnitInfo a : list) {
												AdAdapter temp = mLoadedAds.get(a.buildPlacementId());
												if (temp != null && temp.isReady()) {
													count ++;
												}
											}
										}
									}
									final AffGroup wrapper = backupGroups.get(0);
									if(count < loadLimit && wrapper != null){
										final AdUnitInfo backAff = wrapper.nextAffInfo(null);
										activeGroups.add(wrapper);
										backupGroups.remove(0);
										if(backAff != null){
											MainThreadScheduler.execute(new Runnable() {
												@Override
												public void run() {
													requestAffInfo(context, backAff);
												}
											});
										}
									}
								}

								// Moves along the failing unit's group only while no unit of the
								// group has a ready ad; the next unit's retry count is set to 1
								// before it is requested, so a later failure of that unit is not a
								// first failure.
								AffGroup wrapper = groupByInfo.get(affInfo);
								if (wrapper != null && wrapper.affInfos.size() > 0) {
									//组内已有可用广告时不再请求下一个
									boolean existadapter = false;
									
									Map<String, AdAdapter> mLoadedAds = adapterManager.getLoadedAds();
									for (AdUnitInfo a : wrapper.affInfos) {
										AdAdapter temp = mLoadedAds.get(a.buildPlacementId());
										if (temp != null && temp.isReady()) {
											existadapter = true;
											break;
										}
									}
									
									nextAff = wrapper.nextAffInfo(affInfo);
									if (!existadapter 
											&& nextAff != null) {
										String nextPlacementId = nextAff.buildPlacementId();
										
										if (!retryCounts.containsKey(nextPlacementId)){
											retryCounts.put(nextPlacementId, 1);
											//组上的排序中已经请求失败 就去请求下一个
											MainThreadScheduler.execute(new Runnable() {
												@Override
												public void run() {
													requestAffInfo(context, nextAff);
												}
											});
										}
									}
								}

								if(msg.equals("adapter_factory_return_null")){
									//未能创建广告类时不做重试
									return;
								}
								// Retries the failed unit itself, independent of the move to the
								// next unit above.
								scheduleRetry(context,affInfo);
							}
						} catch (Throwable e) {
						}
					}
				});
			}
			
			@Override
			public void onBid(final AdUnitInfo affInfo,final double price,final String requestId,final String bidJson) {
				LogHelper.i(affInfo.networkName+"             "+requestId);
				//准备进行竞价
				if(AdConfigManager.getInstance().biddingEnabled){
					long duration = StrategyConfig.getInstance().getBiddingDelay();
					MainThreadScheduler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if(adapterManager == null){
									adapterManager = LoadManager.getInstance();
								}
								// adType stays empty for ad types other than rewarded video and
								// interstitial.
								String adType = "";
								if(config.getAdType().equals(AdType.REWARDVIDEO)){
									adType = AdKeys.AD_TYPE_REWARD_VIDEO;
								}
								if(config.getAdType().equals(AdType.INTERSTITIAL)){
									adType = AdKeys.AD_TYPE_INTERSTITIAL;
								}
								Map<String,AdAdapter> mLoadedAds = adapterManager.getLoadedAds();
								JSONArray jsonArray = new JSONArray();
								ArrayList<AdUnitInfo> list = collectBackups();
								for(AdUnitInfo info:list){
									boolean ready = false;
									AdAdapter adapter = mLoadedAds.get(info.buildPlacementId());
									if(adapter != null && adapter.isReady()){
										ready = true;
									}
									double unitPrice = -1;
									if(info.buildPlacementId().equals(affInfo.buildPlacementId())){
										unitPrice = price;
									}
									JSONObject json = new JSONObject();
									json.put(AdKeys.KEY_PRIORITY, info.priority);
									json.put(AdKeys.KEY_READY, ready);
									json.put(AdKeys.KEY_PRICE, unitPrice);
									json.put(AdKeys.KEY_PLACEMENT_ID, info.buildPlacementId());
									json.put(AdKeys.KEY_NAME, info.networkName);
									json.put(AdKeys.KEY_BID_INFO, bidJson);
									if(ready && adapter != null){
										json.put(AdKeys.KEY_REVENUE, adapter.getRevenue());
									}
									// For units whose network name contains the FACEBOOK constant,
									// the revenue key is overwritten with the requestId.
									if(info.networkName.contains(AdNetwork.FACEBOOK.getValue())){
										json.put(AdKeys.KEY_REVENUE, requestId);
									}
									jsonArray.put(json);
								}
								String request = jsonArray.toString();
								RemoteConfig.fetchBidding(adType, request, new BidCallback(){

									@Override
									public void onSuccess(Object r) {
										handleResponse((String) r);
									}
									
									// The response is a JSON array of placement ids that replaces
									// biddingKeys; only a FACEBOOK bidder gets a result, a win
									// only if the first id is its own placement. A parse error is
									// reported as a loss through onFailed.
									public void handleResponse(String response){
										try {
											biddingKeys.clear();
											JSONArray jsonArray = new JSONArray(response);
											for(int i=0;i<jsonArray.length();i++){
												biddingKeys.add(jsonArray.getString(i));
											}
											if(affInfo.networkName.contains(AdNetwork.FACEBOOK.getValue())
													&& biddingKeys != null && !biddingKeys.isEmpty()){
												String biddingKey = biddingKeys.get(0);
												//只针对结果中的第一个
												if (biddingKey.equals(affInfo.buildPlacementId())) {
													adapterManager.onBiddingResult(biddingKey,
															true);
												} else {
													adapterManager.onBiddingResult(affInfo.buildPlacementId(),
															false);
												}
											}
											
										} catch (Throwable t) {
											onFailed(new Exception(t.getMessage()));
										}
									}

									@Override
									public void onFailed(Exception e) {
										adapterManager.onBiddingResult(
												affInfo.buildPlacementId(),
												false);
									}
									
								});
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					}, duration);
				}
			}
		};
	}
	
	/**
	 * Retries while the stored count is below getRetryTimes, waiting getRetryDelay(count).
	 * Example: retry times 3 and count 1 waits getRetryDelay(1) and then stores 2; at 3 nothing is
	 * scheduled. If the network is down when the delay ends, nothing is requested and the count is
	 * not raised.
	 */
	private void scheduleRetry(final Context context,final AdUnitInfo affInfo){
		final String placementId = affInfo.buildPlacementId();
		int retryTime = StrategyConfig.getInstance().getRetryTimes();
		int retryCount = 0;
		if(retryCounts.get(placementId) != null){
			retryCount = retryCounts.get(placementId);
		}
		if(retryCount < retryTime){
			long retryDelay = StrategyConfig.getInstance().getRetryDelay(retryCount);
			final int count = retryCount + 1;
			MainThreadScheduler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(Util.isNetworkAvailable(context)){
						retryCounts.put(placementId, count);
						MainThreadScheduler.execute(new Runnable() {
							@Override
							public void run() {
								requestAffInfo(context, affInfo);
								pendingCount ++;
							}
						});
					}
				}
			}, retryDelay);
		}
	}
	
	/**
	 * 广告被使用后移除其缓存及请求记录
	 */
	@Override
	public void onAdapterUsed(final AdAdapter adapter,final String requestId) {
		MainThreadScheduler.post(new Runnable() {
			@Override
			public void run() {
				if(adapter != null && adapter.getAffInfo() != null && adapter.getAffInfo().buildPlacementId() != null){
					LoadManager.getInstance().removeInvalidAdapter(adapter.getAffInfo().buildPlacementId());
					AffGroup wrapper = groupByInfo.get(adapter.getAffInfo());
					if(wrapper != null){
						wrapper.removeBackup(adapter.getAffInfo());
					}
				}
				if(adapter != null && !TextUtils.isEmpty(requestId)){
					if(!pendingRequestIds.isEmpty()){
						pendingRequestIds.remove(requestId);
					}
					if(!finishedRequestIds.isEmpty()){
						finishedRequestIds.remove(requestId);
					}
				}
			}
		});
	}
	
	/**
	 * State 0 is idle, 1 running, 2 cancelled; isRunning is true only inside run, cancel does not
	 * stop a run in progress, and run always returns the state to 0.
	 */
	private class GuardedRunnable implements Runnable{

		private Runnable runnable;
		
		GuardedRunnable(Runnable r){
			runnable = r;
		}
		
		int state;//0: 准备 1:正在执行 2:取消
		
		@Override
		public void run() {
			try {
				state = 1;
				runnable.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			finally{
				state = 0;
			}
		}
		void cancel(){
			state = 2;
		}
		boolean isRunning(){
			return 1 == state;
		}
		
	}
	
	/**
	 * affInfos holds a group's candidates in config order, tried one after another; backups holds
	 * the units of the group already requested.
	 */
	private class AffGroup{
		
		ArrayList<AdUnitInfo> affInfos = new ArrayList<>(1);
		ArrayList<AdUnitInfo> backups = new ArrayList<>(1);
		
		/**
		 * Null returns the head; otherwise the unit after the matching one. Example with [A, B,
		 * C]: B gives C, while C or an unknown unit gives null.
		 */
		AdUnitInfo nextAffInfo(AdUnitInfo current){
			if(affInfos.size() > 0){
				if(current == null){
					return affInfos.get(0);
				}
				AdUnitInfo o = findMatch(affInfos, current);
				int i = affInfos.indexOf(o);
				if(i >= 0 && i + 1 < affInfos.size()){
					return affInfos.get(i + 1);
				}
				
			}
			return null;
		}
		
		void addAffInfo(AdUnitInfo info){
			affInfos.add(info);
		}

		/**
		 * Ignores a unit already present by equals or by placement id, so repeated requests of one
		 * unit keep one backup entry.
		 */
		void addBackup(AdUnitInfo info){
			if(info != null){
				AdUnitInfo i = findMatch(backups, info);
				if(i == null){
					backups.add(info);
				}
			}
		}
		void removeBackup(AdUnitInfo info){
			if(info != null){
				AdUnitInfo i = findMatch(backups, info);
				if(i != null){
					backups.remove(i);
				}
			}
		}
		
		/**
		 * Matches by equals first and falls back to an equal placement id, so a different
		 * AdUnitInfo object for the same placement is still found.
		 */
		private AdUnitInfo findMatch(ArrayList<AdUnitInfo> list, AdUnitInfo info){
			int i = list.indexOf(info);
			if(i < 0){
				for(AdUnitInfo match : list){
					if(match.buildPlacementId().equals(info.buildPlacementId())){
						return match;
					}
				}
			}
			else{
				return list.get(i);
			}
			return null;
		}
		
	}
	
}
