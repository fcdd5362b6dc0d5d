// Stand-in for the platform's AttachmentServiceHelper: attachments are the store's "bos_attachment" rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The attachments of a row are those whose fbilltype is the form and finterid the row's id.
 */
public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter[] filters = {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId))};
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Store.select("bos_attachment", filters, null)) {
            attachments.add(new LinkedHashMap<>(row.values()));
        }
        return attachments;
    }
}
