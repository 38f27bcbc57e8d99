/*
 * Callback that receives a HoldemFuture when its operation completes and may throw any exception.
 */
package com.syderio.util;

import java.util.EventListener;

public interface HoldemFutureListener extends EventListener {
    void operationComplete(HoldemFuture future) throws Exception;
}
