// Stand-in for the platform's MutexHelper: releases a user's data lock on a row for an operation.
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {

    public static boolean release(String entityKey, String operationKey, String dataObjId) {
        return DataMutex.create().release(dataObjId, entityKey, operationKey);
    }
}
