/*
 * Single-method callback that receives the string identifier of the selected unit.
 */
package ca.vallania.nee_vo.ui.listener;

public interface UnitListener {
    void onUnitSelected(String unitId);
}
