// Stand-in for the performance base's IEmployeeService: the employee service of the HR master data: the social and company service ages of employees (params "signList") at a date (params "dateTime"), in years from the firstworkdate and entrydate of their hrpi_employee rows in the store.
package kd.opmc.pbs.business.external.hrpi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    /** {"success": true, "data": {employee id: {"socialWorkAge": years, "companyWorkAge": years}}}. */
    default Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> params) {
        Object at = params.get("dateTime");
        Date date = at instanceof Date ? (Date) at : new Date();
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (DynamicObject row : Store.select("hrpi_employee",
                new QFilter[] {new QFilter("id", "in", params.get("signList"))}, null)) {
            Map<String, Object> ages = new HashMap<>();
            ages.put("socialWorkAge", years(row.getDate("firstworkdate"), date));
            ages.put("companyWorkAge", years(row.getDate("entrydate"), date));
            data.put(row.getLong("id"), ages);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /** Years from a date to another, to one decimal; null without a start date. */
    static BigDecimal years(Date from, Date to) {
        if (from == null) {
            return null;
        }
        BigDecimal days = BigDecimal.valueOf((to.getTime() - from.getTime()) / 86_400_000L);
        return days.divide(BigDecimal.valueOf(365), 1, RoundingMode.HALF_UP);
    }
}
