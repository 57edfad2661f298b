/*
 * Saves and reads the user's unit system (metric or US) and formats liter amounts for display. The
 * remote-config flag "MeasurementUnitOnServer" picks the storage. When it is on, the value goes
 * into the server-side user record and into Store under "MeasurementSystem". When it is off, the
 * value is kept only in the local shared-preferences file "UnitMeasurementSystem". The display
 * helpers convert liters to gallons only for the US system; every other system shows liters.
 */
package ca.vallania.nee_vo.services.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.enums.UnitMeasurementSystemCode;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdateUserQuery;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.util.Store;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.Locale;

import timber.log.Timber;

public class UnitMeasurementSystemHelper {

    /**
     * Treats the call as a normal change, not account creation, so the server update is sent when
     * the server path is active.
     */
    public void setUnitSystem(NeeVoActivity activity, UnitMeasurementSystemCode value) {
        setUnitSystem(activity, value, false);
    }

    @SuppressLint("CheckResult")
    public void setUnitSystem(NeeVoActivity activity, UnitMeasurementSystemCode value, boolean isAccountCreationProcess) {
        // The flag is read on every call. The two paths use different storage, so a value saved
        // under one flag setting is not seen under the other.
        if (FirebaseRemoteConfig.getInstance().getBoolean("MeasurementUnitOnServer")) {
            try {
                new WebProxy(activity).getUserInfos()
                        .map(CallResponse::getJSONObject)
                        .flatMapCompletable(userInfo -> {
                            // During account creation the user info is still fetched, but no
                            // update is sent. The completion still runs the subscribe callback, so
                            // Store is set to the new value anyway.
                            if (isAccountCreationProcess) {
                                return Completable.complete();
                            }

                            // The fetched user record is changed in place and sent back whole, so
                            // only the measurement field differs from what the server returned.
                            userInfo.put("MeasurementSystem", value.getValue());
                            UpdateUserQuery query = new UpdateUserQuery(userInfo);

                            return new WebProxy(activity).updateUser(query);
                        })
                        .subscribe(() -> Store.getInstance().setValueInt("MeasurementSystem", value.getValue()),
                                (error) -> Timber.e("TEMPERATURE ERROR"));
            } catch (MissingCredentialsException e) {
                // Without credentials nothing is stored, neither on the server nor in Store.
                e.printStackTrace();
            }
        } else {
            SharedPreferences unitSystemPreferences = activity.getSharedPreferences("UnitMeasurementSystem", Context.MODE_PRIVATE);
            unitSystemPreferences.edit().putInt("System", value.getValue()).apply();
        }
    }

    @SuppressLint("CheckResult")
    public Single<UnitMeasurementSystemCode> getUnitSystem(NeeVoActivity activity) {

        if (FirebaseRemoteConfig.getInstance().getBoolean("MeasurementUnitOnServer")) {
            try {
                Single<Integer> unitSystemFromServer = new WebProxy(activity).getUserInfos()
                        .map(response -> response.getJSONObject().getInt("MeasurementSystem"));

                // The server read is handed to Store.getValueInt with the same key that
                // setUnitSystem writes after a successful update.
                return Store.getInstance().getValueInt("MeasurementSystem", unitSystemFromServer)
                        .map(UnitMeasurementSystemCode::fromInt);
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
                // Without credentials the result is METRIC, whatever value was stored earlier.
                return Single.just(UnitMeasurementSystemCode.METRIC);
            }
        } else {
            SharedPreferences unitSystemPreferences = activity.getSharedPreferences("UnitMeasurementSystem", Context.MODE_PRIVATE);
            // 0 is returned when nothing has been saved yet.
            int unitSystem = unitSystemPreferences.getInt("System", 0);
            return Single.just(UnitMeasurementSystemCode.fromInt(unitSystem));
        }
    }

    /**
     * Returns a string resource id, not the text. Any system value other than US's, including
     * unknown ones, gives the metric id.
     */
    public int getUnitMeasurementForWeatherAPI(int system) {
        if (system == UnitMeasurementSystemCode.US.getValue()) {
            return R.string.WeatherAPIUnitImperial;
        } else {
            return R.string.WeatherAPIUnitMetric;
        }
    }

    public long convertLitersToGallons(long literMeasurement) {
        // One liter is about 0.264172 US gallons, rounded to the nearest whole gallon. For
        // example, 100 L gives 26.4172, which becomes 26.
        return Math.round(literMeasurement * 0.264172);
    }

    public String getMeasurementValueTextDisplay(NeeVoActivity activity, UnitMeasurementSystemCode currentSystem, long measurement, String date) {
        if (currentSystem == UnitMeasurementSystemCode.US) {
            // The rounded gallon count is cast to double, so 26 gallons reaches the format as
            // 26.0, the same type as the liter branch.
            return String.format(Locale.getDefault(), activity.getString(R.string.tank_product_level), (double) convertLitersToGallons(measurement), "gal.", date);
        } else {
            return String.format(Locale.getDefault(), activity.getString(R.string.tank_product_level), (double) measurement, "L", date);
        }
    }

    public String getMeasurementValueTextDisplay(UnitMeasurementSystemCode currentSystem, long measurement) {
        if (currentSystem == UnitMeasurementSystemCode.US) {
            // Same conversion without the date. For example, 100 L shows as "26 gal." and, in the
            // metric branch, as "100 L".
            return String.format(Locale.getDefault(), "%d gal.", convertLitersToGallons(measurement));
        } else {
            return String.format(Locale.getDefault(), "%d L", measurement);
        }
    }
}
