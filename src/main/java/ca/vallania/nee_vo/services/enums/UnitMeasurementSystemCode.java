/*
 * Maps 0 to METRIC and 1 to US. fromInt has no fallback constant and returns null for any other
 * value, so callers must check for null.
 */
package ca.vallania.nee_vo.services.enums;

public enum UnitMeasurementSystemCode {
    METRIC(0),
    US(1);

    private final int value;
    UnitMeasurementSystemCode(int value){ this.value = value; }
    public int getValue(){ return this.value; }

    public static UnitMeasurementSystemCode fromInt(int value) {
        UnitMeasurementSystemCode[] codes = values();

        for(UnitMeasurementSystemCode code : codes) {
            if (code.getValue() == value) {
                return code;
            }
        }

        return null;
    }
}
