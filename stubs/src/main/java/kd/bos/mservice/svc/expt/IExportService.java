// Stand-in for the platform's IExportService: the export settings of an entity.
package kd.bos.mservice.svc.expt;

public interface IExportService {

    /** Whether exported cells of the entity wrap their text. */
    boolean getSettingOfAutoLine(String entityId);
}
