/*
 * Calling PageFieldKey.pageFieldKey() always throws; OprType declares its own static pageFieldKey
 * instead.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public interface PageFieldKey {

    static String pageFieldKey(){
        throw new NullPointerException("pageFieldKey must override");
    }

}
