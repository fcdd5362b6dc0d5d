/*
 * Extension point that answers whether SOE values should be updated.
 */
package kd.opmc.epa.business.domain.evaluating.extpoint;

public interface IIsUpdateSoeService {

    boolean isUpdateSoe();
    
}
