/*
 * Maps the integer sensor codes 0 to 8 to sensor kinds. fromInt scans the constants and falls back
 * to UNKNOWN, so fromInt(4) is DigitalLidar, while fromInt(9) and fromInt(999) both give UNKNOWN.
 */
package ca.vallania.nee_vo.services.enums;

public enum SensorType {
    AnalogHallEffect(0),
    AnalogUltrasonic(1),
    AnalogHydrostaticPressure(2),
    DigitalHallEffect(3),
    DigitalLidar(4),
    DigitalTemperature(5),
    OpenCircuitCageBelt(6),
    Generic(7),
    AnalogPressure(8),
    UNKNOWN(999);

    private final int value;

    SensorType(final int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    public static SensorType fromInt(int value){
        SensorType[] types = values();

        for(SensorType type : types){
            if(type.getValue() == value){
                return type;
            }
        }

        return UNKNOWN;
    }
}
