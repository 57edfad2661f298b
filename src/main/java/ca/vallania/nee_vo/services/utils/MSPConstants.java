/*
 * Holds the vehicle list service address and small builders for its operation names.
 */
package ca.vallania.nee_vo.services.utils;

public final class MSPConstants {
    public static final String VEHICLES_LIST_SERVER = "http://vehiclelist.example/VehicleListService.svc/";

    public static String buildVehicleMakeList(int year)
    {
        // Gives only the path suffix, with the year appended as written: 2020 gives
        // "GetMake/2020".
        return String.format("%s%s", "GetMake/", year);
    }

    public static String buildVehicleColorList()
    {
        return "GetImage";
    }

    public static String buildVehicleModelList()
    {
        return "GetModel";
    }

    public static String buildVehicleTrimList()
    {
        return "GetTrim";
    }
}
