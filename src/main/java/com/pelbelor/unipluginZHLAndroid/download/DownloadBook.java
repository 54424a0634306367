/*
 * Downloads a batch of resource files for a numeric id through one shared Volley queue, tracking
 * progress and posting state over EventBus. getInstance keeps one downloader per id. startDown
 * removes duplicate entries, skips files already on disk and keeps up to three requests running;
 * each success or failure then pulls the next file from a wait list. Each file is written to a
 * temp path and renamed to its getDownloadPath name on success. pause cancels this id's requests
 * by tag, and a later resume puts the files that were running back on the wait list. Finishing
 * removes the downloader from the registry and calls the listener and the DownloadInterface.
 */
package com.pelbelor.unipluginZHLAndroid.download;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DownloadRequest;
import com.android.volley.toolbox.Volley;
import com.pelbelor.unipluginZHLAndroid.Tools.ConfigKey;
import com.pelbelor.unipluginZHLAndroid.entity.ResourceFileEn;
import com.pelbelor.unipluginZHLAndroid.eventbus.DownEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import zhl.common.oauth.OauthApplicationLike;
import zhl.common.utils.MD5Tool;
import zhl.common.utils.MLog;
import zhl.common.utils.Tools;

public class DownloadBook {

	public static interface OnDownloadListener{
		public void finish();
	}
	/**
	 * Registry of downloaders by id; downLoadFinish removes an entry, so a later getInstance with
	 * that id builds a fresh downloader.
	 */
	private static Map<Integer,DownloadBook> dManager;
	/**
	 * Names of files already in the image and audio directories. They are shared by every
	 * downloader, filled on first use by isFileExist, and grown by addDownloadedFileId.
	 */
	private static Set<String> imgFileIds = Collections.synchronizedSet(new HashSet<String>());
	private static Set<String> audioFileIds = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * One queue for all downloaders, so cancelDownload must filter by tag to touch only its own
	 * requests.
	 */
	private static RequestQueue mStaticRequestQueue;

	/**
	 * Number of downloadNext calls made at start; each finished file starts one more, so at most
	 * this many files from one downloader are in flight.
	 */
	private static final int Max_Thread_Count = 3;
	/**
	 * Appended to the final path while a file downloads; onResponse renames the file to drop it.
	 */
	private static final String TEMP_SUFFIX = "_zhldl3344_temp";

	private int downloadId;
	private Request.Priority mPriority = Request.Priority.NORMAL;
	private long targetTotalSize; //指定总文件大小
	/**
	 * Files waiting to download, taken from the head; a failed file is moved to the tail.
	 */
	private Vector<ResourceFileEn> tempResourceList = new Vector<ResourceFileEn>();
	private Vector<ResourceFileEn> currentDownloadList = new Vector<ResourceFileEn>(); // 正在下载中的文件


	private long totalSize = 0;
	private long downloadSize = 0;
	private int currentProgress = 0;
	/**
	 * Failures since the last start or the last received byte; past 20 the batch fails.
	 */
	private int failureCount = 0;
	private boolean isSingle = false;
	private boolean isProgressByCount = false; // 总文件大小返回为0 进度条根据下载文件数量确定
	/**
	 * When true, the partial temp file is kept on error and the flag is passed to DownloadRequest.
	 */
	private boolean mAutoResume = false;

	/**
	 * Created in initDownloadList; notifyState reposts this same object each time with a new
	 * state.
	 */
	private DownEvent downEvent;
	private CurrentDownState currentDownState;

	private OnDownloadListener listener;

	private DownloadInterface downloadImpl; //下载结果接口

	/**单例模式*/
	private DownloadBook () {

	}

	private DownloadBook (int _id) {
		this.downloadId = _id;
	}

