/*
 * Callback interface that receives one completed result of type R.
 */
package api.client;

public interface ResultListener<R extends Result> {

    void onResult(R result);
}
