package kd.opmc.epa.business.domain.indicator.imp.entity;

/**
 * End-of-data marker: a worker puts it on its out queue when it has finished, so the next stage
 * knows that no more bills will come. It carries no data.
 */
public class FinishedDataPackage extends ImportBillData {

    private static final long serialVersionUID = -3304640958157290447L;
}
