/*
 * Callback a flush is given; its one method is called when the flush has completed.
 */
package unnamed;

public interface FlushListener {
	void onCompletedFlush();
}
