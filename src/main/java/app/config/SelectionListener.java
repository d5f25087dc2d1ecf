/*
 * Callback for a cleared selection or for a reference chosen at a position.
 */
package app.config;

public interface SelectionListener {
    public void onCleared();
    public void onReferenceSelected(int pos);
}
