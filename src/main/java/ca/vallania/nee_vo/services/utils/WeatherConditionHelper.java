/*
 * Picks a weather icon from a numeric condition code, grouped by its hundreds digit, with 800
 * treated separately.
 */
package ca.vallania.nee_vo.services.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;

public class WeatherConditionHelper {
    public Drawable getWeatherIcon(Context context, int actualId) {
        // Integer division keeps the hundreds digit. For example, 501 gives 5 (rain), and 804
        // gives 8 (clouds).
        int id = actualId / 100;
        Drawable drawable;
        // Checked before the switch because 800 would otherwise fall into group 8 and show clouds.
        if (actualId == 800) {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_sunny);

        } else {
            switch (id) {
                case 2 :
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_thunder);
                    break;
                case 3 :
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_rain);
                    break;
                case 5 :
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_rain);
                    break;
                case 6 :
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_snow);
                    break;
                case 7 :
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_atmosphere);
                    break;
                case 8 :
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_clouds);
                    break;
                // Any other group, such as 4, 9 or a negative code, falls back to the sunny icon.
                default:
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_sunny);
            }
        }

        return drawable;
    }
}
