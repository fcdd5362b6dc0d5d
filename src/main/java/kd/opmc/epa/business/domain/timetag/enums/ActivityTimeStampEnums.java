/*
 * Maps four period tags to their own ids and to a type id, and finds a tag by type id from either
 * end of the declared order. Each type id appears only once here, so the start and end lookups
 * always return the same constant for a given type id.
 */
package kd.opmc.epa.business.domain.timetag.enums;

import java.util.Arrays;

/**
 * 时间戳枚举
 *
 */
public enum ActivityTimeStampEnums {
    // 时间戳
    Y("Y", 1570349099625117696L, 1363179570613844992L),
    H2("H2", 1570350157336310784L, 1363179723043240960L),
    Q4("Q4", 1570353761694675968L, 1363180109330260992L),
    M12("M12", 1570357061554959360L, 1363180276724933632L),
    ;
    private final String tag;
    private final Long id;
    private final Long typeId;

    ActivityTimeStampEnums(String tag, Long id, Long typeId) {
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
     * Returns the first declared constant whose type id equals the argument. An unknown or null
     * type id gives null.
     */
    public static ActivityTimeStampEnums getStartTimeStampByType(Long typeId) {
        return Arrays.stream(ActivityTimeStampEnums.values())
                .filter(timeStampEnums -> timeStampEnums.getTypeId().equals(typeId))
                .findFirst().orElse(null);
    }

    /**
     * Scans from the last declared constant back to the first, so it returns the last match for
     * the type id. It returns null when nothing matches.
     */
    public static ActivityTimeStampEnums getEndTimeStampByType(Long typeId) {
        ActivityTimeStampEnums[] timeStampEnums = ActivityTimeStampEnums.values();
        for(int i = timeStampEnums.length - 1; i >= 0 ; i --){
            if(timeStampEnums[i].getTypeId().equals(typeId)) {
                return timeStampEnums[i];
            }
        }
        return null;
    }
}
