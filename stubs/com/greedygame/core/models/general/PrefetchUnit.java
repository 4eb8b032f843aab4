/** Stand-in for the GreedyGame ads SDK's PrefetchUnit (not served as a jar): an ad unit to prefetch. */
package com.greedygame.core.models.general;

public class PrefetchUnit {

    public enum UnitType {
        APP_OPEN
    }

    private final String unitId;
    private final UnitType unitType;

    public PrefetchUnit(String unitId, UnitType unitType) {
        this.unitId = unitId;
        this.unitType = unitType;
    }

    public String getUnitId() {
        return unitId;
    }
}
