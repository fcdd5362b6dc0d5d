// Stand-in for the platform's BeforeWriteDataEventArgs: the export event before data rows are written.
package kd.hr.expt.common.plugin;

/** The export framework makes it with the export's extra parameters (JSON text). */
public class BeforeWriteDataEventArgs {

    private final String extParams;

    public BeforeWriteDataEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }
}
