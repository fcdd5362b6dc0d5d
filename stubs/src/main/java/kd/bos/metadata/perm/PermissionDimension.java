// Stand-in for the platform's PermissionDimension: the apps an entity is published to (text like ["app1","app2"]).
package kd.bos.metadata.perm;

public class PermissionDimension {

    private String publishApps;

    public String getPublishApps() {
        return publishApps;
    }

    public void setPublishApps(String publishApps) {
        this.publishApps = publishApps;
    }
}
