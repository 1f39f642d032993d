/*
 * Tests PetRegistry. Unknown ids fall back to the first preset, and ids of the u-plus-digits form
 * count as known. Generated pets are read from pet.json inside their AppFiles.petDir. Listing
 * shows only pets that have an idle.png, split by whether their kind is anime. makePet builds
 * those directories by hand.
 */
package app.pet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PetRegistryTest {

    /**
     * Creates the pet's directory, writes pet.json when json is non-null and an empty idle.png
     * when idle is true. The mkdirs assertion fails if the directory already exists.
     */
    private static void makePet(Application app, String id, String json, boolean idle) throws Exception {
        File dir = AppFiles.petDir(app, id);
        assertTrue(dir.mkdirs());
        if (json != null) Files.write(new File(dir, "pet.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (idle) assertTrue(new File(dir, "idle.png").createNewFile());
    }

    @Test
    public void idsOutsideThePresetsAndTheUFormFallBackToTheFirstPreset() {
        // An id matching no preset returns presets[0]; "xiaoye" sits at index 4.
        assertSame(PetRegistry.presets[0], PetRegistry.findPet("nobody"));
        assertSame(PetRegistry.presets[4], PetRegistry.findPet("xiaoye"));
        assertTrue(PetRegistry.isKnownPet("u42"));
        // "u" with 2 digits is accepted and with 11 digits is not, so the form has a digit-count
        // limit.
        assertFalse(PetRegistry.isKnownPet("u12345678901"));
        assertFalse(PetRegistry.isPetId(null));
    }

    @Test
    public void generatedPetsAreReadFromTheirPetJsonAndListedNewestFirstByKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        makePet(app, "u7", "{\"name\":\"阿花\",\"species\":\"狸花猫\"}", true);
        makePet(app, "u12", "{\"name\":\"小画\",\"kind\":\"anime\"}", true);
        makePet(app, "u30", null, true);
        makePet(app, "u40", "{\"name\":\"半成品\"}", false);

        PetProfile cat = PetRegistry.findPet("u7");
        assertEquals("阿花", cat.name);
        assertTrue(cat.generated);
        // The cat species gets a three-line set of cat greetings.
        assertArrayEquals(new String[]{"喵～", "摸摸头", "喵呜"}, cat.greetings);
        PetProfile bare = PetRegistry.findPet("u30");
        // With no pet.json, a default name and species are filled in.
        assertEquals("我的萌伴", bare.name);
        assertEquals("照片生成", bare.species);

        ArrayList<String> photos = new ArrayList<>();
        for (PetProfile p : PetRegistry.listPets(app, false)) photos.add(p.id);
        // u40 has no idle.png and u12 is anime, so the non-anime list holds only u30 then u7.
        assertEquals(java.util.Arrays.asList("u30", "u7"), photos);
        assertEquals("u12", PetRegistry.listPets(app, true).get(0).id);
        // Anime pets get a fixed description meaning "generated from your picture".
        assertEquals("用你的图片生成的", PetRegistry.listPets(app, true).get(0).description);
    }
}
