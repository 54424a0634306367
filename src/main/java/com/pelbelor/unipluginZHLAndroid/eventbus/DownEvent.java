/*
 * Carries only the new state and no id, so subscribers read progress for their own id from
 * CurrentDownState.
 */
package com.pelbelor.unipluginZHLAndroid.eventbus;

/**
 * 下载状态事件，DownloadBook 在默认 EventBus 上发出
 */
public class DownEvent {

    public enum EventType {
        LOADING, PAUSE, SUCCESS, FAILURE
    }

    public EventType state;

    public DownEvent(EventType state) {
        this.state = state;
    }
}
