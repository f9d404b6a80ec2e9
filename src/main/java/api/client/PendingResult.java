/*
 * Abstract contract for a result that can be awaited with a time limit or handed to a callback
 * that receives a Status.
 */
package api.client;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

	public abstract R await(long duration, TimeUnit units);

	public abstract void setResultCallback(ResultCallback resultCallback);

	public interface ResultCallback {
		void onResult(Status status);
	}
}
