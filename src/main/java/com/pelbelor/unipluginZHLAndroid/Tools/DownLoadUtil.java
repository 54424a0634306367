/*
 * Wraps one DownloadBook run for a given id behind a listener. startDownLoad subscribes this
 * object to the default EventBus, reports the start, then starts the book. Each DownEvent becomes
 * one listener call on the main thread, and the subscription ends on success or failure.
 */
package com.pelbelor.unipluginZHLAndroid.Tools;

import android.content.Context;

import com.pelbelor.unipluginZHLAndroid.download.CurrentDownState;
import com.pelbelor.unipluginZHLAndroid.download.DownloadBook;
import com.pelbelor.unipluginZHLAndroid.entity.ResourceFileEn;
import com.pelbelor.unipluginZHLAndroid.eventbus.DownEvent;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * 用 DownloadBook 下载文件列表，并把它的 DownEvent 转成监听器在主线程上的回调
 */
public class DownLoadUtil {

    public interface IDownLoadListener {
        void onDownLoadStart();

        void onDownLoadProgressChanged(int progress);

        void onDownLoadSuccess();

        void onDownLoadFail();

        void onDownLoadCancel();
    }

    private final int id;
    private final Context context;
    private final ArrayList<ResourceFileEn> resourceList;
    private final IDownLoadListener listener;

    public DownLoadUtil(int id, Context context, ArrayList<ResourceFileEn> resourceList, IDownLoadListener listener) {
        this.id = id;
        this.context = context;
        this.resourceList = resourceList;
        this.listener = listener;
    }

    public void startDownLoad() {
        // Registration comes before the download starts, so no early event is missed. EventBus
        // finds onEventMainThread by its name.
        EventBus.getDefault().register(this);
        listener.onDownLoadStart();
        DownloadBook.getInstance(id).startDown(resourceList, context);
    }

    public void onEventMainThread(DownEvent event) {
        switch (event.state) {
            case LOADING:
                // DownEvent carries no id, so progress is read from this id's CurrentDownState.
                listener.onDownLoadProgressChanged(CurrentDownState.getByBookId(id).getProgress());
                break;
            // A pause keeps the subscription, so events from a later resume still reach the
            // listener.
            case PAUSE:
                listener.onDownLoadCancel();
                break;
            case SUCCESS:
                EventBus.getDefault().unregister(this);
                listener.onDownLoadSuccess();
                break;
            case FAILURE:
                EventBus.getDefault().unregister(this);
                listener.onDownLoadFail();
                break;
        }
    }
}
