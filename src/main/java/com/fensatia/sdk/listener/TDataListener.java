/*
 * Receives TData paired with its service.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.Service;
import com.fensatia.sdk.TData;

public interface TDataListener {
    void onTData(Service service, TData tData);
}
