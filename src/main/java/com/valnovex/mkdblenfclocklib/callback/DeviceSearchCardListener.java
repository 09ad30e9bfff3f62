/*
 * Single-method callback that hands over the Iso15693Card object found by a card search.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.dk.bleNfc.card.Iso15693Card;

public interface DeviceSearchCardListener {
    // 搜卡回调，搜到卡才会返回onSearchCard函数
    void onSearchCard(Iso15693Card iso15693Card);
}
