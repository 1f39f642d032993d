/*
 * Posts a pet-generation request with petId as the body to a path built from /pet/gen/ and
 * client.level. Kind 2, which the two-argument constructor always sets, posts to the redo path,
 * ignores that reply and returns PetImages.fetchPetState for the same id. Kinds 0, 1 and every
 * other kind post to the done path and return the post's reply.
 */
package app.settings;

import app.launcher.AppUtils;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.pet.PetImages;
import app.pet.PetState;

public final class PetGenTask implements BackgroundTask {
    public final int kind;
    public final PetState client;
    public final String petId;

    /**
     * Shorthand for the redo request.
     */
    public PetGenTask(String petId, PetState client) {
        this.kind = 2;
        this.petId = petId;
        this.client = client;
    }

    public PetGenTask(PetState client, String petId, int kind) {
        this.kind = kind;
        this.client = client;
        this.petId = petId;
    }

    @Override
    public final Object run() {
        switch (kind) {
            case 0:
                StringBuilder builderRetry = new StringBuilder("/pet/gen/");
                // client.level is read when run executes, not when the task is built.
                String pathRetry = AppUtils.appendIntAndText(client.level, "/done", builderRetry);
                String bodyRetry = petId;
                return ApiClient.postJson(pathRetry, bodyRetry, null);
            case 1:
                StringBuilder builderAccept = new StringBuilder("/pet/gen/");
                String pathAccept = AppUtils.appendIntAndText(client.level, "/done", builderAccept);
                String bodyAccept = petId;
                return ApiClient.postJson(pathAccept, bodyAccept, null);
            case 2:
                String pathSubmit = AppUtils.concatIntBetween(client.level, "/pet/gen/", "/redo");
                String bodySubmit = petId;
                // The redo reply is discarded; the caller gets the pet state fetched after it.
                ApiClient.postJson(pathSubmit, bodySubmit, null);
                return PetImages.fetchPetState(bodySubmit);
            default:
                StringBuilder builderDefault = new StringBuilder("/pet/gen/");
                String pathDefault = AppUtils.appendIntAndText(client.level, "/done", builderDefault);
                String bodyDefault = petId;
                return ApiClient.postJson(pathDefault, bodyDefault, null);
        }
    }
}
