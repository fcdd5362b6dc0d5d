/*
 * Describes one printable indicator area. It holds the area name, an int row and column, the
 * area's configuration object, and a grid of string values stored as a list of rows. Every field
 * is filled through setters, and nothing here checks that the grid's size matches the row, column
 * or configured field count.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

public class IndicatorPrintAreaBO{
    
    private String areaName;
    
    private int areaRow;

    private int areaColumn;
    
    private IndicatorPrintAreaConfBO indicatorConf;
    
    /**
     * Each inner list is one row of string values in the area.
     */
    private List<List<String>> indicatorValue;

    public IndicatorPrintAreaConfBO getIndicatorConf() {
        return indicatorConf;
    }

    public void setIndicatorConf(IndicatorPrintAreaConfBO indicatorConf) {
        this.indicatorConf = indicatorConf;
    }

    /**
     * Returns a fresh empty instance, with row and column set to 0 and every reference field null.
     */
    public static IndicatorPrintAreaBO create(){
        return new IndicatorPrintAreaBO();
    }
    
    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getAreaRow() {
        return areaRow;
    }

    public void setAreaRow(int areaRow) {
        this.areaRow = areaRow;
    }

    public int getAreaColumn() {
        return areaColumn;
    }

    public void setAreaColumn(int areaColumn) {
        this.areaColumn = areaColumn;
    }

    public void setIndicatorValue(List<List<String>> indicatorValue) {
        this.indicatorValue = indicatorValue;
    }

    public List<List<String>> getIndicatorValue() {
        return indicatorValue;
    }

    /**
     * Includes the nested configuration's own toString and the whole value grid, so the output
     * grows with the grid.
     */
    @Override
    public String toString() {
        return "IndicatorPrintAreaBO{" +
                "areaName='" + areaName + '\'' +
                ", areaRow=" + areaRow +
                ", areaColumn=" + areaColumn +
                ", indicatorConf=" + indicatorConf +
                ", indicatorValue=" + indicatorValue +
                '}';
    }
}
