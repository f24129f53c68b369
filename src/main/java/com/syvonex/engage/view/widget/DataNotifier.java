/*
 * Receives widget value changes, save requests and sign-offs, and registers observers by binding.
 */
package com.syvonex.engage.view.widget;

public interface DataNotifier {

    void addObserver(String binding, DataObserver observer);

    void onDataValueChanged(String binding, Object... values);

    void onSaveDataChanges(boolean finish);

    void onSignoff(String label);
}
