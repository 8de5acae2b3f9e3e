package app.task;

/**
 * Callback run once a task completes, whether it succeeded or failed.
 */
public interface CompletionListener {
	/**
	 * Completion listener that gets called when the operation completes.
	 */
	public void onComplete(Task result);
}
