package app.pool;

/**
 * Records whether a pooled object is marked in use; FactoryPools sets it on acquire and release.
 */
public class StateVerifier {
    private volatile boolean inUse;

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
