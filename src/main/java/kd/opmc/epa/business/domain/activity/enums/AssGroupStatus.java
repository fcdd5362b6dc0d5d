/*
 * Two group states, each carrying the string code returned by getStatus: "10" for not started and
 * "20" for started.
 */
package kd.opmc.epa.business.domain.activity.enums;

public enum AssGroupStatus {

    NOT_STARTED("10"),
    STARTED("20");

    private String status;

    public String getStatus() {
        return this.status;
    }

    AssGroupStatus(String status) {
        this.status = status;
    }
}