    /**
     * 按id获取下载器，不存在则创建
     */
	public static DownloadBook getInstance(int _id) {
		// The queue is built once from the application context and shared. cancelDownload tells
		// downloaders apart by request tag.
		if(dManager == null){
			dManager = new HashMap<Integer,DownloadBook>();
		}
		if(mStaticRequestQueue == null){
			mStaticRequestQueue = Volley.newRequestQueue(OauthApplicationLike.getOauthApplicationContext());
		}
		// An id that is still registered returns its existing downloader, with its lists and
		// state.
		if(dManager.get(_id) != null){
			return dManager.get(_id);
		}
		DownloadBook down = new DownloadBook(_id);
		dManager.put(_id, down);
		return down;
	}

	/**
	 * 获取临时下载文件路径
	 */
	public static String getTempDownloadPath(int resourceType, long id,
											 String StrUrl) {
		// Same path as getDownloadPath with TEMP_SUFFIX added, so the rename in onResponse only
		// strips the suffix.
		return getDownloadPath(resourceType, id, StrUrl) + TEMP_SUFFIX;
	}

	/**
	 * 根据类型返回 下载的路径
	 */

	public static String getDownloadPath(int resourceType, long id, String StrUrl) {
		// For most types, id 0 means the file is named by the MD5 of the URL under that type's
		// directory, and any other id uses ConfigKey's per-id name.
		try {
			switch (resourceType) {
				case 1:
					return id == 0 ? ConfigKey.getImageSdCName(0)
							+ MD5Tool.md5Digest(StrUrl) : ConfigKey
							.getImageSdCName(id);
				case 2:
					return id == 0 ? ConfigKey.getAudioSdCName(0)
							+ MD5Tool.md5Digest(StrUrl) : ConfigKey
							.getAudioSdCName(id);
				case 3:
					return id == 0 ? ConfigKey.getVideoSdCName(0)
							+ MD5Tool.md5Digest(StrUrl) : ConfigKey
							.getVideoSdCName(id);
				case 8:
					return id == 0 ? ConfigKey.getPPTVideoSdCName(0)
							+ MD5Tool.md5Digest(StrUrl) : ConfigKey
							.getPPTVideoSdCName(id);
				case 4:
					// Type 4 ignores id and is always named by the URL's MD5.
					return ConfigKey.getSrtDir(0)
							+ MD5Tool.md5Digest(StrUrl);
				case 5:
					return id == 0 ? ConfigKey.getABCTimeZipFileSdCName(0)
							+ MD5Tool.md5Digest(StrUrl) + ".zip" : ConfigKey
							.getABCTimeZipFileSdCName(id) + ".zip";
				case 6:
					return id == 0 ? ConfigKey.getJsonFileSdCName(0)
							+ MD5Tool.md5Digest(StrUrl) + ".json" : ConfigKey
							.getJsonFileSdCName(id) + ".json";
				case 7:
					// With a nonzero id, type 7 uses the URL's String hashCode, not the id.
					return id == 0 ? ConfigKey.getMasterpieceReadDir()
							+ MD5Tool.md5Digest(StrUrl) : ConfigKey.getMasterpieceReadDir() + StrUrl.hashCode();

				case -10001:
					return id == 0 ? ConfigKey.getPKRecordSdCname(0)
							+ MD5Tool.md5Digest(StrUrl) : ConfigKey
							.getPKRecordSdCname(id);

				case -10002:
					// Type -10002 ignores both id and URL and returns one fixed path.
					return ConfigKey.getFixPackagePath();
				case 20:
					// Type 20 keeps the URL's last path segment as the file name, e.g.
					// ".../a/b.pdf" gives "b.pdf".
					return Tools.getSDPath() + "/zhlai/file/ShareFile/" + StrUrl.substring(StrUrl.lastIndexOf("/")+1);
				default:
					return ConfigKey.getImageSdCName(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception (e.g. a null URL passed to MD5 or substring) yields an empty path.
			return "";
		}

	}

	/**
	 * Returns only the bare file name, which isFileExist compares against directory listings for
	 * types 1 and 2; type 4 and the default still return a full path.
	 */
	public static String getDownloadFileName(int resourceType, long id,
									  String StrUrl) {
		try {
			switch (resourceType) {
				case 1:
					return id == 0 ? "0"+ MD5Tool.md5Digest(StrUrl) : String.valueOf(id);
				case 2:
					return id == 0 ? "0"+ MD5Tool.md5Digest(StrUrl) : String.valueOf(id);
				case 3:
					return id == 0 ? "0" + MD5Tool.md5Digest(StrUrl) : String.valueOf(id);
				case 8:
					return id == 0 ? "0"  + MD5Tool.md5Digest(StrUrl) : String.valueOf(id);
				case 4:
					return ConfigKey.getSrtDir(0)
							+ MD5Tool.md5Digest(StrUrl);
				case 5:
					return (id == 0 ? "0"+ MD5Tool.md5Digest(StrUrl) : String.valueOf(id)) + ".zip";
				case 6:
					return (id == 0 ? "0"+ MD5Tool.md5Digest(StrUrl) : String.valueOf(id)) + ".json";
				case 7:
					return id == 0 ? MD5Tool.md5Digest(StrUrl) : StrUrl.hashCode()+"";
				case -10001:
					return id == 0 ? "0" + MD5Tool.md5Digest(StrUrl) : String.valueOf(id);
				default:
					return ConfigKey.getImageSdCName(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Pauses every downloader and empties its wait list, then drops the whole registry.
	 */
	public static void releaseBookDownload(){
		if (dManager != null) {
			 Set<Integer> keySet = dManager.keySet();
			 for (Integer id : keySet) {
				 try {
					 dManager.get(id).pause();
					 if (dManager.get(id).tempResourceList != null) {
						 dManager.get(id).tempResourceList.clear();
					 }
				 } catch (Exception e) {
					e.printStackTrace();
				 }
			}
			 dManager.clear();
		}
		// Clearing the caches makes the next isFileExist rescan the directories.
		imgFileIds.clear();
		audioFileIds.clear();
		dManager = null;
	}

	public DownloadBook setPriority(Request.Priority _priority) {
		mPriority = _priority;
		return this;
	}


	/**
	 * 重置下载器
	 */
	private void resetDownload() {
		// Clears per-run counters and lists; targetTotalSize, mAutoResume, listener and priority
		// keep their values.
		totalSize = 0;
		downloadSize = 0;
		currentProgress = 0;
		failureCount = 0;
		isSingle = false;
		isProgressByCount = false;
		tempResourceList.clear(); // 等待下载的文件列表
		currentDownloadList.clear(); // 正在下载的文件



	}




	/**
	 * 传入资料列表开始下载
	 */
	public void startDown(List<ResourceFileEn> downloadList,Context context ) {
		startDown(downloadList, context, null);
	}

	public void startDown(List<ResourceFileEn> downloadList,Context context , long targetTotalSize) {
		this.targetTotalSize = targetTotalSize;
		// This overload and the autoResume one pass a null listener, so a listener set earlier is
		// dropped.
		startDown(downloadList, context, null);
	}

	/**
	 * 是否支持自动续传 默认false
	 */
	public void startDown(List<ResourceFileEn> downloadList,Context context , boolean autoResume) {
		this.mAutoResume = autoResume;
		startDown(downloadList, context, null);
	}

    /**
     *
     * 传入资料列表开始下载
     */
	public void startDown(List<ResourceFileEn> downloadList,Context context ,OnDownloadListener listener) {
		this.listener =listener;
		// A paused downloader resumes its own remaining files and ignores downloadList.
		if(currentDownState!=null&&currentDownState.getState()== DownEvent.EventType.PAUSE){
			goOn(currentDownState);
			return;
		}

		// A new list is accepted only if nothing is waiting and the downloader is new or has
		// failed; one that is loading or finished only logs a message.
		if (tempResourceList.size() == 0&&(currentDownState==null||currentDownState.getState()==DownEvent.EventType.FAILURE)) { // 等待下载的文件列表为空 创建新下载
			if (downloadList != null)
				System.out.println("\u4f20\u5165\u6587\u4ef6\u4e0b\u8f7d\u6570\u91cf="+downloadList.size());

			if (downloadList == null || downloadList.size() == 0) {
				Tools.toast(context,"\u8d44\u6e90\u5217\u8868\u4e3a\u7a7a\uff0c\u4e0b\u8f7d\u5931\u8d25");
				return;
			}
			initDownloadList(downloadList);
		}else{
			System.out.println("\u4e0b\u8f7d\uff1a\u5df2\u5b58\u5728\u76f8\u540cid\u7684\u4efb\u52a1\uff01");
		}


	}

    /**
     * 计算 下载资源列表
     */
	private synchronized void initDownloadList(List<ResourceFileEn> downloadList) {
		long s = System.currentTimeMillis();
		resetDownload();
		// LinkedHashSet drops duplicates by ResourceFileEn equality and keeps first-seen order.
		Set<ResourceFileEn> set = new LinkedHashSet<ResourceFileEn>(downloadList);
		tempResourceList.addAll(set);

		// isSingle is decided before files already on disk are removed, so a single existing file
		// still finishes at once below.
		if(tempResourceList.size()==1){
			isSingle = true;
		}

		List<ResourceFileEn> existList = new ArrayList<ResourceFileEn>();
		for(ResourceFileEn rmf:tempResourceList){
			// An unknown size counts as 1, so progress measures files; e.g. four unknown files
			// with one on disk give downloadSize 1, totalSize 4, progress 25.
			if(rmf.size<=0) {
				rmf.size = 1;
				isProgressByCount = true;
			}
			if(isFileExist(rmf)){ // 如果该文件已存在，不用下载了
				downloadSize += rmf.size;
				existList.add(rmf);
			}
			totalSize += rmf.size;

		}

		// Files already on disk count toward progress but are never requested.
		tempResourceList.removeAll(existList);

		System.out.println("\u672c\u6b21\u9700\u8981\u4e0b\u8f7d\u7684\u6587\u4ef6\u6570 = " + tempResourceList.size());
		System.out.println("\u8ba1\u7b97\u8be5\u4e0b\u8f7d\u5217\u8868\u7684\u65f6\u95f4== " + ((System.currentTimeMillis() - s)));


		if(totalSize>0){
			currentProgress = (int) (downloadSize*100f/totalSize);
		}
		downEvent = new DownEvent(DownEvent.EventType.LOADING);
		// downEvent and currentDownState must exist before notifyState runs, so any later call of
		// startThreadDown depends on this method having run.
		currentDownState = new CurrentDownState(downloadId, currentProgress);

		if(tempResourceList.size() != 0){
			startThreadDown();
		} else {
			downLoadFinish();
		}

	}

    /**
     *  开始下载 同时发起Max_Thread_Count个下载请求
     */
	private void startThreadDown() {
		failureCount = 0;
		// 将暂停时正在下载的文件重新加入等待下载列表
		if(currentDownloadList.size()!=0){
			MLog.e("add",currentDownloadList.size()+"");
			tempResourceList.addAll(currentDownloadList);
			currentDownloadList.clear();
		}
		if (tempResourceList.size() > 0) {
			notifyState(DownEvent.EventType.LOADING);
			// Each call takes one file; with fewer than three waiting, the extra calls return
			// without doing anything.
			for(int i=0;i<Max_Thread_Count;i++){
				downloadNext();
			}
		} else {
			downLoadFinish();
		}
	}

    /**
     * 下载下一个资源
     */
	private void downloadNext() {

		ResourceFileEn resourceFileEn = getNextResourceEn();
		// An empty wait list ends the chain; finishing is decided in onResponse, not here.
		if(resourceFileEn==null)return;

		MLog.e("downloadNext","downloadNext");

		DownloadListener downloadCallback=new DownloadListener(resourceFileEn);

		// One DownloadListener per file serves as the success, error and loading callback, so it
		// knows which entry it reports on.
		DownloadRequest request=new DownloadRequest(resourceFileEn.url, getTempDownloadPath(resourceFileEn.type, resourceFileEn.id, resourceFileEn.url),mAutoResume,downloadCallback,downloadCallback);
		request.setPriority(mPriority);
		// The tag is the downloader id, which cancelDownload matches on.
		request.setTag(downloadId);
		// initDownloadList raises sizes to at least 1, so files from it get byte progress here.
		if(resourceFileEn.size > 0){
			request.setLoadingListener(downloadCallback);
		}
		mStaticRequestQueue.add(request);
	}

    /**
     * 在等待下载列表里获取下一个下载资源
     */
	private ResourceFileEn getNextResourceEn() {

		if (tempResourceList.size() > 0) {
			// The file moves to the in-flight list before its request is queued, so pause and
			// resume can put it back.
			ResourceFileEn res = tempResourceList.remove(0);
			currentDownloadList.add(res);
			return res;
		}
		return null;
	}

	/**********************以下是暂停，继续，重试下载操作**************************************/

	public void goOn() {
		startThreadDown();
	}

	public void goOn(CurrentDownState currentDownState) {
		// Updates the stored state for this id, then restarts like goOn().
		currentDownState.setCurrentDownState(currentDownState.getBookId());
		startThreadDown();
	}

	public void pause() {
		if(currentDownState==null){
			return;
		}
        // The state is set to PAUSE before cancelling, so callbacks that still arrive see a state
        // other than LOADING and start no new file.
        currentDownState.setState(DownEvent.EventType.PAUSE);
		cancelDownload();
		notifyState(DownEvent.EventType.PAUSE);
	}


	/**
	 * 取消Volley当前连接数
	 */
	private void cancelDownload() {
		mStaticRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Integer.equals with the boxed id matches only requests tagged by this
                // downloader.
                return request.getTag().equals(downloadId);
            }
        });
	}


	public void retry() {
		startThreadDown();
	}

	/**
	 * Volley callbacks for one file; they update the enclosing downloader's counters and lists.
	 */
	private class DownloadListener implements Response.LoadingListener, Response.Listener<File>, Response.ErrorListener {

		 private ResourceFileEn resourceFileEn;

		 public DownloadListener(ResourceFileEn resourceFileEn){
			 this.resourceFileEn=resourceFileEn;
		 }

        /**
         * downloadSize is shared by all callbacks of this downloader, so additions are serialized
         * on the class lock.
         */
        private synchronized void addDownloadSize(long size) {
            synchronized (DownloadListener.class) {
                downloadSize += size;
            }
        }

        @Override
        public void onLoading(boolean finished, long totalLength,
                              long completeLength) {
            // Any received byte resets the failure streak.
            if(completeLength>0)failureCount=0;
            // For count-based progress, byte progress is used only for a single file with a known
            // length or when targetTotalSize is set; otherwise partial bytes are ignored.
            if (isProgressByCount) {
                if(isSingle&& totalLength>0){
                    totalSize = totalLength;
                }else{
                    if (targetTotalSize>0) {
                        totalSize = targetTotalSize;
                    } else {
                        return;
                    }
                }
            }
            // e.g. 300 finished plus 200 of this file out of 1000 gives 50; progress is posted
            // only when it rises.
            int progress = (int) ((downloadSize + completeLength) * 100f / totalSize);
            if(progress > currentProgress){
                currentProgress = progress;
                notifyState(DownEvent.EventType.LOADING);
            }
        }

        @Override
        public void onResponse(File response) {

			int progress;
			File file=new File(getDownloadPath(resourceFileEn.type, resourceFileEn.id, resourceFileEn.url));
			// Drops TEMP_SUFFIX by renaming the temp file to its final path.
			response.renameTo(file);

			currentDownloadList.remove(resourceFileEn);

			// Records the name so a later run finds it without rescanning the directory.
			addDownloadedFileId(resourceFileEn.type, resourceFileEn.id, resourceFileEn.url);


			// A single file finishes here without updating downloadSize.
			if (isSingle) {
               downLoadFinish();
               return;
            }else{
            	// With a target total, real file bytes are counted; otherwise the declared size (1
            	// when unknown).
            	if(targetTotalSize>0){
            		addDownloadSize(file.length());
            	}else{
            		addDownloadSize(resourceFileEn.size);
            	}
				progress = (int) (downloadSize * 100f / totalSize);
				// Progress above 100 is not posted, since sizes may exceed the total.
				if(progress > currentProgress && progress<=100){
					currentProgress = progress;
					notifyState(DownEvent.EventType.LOADING);

				}
                // Finishes only when the sizes are reached and no other file is still in flight,
                // so the last file to complete triggers it.
                if (downloadSize >= totalSize && currentDownloadList.size() == 0) {
                   downLoadFinish();
                }else{
                    if(	currentDownState.getState().equals(DownEvent.EventType.LOADING)){
						// With a target total the real bytes may never reach it, so an empty
						// in-flight list ends the batch.
						if(currentDownloadList.size() == 0&&!isSingle&&targetTotalSize>0){
							downLoadFinish();
						}else{
							downloadNext();
						}
                    }
                }
			}
			MLog.i("downloadSuccess","downloadSuccess resourceFileEn.id="+resourceFileEn.id+"  progress="+progress);

        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            String tempPath=getTempDownloadPath(resourceFileEn.type, resourceFileEn.id, resourceFileEn.url);
            File file=new File(tempPath);
            // Without auto-resume the partial file is deleted so the retry starts from zero.
            if(file.isFile()&&file.exists()&&!mAutoResume){
            	file.delete();
            }

            // For a single file, one error fails the whole download.
            if (isSingle) {
                // 单个文件
                cancelDownload();
                MLog.e("downloadError",volleyError.getMessage()+"");
                downLoadFailure();//下载失败
                volleyError.printStackTrace();
            } else {
            	// The file leaves the in-flight list and goes to the tail of the wait list to be
            	// retried after the others.
            	currentDownloadList.remove(resourceFileEn);
            	tempResourceList.remove(resourceFileEn);
            	tempResourceList.add(tempResourceList.size(),resourceFileEn);
            	failureCount++;
            	// e.g. the 21st failure without a received byte cancels all of this id's requests
            	// and reports failure.
            	if (failureCount > 20) {
                	cancelDownload();
                    downLoadFailure();
                } else {
                	// When paused, the failed file stays queued and nothing new starts.
                	if(currentDownState.getState().equals(DownEvent.EventType.LOADING)){
                		downloadNext();
                	}
                }

            	MLog.e("downloadFailure","downloadFailure resourceFileEn.id="+resourceFileEn.id+"  failureCount="+failureCount);

                volleyError.printStackTrace();

            }
        }
    }


    /**
     * 下载完成
     */
	private void downLoadFinish() {
		MLog.e("downLoadFinish","downLoadFinish");
		// Forced to 100 even when the counted sizes fell short.
		currentProgress = 100;
		if(tempResourceList!=null){
			tempResourceList.clear();
		}

		// Removing the registry entry lets getInstance with the same id build a fresh downloader.
		if (dManager != null) {
			dManager.remove(downloadId);
		}


		notifyState(DownEvent.EventType.SUCCESS);
		if(listener!=null){
			listener.finish();
		}
		if(downloadImpl!=null)
			downloadImpl.downloadAllFinish();		
	}

    /**
     * 下载失败
     */
	private void downLoadFailure() {
		notifyState(DownEvent.EventType.FAILURE);
		if(downloadImpl!=null)
			downloadImpl.downloadFailure();
	}


	private boolean isFileExist(ResourceFileEn resourceFileEn) {
		// The directories are rescanned whenever either cache is empty, so an empty directory
		// means a rescan on every call.
		if (imgFileIds.size() == 0 || audioFileIds.size() == 0) {
			// The temp paths of types 1 and 2 serve only to find their parent directories.
			String imageFilePath = getTempDownloadPath(1, 1, "");
			String audioFilePath = getTempDownloadPath(2, 2, "");
			File imageFileDir=new File(new File(imageFilePath).getParent());
			File audioFileDir=new File(new File(audioFilePath).getParent());
			if(!imageFileDir.exists()){
				imageFileDir.mkdirs();
			}
			if(!audioFileDir.exists()){
				audioFileDir.mkdirs();
			}
			File[] imageFiles =imageFileDir.listFiles();
			File[] audioFiles =audioFileDir.listFiles();

			convertFileId(
					imageFiles!=null?imageFiles:new File[]{},
					audioFiles!=null?audioFiles:new File[]{}
					);
		}

		if (resourceFileEn.type == 1) {
			return imgFileIds.contains(getDownloadFileName(resourceFileEn.type, resourceFileEn.id,resourceFileEn.url));
		} else if (resourceFileEn.type == 2) {
			return audioFileIds.contains(getDownloadFileName(resourceFileEn.type,resourceFileEn.id,resourceFileEn.url));
		} else {
			try {
				// Type 20 files are deleted and reported missing, so they are downloaded again
				// each time.
				if (resourceFileEn.type == 20) {
					File file = new File(getDownloadPath(resourceFileEn.type, resourceFileEn.id,
							resourceFileEn.url));
					if (file.exists()) {
						file.delete();
					}
					return false;
				}else
					return new File(getDownloadPath(resourceFileEn.type, resourceFileEn.id,
							resourceFileEn.url)).exists();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
	}

	/**
	 * 初始化获得所有存在的文件名称
	 */
	private void convertFileId(File[] imageFiles,File[] audioFiles ) {
		// Stores bare file names, matching what getDownloadFileName returns.
		for(File file:imageFiles){
			String name = file.getName();
			imgFileIds.add(name);
		}
		for(File file:audioFiles){
			String name = file.getName();
			audioFileIds.add(name);
		}
	}


	/**
     * 一个任务下载完成后 更新ID列表
     */
	private void addDownloadedFileId(int resourceType,long id,String StrUrl) {
		// Only types 1 and 2 are cached; other types are checked on disk each time.
		switch (resourceType) {
		case 1:
			imgFileIds.add(getDownloadFileName(resourceType,id,StrUrl));
			break;

		case 2:
			audioFileIds.add(getDownloadFileName(resourceType,id,StrUrl));
			break;

		}

	}

    /**
     * 通知下载状态
     */
	private void notifyState(DownEvent.EventType _eventType) {
		// Copies the progress and sizes into the per-id state before posting, so readers of
		// CurrentDownState and event subscribers see the same values.
		currentDownState.setState(_eventType);
		currentDownState.setProgress(this.currentProgress);
		currentDownState.setDownLoadSizeInfo(this.downloadSize, this.totalSize);
		downEvent.state = _eventType;
		EventBus.getDefault().post(downEvent);
	}

	//让本对象去处理下载完成/下载失败后的处理
	public DownloadBook useDefaultDownloadImpl() {
		// Both outcomes release the stored state for this id, if one exists.
		setDownloadImpl(new DownloadInterface() {
			@Override
			public void downloadAllFinish() {
				if(CurrentDownState.getByBookId(downloadId)!=null){
					CurrentDownState.releaseDownloadStateById(downloadId);
				}
			}

			@Override
			public void downloadFailure() {
				if(CurrentDownState.getByBookId(downloadId)!=null){
					CurrentDownState.releaseDownloadStateById(downloadId);
				}
			}
		});
		return this;
	}

	public DownloadInterface getDownloadImpl() {
		return downloadImpl;
	}

	public void setDownloadImpl(DownloadInterface downloadImpl) {
		this.downloadImpl = downloadImpl;
	}
}
