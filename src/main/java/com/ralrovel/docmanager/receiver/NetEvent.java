/*
 * Callback for passing a network change on as an int code.
 */
package com.ralrovel.docmanager.receiver;

/**
 * 网络状态变化的回调接口
 */
public interface NetEvent {
    void onNetChange(int netMobile);
}
