// Stand-in for the performance base's NodeTypeConstants: the ids of the node types (pbs_nodetype) that a flow definition node refers to with nodetype.
package kd.opmc.pbs.common.constants;

public final class NodeTypeConstants {

    public static final Long INDICATOR_FORMULATE = 1010L;
    public static final Long INDICATOR_AUDIT = 1020L;
    public static final Long INDICATOR_CONFIRM = 1030L;
    public static final Long EVALUATE_SCORE = 1040L;
    public static final Long BATCH_EVALUSUMSCORE = 1050L;
    public static final Long BATCH_ADJUSTSUMSCORE = 1060L;

    private NodeTypeConstants() {
    }
}
