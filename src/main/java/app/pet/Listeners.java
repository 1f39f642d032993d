package app.pet;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Listeners {
   /**
    * Copy-on-write list, so iterating it stays valid while listeners are added or removed. It
    * holds the pet images on screen.
    */
   public static final CopyOnWriteArrayList<ImageSink> listeners = new CopyOnWriteArrayList<>();
   public static int pendingCount = 0;
}
