// Stand-in for the performance base's FlowCooperatorEnum: whether cooperators are set on or taken off the main tasks.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowCooperatorEnum {

    ENABLE,
    DISABLE
}
