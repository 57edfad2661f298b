/*
 * Lazily created singleton that holds only a preferences file name constant and a log tag, with no
 * behaviour of its own.
 */
package ca.vallania.nee_vo.util;

public class MSPVehicleIconConfigHelper {
    //region Fields
    private static final String LOG_TAG = MSPVehicleIconConfigHelper.class.getSimpleName();
    private static MSPVehicleIconConfigHelper instance;
    public static final String SHARED_PREFERENCES_VEHICLE_ICON = "VehicleIconConfiguration";
    //endregion

    //region Singleton Initializer methods
    public static MSPVehicleIconConfigHelper getInstance() {
        // Created on the first call; later calls return the same object.
        if (instance == null) {
            instance = new MSPVehicleIconConfigHelper();
        }
        return instance;
    }
    //endregion
}
