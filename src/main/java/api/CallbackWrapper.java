package api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands each result of a call on to the wrapped callback.
 */
public class CallbackWrapper<T> implements Callback<T> {
    private final Callback<T> callback;

    public CallbackWrapper(Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        callback.onResponse(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        callback.onFailure(call, t);
    }
}
