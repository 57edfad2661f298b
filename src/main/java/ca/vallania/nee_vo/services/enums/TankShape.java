/*
 * Maps the integer tank shape codes 0 to 6 to shapes, and fromInt returns DEFAULT (999) for any
 * unlisted code. DEFAULT is declared first, so ordinal() differs from getValue():
 * HorizontalCylinder has ordinal 1 but value 0, so use getValue for stored codes.
 */
package ca.vallania.nee_vo.services.enums;

public enum TankShape {
    DEFAULT(999),
    HorizontalCylinder(0),
    VerticalCylinder(1),
    Rectangle(2),
    HorizontalOval(3),
    VerticalOval(4),
    HorizontalCapsule(5),
    VerticalCapsule(6);

    private final int value;

     TankShape(final int value){
        this.value = value;
    }

    public int getValue(){
         return this.value;
    }

    public static TankShape fromInt(int value){
        TankShape[] shapes = values();

        for(TankShape shape : shapes){
            if(shape.getValue() == value){
                return shape;
            }
        }

        return DEFAULT;
    }
}
