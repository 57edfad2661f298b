/*
 * Callback pair: one asks whether the terms of use must be shown, the other reports that they were
 * accepted.
 */
package ca.vallania.nee_vo.ui.listener;

public interface TermOfUseListener {
    boolean mustShowTermOfUse();
    void onAcceptTermOfUse();
}
