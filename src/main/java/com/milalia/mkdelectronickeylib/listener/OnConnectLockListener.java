/*
 * Both lock connect and disconnect events carry a HeartEntity, and both must be implemented.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.HeartEntity;

public interface OnConnectLockListener {
    void onConnected(HeartEntity entity);
    void onDisconnected(HeartEntity entity);
}
