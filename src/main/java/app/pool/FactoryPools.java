package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

public final class FactoryPools {
    private static final String TAG = "FactoryPools";

    /**
     * A single shared instance serves every element type; the unchecked cast in noOpResetter()
     * holds because reset ignores its argument.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    /**
     * Objects released to such pools keep whatever state they had, since nothing is cleared.
     */
    private static <T extends Poolable> Pool<T> withNoOpResetter(Pool<T> pool,
                                                                 Factory<T> factory) {
        return wrapPool(pool, factory, FactoryPools.<T>noOpResetter());
    }

    private static <T> Pool<T> wrapPool(Pool<T> pool,
                                        Factory<T> factory,
                                        Resetter<T> resetter) {
        return new ResettingPool<T>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Prepares an object before it is put back into a pool.
     *
     * @param <T> The type of object that can be reset.
     */
    public interface Resetter<T> {
        void reset(T resettable);
    }

    /**
     * A factory interface for creating new objects for a Pool.
     *
     * @param <T> The type of object that will be made.
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * Interface for pooled objects whose state verifier is updated when they
     * leave or enter the pool.
     */
    public interface Poolable {
        /**
         * Returns the {@link StateVerifier} of this object.
         */
        StateVerifier getStateVerifier();
    }

    /**
     * Fills misses from the factory and runs the resetter on every release before passing the
     * object on.
     */
    private static final class ResettingPool<T> implements Pool<T> {
        private final Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // When the wrapped pool gives null, the factory supplies a fresh object, so callers
            // see null only if create() returns it.
            if (result == null) {
                result = factory.create();
                // Checked first so the message string is built only when verbose logging is on.
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setInUse(true);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setInUse(false);
            }
            // Reset happens before the object reaches the wrapped pool, and runs even if that pool
            // then declines it.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    /**
     * Returns a pool of the given size that creates new objects with the given
     * {@link Factory}. The state verifier of {@link Poolable} objects is updated
     * when they are acquired and released.
     *
     * @param <T> The type of object this pool pools.
     * @param maxSize the size of the pool
     * @param factory a factory to create new objects if no instances are available in the pool
     */
    public static <T extends Poolable> Pool<T> createBoundedPool(int maxSize,
                                                                 Factory<T> factory) {
        // The bounded pool uses no resetter, so callers must clear pooled objects themselves.
        return withNoOpResetter(new SynchronizedPool<T>(maxSize), factory);
    }

    /**
     * Returns a pool of {@link java.util.List}s, cleared on release, in order to
     * re-use lists, with a default size of 20.
     */
    public static <T> Pool<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    /**
     * Lists are emptied on release, so each acquired list starts empty; ArrayList.clear keeps the
     * grown capacity.
     */
    public static <T> Pool<List<T>> createListPool(int maxSize) {
        return wrapPool(new SynchronizedPool<List<T>>(maxSize),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<T>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }
}
