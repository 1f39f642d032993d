/*
 * Immutable pet description. The short constructor makes a preset-style profile: not generated,
 * face image equal to its own id, not anime. memberOnly, petType and remote are set from hidden,
 * anime and !generated, so they always agree with those fields.
 */
package app.pet;

public final class PetProfile {
   public final String id;
   public final String name;
   public final String species;
   public final String description;
   public final boolean hidden;
   public final boolean generated;
   public final String faceImage;
   public final boolean anime;
   public final String[] greetings;
   // Other callers' names: member-only (hidden), anime (petType), art fetched from the pack
   // server (remote, presets).
   public final boolean memberOnly, petType, remote;

   public PetProfile(String id, String name, String species, String desc, boolean hidden, String... greetings) {
      this(id, name, species, desc, hidden, false, id, false, greetings);
   }

   public PetProfile(String id, String name, String species, String desc, boolean hidden, boolean generated, String faceImage, boolean anime, String... greetings) {
      this.id = id;
      this.name = name;
      this.species = species;
      this.description = desc;
      this.hidden = hidden;
      this.generated = generated;
      this.faceImage = faceImage;
      this.anime = anime;
      this.greetings = greetings;
      memberOnly = hidden;
      petType = anime;
      // remote is true for every profile built by the short constructor, and false for generated
      // user pets.
      remote = !generated;
   }
}
