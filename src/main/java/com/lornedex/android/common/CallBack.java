/*
 * Result callback whose methods do nothing unless a subclass overrides them.
 */
package com.lornedex.android.common;

public class CallBack<T> {
    public void onSuccess(T result) {
    }
    
    public void onFail(String message) {
    }
}
