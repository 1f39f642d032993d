/*
 * Handles car images kept under the app root's "cars" folder, with one directory per custom car
 * id. Each id is "c" followed by 1 to 10 digits. Besides the custom ids there are four built-in
 * car types. A car key has the form "car-<pet>-<car>". parseCarKey and buildCarKey apply the same
 * test to both parts: the car part must be a built-in type or a custom id, and the pet part must
 * be a preset or a user pet id. deleteCar removes a custom car's directory and every root entry
 * whose name is a car key ending in that id. It also evicts those names from PetSprites.
 */
package app.pet;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;

import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class CarStore {
   /**
    * carTypeKeys and carTypeNames are parallel arrays, since carDisplayName maps index i of one to
    * index i of the other. Keep them in the same order and at the same length.
    */
   public static final String[] carTypeKeys = new String[]{"red", "suv", "retro", "van"};
   public static final String[] carTypeNames = new String[]{"红色小车", "蓝色越野", "奶油复古", "粉色面包车"};
    /**
     * isRecentlyFetched reads this map by item id and casts each value to a Long elapsedRealtime
     * timestamp. It is a plain unsynchronized HashMap.
     */
    public static final HashMap fetchTimes = new HashMap();

   public static File carDirectory(Context ctx, String id) {
      return new File(new File(AppFiles.rootDir(ctx), "cars"), id);
   }

   public static File carImageFile(Context ctx, String id) {
      File asset = new File(carDirectory(ctx, id), "car.webp");
      // The webp file is preferred. If it is absent, the png path is returned even when that file
      // does not exist either.
      return asset.isFile() ? asset : new File(carDirectory(ctx, id), "car.png");
   }

   public static boolean isCarId(String id) {
      // "c42" passes, while "c", "C1" and an 11-digit "c12345678901" fail. A null id is false.
      return id != null ? id.matches("c\\d{1,10}") : false;
   }

   public static ArrayList listCarIds(Context ctx) {
      ArrayList nums = new ArrayList();

      File[] entries = new File(AppFiles.rootDir(ctx), "cars").listFiles();
      if (entries != null) {
         for (File entry : entries) {
            String name = entry.getName();
            if (!isCarId(name)) {
               continue;
            }
            File f1 = new File(entry, "car.png");
            File f2 = new File(entry, "car.webp");
            if (f1.isFile() || f2.isFile()) {
               // At most 10 digits always fits in a long, so parseLong cannot overflow here.
               nums.add(Long.parseLong(name.substring(1)));
            }
         }
      }

      // The sort is numeric and descending, so ids come back as c12, c9, c3, not in string order.
      Collections.sort(nums, Collections.reverseOrder());
      ArrayList ids = new ArrayList();
      Iterator it = nums.iterator();

      while (it.hasNext()) {
         long n = ((Number) it.next()).longValue();
         ids.add("c" + n);
      }

      return ids;
   }

   public static void deleteCar(Context ctx, String id) {
      if (isCarId(id)) {
         AppFiles.deleteDir(carDirectory(ctx, id));
         File[] files = AppFiles.rootDir(ctx).listFiles();
         if (files != null) {
            for (File f : files) {
               // The dash in the suffix keeps ids apart: deleting "c5" matches "car-cat-c5" but
               // not "car-cat-c15".
               if (f.getName().startsWith("car-") && f.getName().endsWith("-" + id)) {
                  AppFiles.deleteDir(f);
                  PetSprites.evict(f.getName());
               }
            }
         }
      }
   }

   public static boolean isValidCarKey(String key) {
      String[] parts = parseCarKey(key);
      if (parts != null) {
         // Only a preset pet passes here, because a user "u" id fails the !isPetId test. The car
         // part must also be one of the built-in types, so keys naming a user pet or a custom car
         // are not valid by this test.
         if (parts[0] != null && !PetRegistry.isPetId(parts[0]) && PetRegistry.isKnownPet(parts[0])) {
            for (String type : carTypeKeys) {
               if (type.equals(parts[1])) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   public static boolean isParsableCarKey(String key) {
      return parseCarKey(key) != null;
   }

   public static JSONObject readCarJson(ContextWrapper ctx, String id) {
      if (ctx != null && isCarId(id)) {
         File f = new File(carDirectory(ctx, id), "car.json");
         if (!f.isFile()) {
            return null;
         }

         try {
            // Any read or JSON error returns null, the same result as a missing file.
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
         } catch (Throwable e) {
            return null;
         }
      }

      return null;
   }

   public static String carDisplayName(String carKey) {
      for (int i = 0; i < carTypeKeys.length; i++) {
         if (carTypeKeys[i].equals(carKey)) {
            return carTypeNames[i];
         }
      }

      // Past the built-in names, only custom car ids get a name. That name is read from car.json,
      // and it falls back to a default when the file or its "name" is missing or empty.
      if (!isCarId(carKey)) {
         return "";
      }

      JSONObject json = readCarJson(YecaiApp.instance, carKey);
      String name = json != null ? json.optString("name") : "";
      return name.isEmpty() ? "我的座驾" : name;
   }

   public static String buildCarKey(String type, String carKey) {
      if (!isCarType(carKey)) {
         return null;
      }

      // && binds tighter than ||, so the pet part must be either a preset (non-null, not a user
      // id, known) or a user pet id. For example, ("cat", "red") gives "car-cat-red", and an
      // unknown type gives null.
      return type != null && !PetRegistry.isPetId(type) && PetRegistry.isKnownPet(type) || PetRegistry.isPetId(type)
              ? "car-" + type + "-" + carKey
              : null;
   }

   public static boolean isRecentlyFetched(String itemId) {
      Long time = (Long) fetchTimes.get(itemId);
      // The window is 10 * 60 * 1000 = 600000 ms. elapsedRealtime is monotonic, so changes to the
      // wall clock do not affect it.
      return time != null && SystemClock.elapsedRealtime() - time < 10L * 60 * 1000;
   }

   public static String[] parseCarKey(String key) {
      if (key != null && key.startsWith("car-")) {
         int dash = key.lastIndexOf('-');
         // The split happens at the last dash. A dash at index 4 means an empty pet part, as in
         // "car--red". "car-u12-c3" gives {"u12", "c3"}.
         if (dash <= 4) {
            return null;
         } else {
            String type = key.substring(4, dash);
            String carKey = key.substring(dash + 1);
            if (!isCarType(carKey)) {
               return null;
            } else {
               return type != null && !PetRegistry.isPetId(type) && PetRegistry.isKnownPet(type) || PetRegistry.isPetId(type)
                       ? new String[]{type, carKey}
                       : null;
            }
         }
      }

      return null;
   }

   public static boolean isCarType(String t) {
      for (String k : carTypeKeys) {
         if (k.equals(t)) {
            return true;
         }
      }

      return isCarId(t);
   }
}
