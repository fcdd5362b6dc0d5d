/*
 * Maps seven period tags to their own ids and to a type id. Several tags share a type id: H1 and
 * H2 share one, Q1 and Q4 share one, and M1 and M12 share one. For a type id, the start lookup
 * gives the first such tag and the end lookup gives the last, which brackets a period range.
 */
package kd.opmc.epa.business.domain.timetag.enums;

import java.util.Arrays;

/**
 * 时间戳枚举
 *
 */
public enum TimeStampEnums {
    // 时间戳
    Y("Y", 1570349099625117696L, 1363179570613844992L),
    H1("H1", 1570349847679235072L, 1363179723043240960L),
    H2("H2", 1570350157336310784L, 1363179723043240960L),
    Q1("Q1", 1570350746233369600L, 1363180109330260992L),
    Q4("Q4", 1570353761694675968L, 1363180109330260992L),
    M1("M1", 1570354097876530176L, 1363180276724933632L),
    M12("M12", 1570357061554959360L, 1363180276724933632L);
    private final String tag;
    private final Long id;
    private final Long typeId;

    TimeStampEnums(String tag, Long id, Long typeId) {
        this.id = id;
        this.tag = tag;
        this.typeId = typeId;
    }

    public Long getId() {
        return id;
    }

    public Long getTypeId() {
        return typeId;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Takes the first match in declaration order. For the type id shared by Q1 and Q4 it returns
     * Q1; an unknown or null id gives null.
     */
    public static TimeStampEnums getStartTimeStampByType(Long typeId) {
        return Arrays.stream(TimeStampEnums.values())
                .filter(timeStampEnums -> timeStampEnums.getTypeId().equals(typeId))
                .findFirst().orElse(null);
    }

    /**
     * Walking backwards makes the last declared match win. For the type id shared by Q1 and Q4
     * this returns Q4, and for Y it returns Y itself.
     */
    public static TimeStampEnums getEndTimeStampByType(Long typeId) {
        TimeStampEnums[] timeStampEnums = TimeStampEnums.values();
        for(int i = timeStampEnums.length - 1; i >= 0 ; i --){
            if(timeStampEnums[i].getTypeId().equals(typeId)) {
                return timeStampEnums[i];
            }
        }
        return null;
    }
}
