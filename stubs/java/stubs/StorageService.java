/*
 * Stand-in (see StubServer): not written yet.
 */
package stubs;

public final class StorageService implements StubServer.Service {
    private final StubServer server;

    StorageService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response serve(StubServer.Request r) {
        return null;
    }
}
