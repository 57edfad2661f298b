/*
 * Feeds a list of unit JSON objects to a list view, inflating a new row on each getView call and
 * filling in the name, level and volume text. The last position is always drawn with a separate
 * footer layout and is disabled, so the last list element never appears as a unit row. A tap on a
 * unit row goes through the UnitListener interface, which the adapter implements itself, and ends
 * in UnitListFragment.openUnit with the unit's "Id". For percentage units, the volume text is
 * filled in later, on the main thread, once UnitMeasurementSystemHelper delivers the unit system.
 */
package ca.vallania.nee_vo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.enums.PrimaryValueType;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.fragment.NeeVoListFragment;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.ui.listener.UnitListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitAdapter extends BaseAdapter implements UnitListener {
    private static final String LOG_TAG = UnitAdapter.class.getSimpleName();

    private class ViewHolder {
        final TextView unitName;
        final TextView unitLevel;
        final TextView unitVolume;

        ViewHolder(final View itemView) {
            unitName = itemView.findViewById(R.id.text1);
            unitLevel = itemView.findViewById(R.id.text2);
            unitVolume = itemView.findViewById(R.id.text3);
        }

    }

    /**
     * The element at the last index fills the footer position and is never shown as a unit.
     */
    private List<JSONObject> units;
    private NeeVoListFragment fragment;
    private NeeVoActivity activity;
    private LayoutInflater inflater = null;
    /**
     * Always this adapter, set in the constructor, so every click ends in onUnitSelected below.
     */
    private UnitListener listener;
    private UnitMeasurementSystemHelper unitSystem;

    /**
     * The fragment must really be a UnitListFragment, or the cast in onUnitSelected fails. The
     * activity and inflater are taken from the fragment once, here.
     */
    public UnitAdapter(final @NonNull NeeVoListFragment fragment,
                       final List<JSONObject> unitList) {
        units = unitList;
        this.fragment = fragment;
        activity = fragment.getNeeVoActivity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listener = this;
        unitSystem = new UnitMeasurementSystemHelper();
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list gives zero rows.
        if (units != null) {
            count = units.size();
        }
        return count;
    }

    @Override
    public Object getItem(final int position) {
        // Returns the position itself, not the unit's JSON object.
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds of row exist: unit rows and the footer row at the last position.
        return 2;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return getViewForReleasedUnit(parent, position);
    }

    @Override
    public boolean isEnabled(int position) {
        boolean isEnabled = true;
        // With 4 entries, position 3 is the footer, so it cannot be clicked or selected.
        if (position == units.size() - 1) {
            isEnabled = false;
        }
        return isEnabled;
    }

    private View getViewForReleasedUnit(final ViewGroup parent, final int position) {
        // Both layouts are inflated on every call, and the holder is attached only to the unit
        // row.
        final View view = inflater.inflate(R.layout.unit_list_item, parent, false);
        final View lastItemView = inflater.inflate(R.layout.last_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        // With 4 entries, positions 0 to 2 show units and position 3 returns the footer.
        if (position == units.size() - 1) {
            return lastItemView;
        }

        final JSONObject unit = units.get(position);

        // A missing CustomName, SerialNumber, Level or Product throws and leaves the row partly
        // filled. The click listener below is still attached. The optional keys fall back to
        // defaults instead of throwing.
        try {
            final String customName = unit.getString("CustomName");
            final Double serialNumber = unit.getDouble("SerialNumber");
            // getInt truncates a fractional level, so 57.8 becomes 57.
            final int level = unit.getInt("Level");
            final Double capacity = unit.optDouble("TankCapacity", 0);
            final String product = unit.getString("Product");
            final int primaryValueType =
                    unit.optInt("TankPrimaryValueType", PrimaryValueType.Percentage.getValue());

            // The serial number is stored as a double, and %.0f prints it without decimals, so
            // 12345.0 becomes "12345".
            final String serialNumberString = String.format(Locale.getDefault(), "%.0f", serialNumber);
            // Pressure tanks show the upper-cased pressure unit as the level and the pressure with
            // the product as the volume text. Every other type, including Percentage when the key
            // is absent, shows a percentage and a computed volume.
            if (primaryValueType == PrimaryValueType.Pressure.getValue()) {
                final String pressureDisplayUnitSymbol =
                        unit.optString("TankPressureDisplayUnitSymbol", "kPa");
                final double lastMeasuredPressure = unit.optDouble("TankLastPressure", 0);
                holder.unitLevel.setText(pressureDisplayUnitSymbol.toUpperCase());
                final String pressureAndProductLevel =
                        String.format(Locale.getDefault(), activity.getString(R.string.tank_product_level),
                                lastMeasuredPressure, pressureDisplayUnitSymbol, product);
                holder.unitVolume.setText(pressureAndProductLevel);
            } else {
                holder.unitLevel.setText(String.format(Locale.getDefault(), "%d%%", level));

                // A new subscription is made on every getView, and the volume text appears only
                // when the unit system is delivered, which may be after the row has been returned.
                unitSystem.getUnitSystem(activity).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        value -> {
                            // Level 40 with capacity 500 gives round(40 * 500 / 100) = 200. A
                            // missing capacity defaults to 0 and gives 0.
                            final long volume = Math.round(level * capacity / 100);
                            holder.unitVolume.setText(unitSystem.getMeasurementValueTextDisplay(
                                        activity, value, volume, product));
                        }
                );
            }

            final String unitDisplayValue;
            // A JSON null comes back from getString as the text "null", so both that text and a
            // real null fall back to the serial number.
            if (customName == null || "null".equals(customName)) {
                unitDisplayValue = serialNumberString;
            } else {
                unitDisplayValue = customName;
            }
            holder.unitName.setText(unitDisplayValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The Id is read from the list when the click happens. If it is missing, the
                    // error is only printed and nothing opens.
                    listener.onUnitSelected(units.get(position).getString("Id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onUnitSelected(String unitId) {
        ((UnitListFragment) fragment).openUnit(unitId);
    }


}
