// Stand-in for the platform's OperationStatus: whether a form opens to view or to edit.
package kd.bos.bill;

public enum OperationStatus {
    VIEW,
    EDIT
}
