// Stand-in for the performance base's UserTypeEnum: the kind of user whose validity is checked (platform users, the bos_user rows).
package kd.opmc.pbs.business.domain.workflow.enums;

public enum UserTypeEnum {

    PLATFORM_USER
}
