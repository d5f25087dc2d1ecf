/*
 * Contract for reporting integer progress updates and signalling completion.
 */
package widget;

public interface ProgressCallback {

	void onProgress(int progress);
	
	void onDone() ;	
}
