/*
 * Single-method callback that receives the newly selected index.
 */
package ca.vallania.nee_vo.ui.listener;

public interface UnitFragmentTabsListener {
    void onSelectedIndexChanged(int index);
}
