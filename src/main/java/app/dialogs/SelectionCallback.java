/*
 * Callback pair reporting either a chosen position or a reset of the selection.
 */
package app.dialogs;

public interface SelectionCallback {
    public void onSelect(int position);
    public void onReset();
}
