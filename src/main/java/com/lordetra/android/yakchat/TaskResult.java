package com.lordetra.android.yakchat;

/**
 * Holds what a UserTask's doInBackground produced: a result, or the exception it caught.
 */
public class TaskResult<T> {

	private T result;
	private Throwable exception;

	public TaskResult() {
	}

	/**
	 * For a failed task: the result stays null and the exception is set.
	 */
	public TaskResult(Throwable exception) {
		this.exception = exception;
	}

	/**
	 * Returns this instance, so it can be chained after the constructor.
	 */
	public TaskResult<T> result(T result) {
		this.result = result;
		return this;
	}

	public T getResult() {
		return result;
	}

	public Throwable getException() {
		return exception;
	}
}
