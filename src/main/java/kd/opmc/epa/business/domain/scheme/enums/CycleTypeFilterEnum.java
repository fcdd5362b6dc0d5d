/*
 * Maps each cycle type id to an "id in" QFilter that limits which cycle types may be picked under
 * it. Each filter is built once, when the enum is loaded, and every caller gets that same
 * instance.
 */
package kd.opmc.epa.business.domain.scheme.enums;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.query.QFilter;

public enum CycleTypeFilterEnum {

    //年：可选择半年、季度、月。
    Y(1363179570613844992L,new QFilter("id", "in", Stream.of(1363179723043240960L,1363180109330260992L,1363180276724933632L).collect(Collectors.toList()))),
    //半年：可选择季度、月。
    H(1363179723043240960L,new QFilter("id", "in", Stream.of(1363180109330260992L,1363180276724933632L).collect(Collectors.toList()))),
    //季度：只能选择月。
    Q(1363180109330260992L,new QFilter("id", "in", Stream.of(1363180276724933632L).collect(Collectors.toList()))),
    //类型是月，不能选择其他计划。
    M(1363180276724933632L,new QFilter("id", "in", Stream.of(0L).collect(Collectors.toList())))
    ;

    private final Long id;
    private final QFilter filter;

    CycleTypeFilterEnum(Long id, QFilter filter){
        this.id = id;
        this.filter = filter;
    }

    /**
     * Scans the constants in declaration order and returns the filter of the first one whose id
     * equals the argument. An unknown or null id falls back to Y, so requireNonNull never throws
     * here. For example, passing Q's id yields the filter that lists only M's id.
     */
    public static QFilter getFilterById(Long id){
        return   Objects.requireNonNull(Arrays.stream(CycleTypeFilterEnum.values())
                .filter(typeFilter -> typeFilter.getId().equals(id))
                .findFirst()
                .orElse(Y))
                .getFilter();
    }

    public Long getId() {
        return id;
    }

    public QFilter getFilter() {
        return filter;
    }
}
