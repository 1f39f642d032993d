package app.net;

/** Told by AccountStore.notifyListeners whenever the account state changes. */
public interface AccountListener {
    /**
     * Carries no data; a listener reads the new account state itself.
     */
    void onAccountChanged();
}
