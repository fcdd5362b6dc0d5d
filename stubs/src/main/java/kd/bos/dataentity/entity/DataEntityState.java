// Stand-in for the platform's DataEntityState: the change flags of a data entity, kept and not acted on.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private long[] dirtyFlags = new long[0];
    private long[] bizChangeFlags = new long[0];

    public void setDirtyFlags(long[] flags) {
        this.dirtyFlags = flags;
    }

    public void setBizChangeFlags(long[] flags) {
        this.bizChangeFlags = flags;
    }
}
