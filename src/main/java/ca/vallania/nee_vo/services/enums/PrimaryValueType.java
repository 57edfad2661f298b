/*
 * Maps the integer value codes 0 to 15 to value kinds, with Unknown (0xFF) as the fallback.
 * fromInt scans every constant, so fromInt(3) gives Temperature, while fromInt(16), or any other
 * unlisted number, gives Unknown.
 */
package ca.vallania.nee_vo.services.enums;

public enum PrimaryValueType {
    Percentage(0),
    Distance(1),
    Quantity(2),
    Temperature(3),
    Time(4),
    Weight(5),
    Area(6),
    Volume(7),
    Pressure(8),
    Angle(9),
    Energy(10),
    Voltage(11),
    Current(12),
    Frequency(13),
    Speed(14),
    Acceleration(15),

    Unknown(0xFF);

    private final int value;
    PrimaryValueType(int value){
        this.value = value;
    }

    public int getValue(){ return value; }

    public static PrimaryValueType fromInt(int value){
        PrimaryValueType[] values = PrimaryValueType.values();
        for(PrimaryValueType e : values){
            if(e.getValue() == value){
                return e;
            }
        }
        return PrimaryValueType.Unknown;
    }
}
