/*
 * Declares a callback that receives a chosen integer option and a no-argument commit call.
 */
package app.ui;

public interface SelectionListener {
		
	public void onSelected( int option );
	public void commitEdits();
	
}
