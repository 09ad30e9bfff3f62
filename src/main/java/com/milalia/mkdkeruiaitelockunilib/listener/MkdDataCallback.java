/*
 * Single-method callback that hands a ResultEntity result back to the caller.
 */
package com.milalia.mkdkeruiaitelockunilib.listener;

import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;

/**
 * 结果回调接口
 */
public interface MkdDataCallback {

   void data(ResultEntity entity);

}
