/*
 * Callbacks for when a data load begins and when it ends.
 */
package com.oblelio.adapter;

public interface OblelioDataObserver {
    void onBeginLoading();
    void onEndLoading();
}
