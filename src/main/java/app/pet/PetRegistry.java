/*
 * Resolves pet ids to profiles. Preset ids map to the fixed presets array. User pets have ids of
 * "u" plus 1 to 10 digits, and their profiles are built from pet.json in the pet's directory. A
 * profile goes into petCache only when that file parsed, so broken or missing metadata is read
 * again on the next call. listPets scans the root folder for user pet directories with an idle
 * image, puts the highest number first and keeps those matching the anime flag. listPresets
 * filters the presets array the same way.
 */
package app.pet;

import android.content.Context;

import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class PetRegistry {
   /**
    * The last four entries are anime profiles that borrow a non-anime preset's id as their face
    * image. presets[0] is findPet's fallback, so keep it first.
    */
   public static final PetProfile[] presets = new PetProfile[]{
           new PetProfile("leaf", "小野", "野菜精灵", "野菜自己的小精灵", false,
                   new String[]{"嘿嘿～", "我在呢", "今天也要开心呀"}),
           new PetProfile("cat", "橘子", "橘猫", "放歌时跟着摇", true,
                   new String[]{"喵～", "摸摸头", "喵呜"}),
           new PetProfile("shiba", "豆包", "柴犬", "叫醒野菜时竖起耳朵", true,
                   new String[]{"汪！", "出发啦", "汪汪"}),
           new PetProfile("bunny", "团子", "垂耳兔", "深夜会打瞌睡", true,
                   new String[]{"蹭蹭～", "嗯？", "好软"}),
           new PetProfile("xiaoye", "小叶", "元气", "野菜的小向导，元气满满", false, false, "leaf", true,
                   new String[]{"出发咯！", "我在呢", "今天也要开心呀"}),
           new PetProfile("ache", "阿澈", "冷静", "戴耳机的领航员", true, false, "shiba", true,
                   new String[]{"专心开车哦", "嗯，我在", "前面注意安全"}),
           new PetProfile("tangguo", "糖果", "甜美", "放歌时摇得最欢", true, false, "cat", true,
                   new String[]{"啦啦啦～", "一起唱吧", "嘿嘿"}),
           new PetProfile("mobai", "墨白", "温柔", "深夜会提醒你休息", true, false, "bunny", true,
                   new String[]{"累了就歇一会儿", "我在呢", "慢慢开"})
   };
   /**
    * Maps a user pet id to its PetProfile and allows concurrent get and put. Entries are only ever
    * added.
    */
   public static final ConcurrentHashMap petCache = new ConcurrentHashMap();

   public static boolean isPetId(String id) {
      return id != null ? id.matches("u\\d{1,10}") : false;
   }

   public static ArrayList<PetProfile> listPets(Context ctx, boolean anime) {
      ArrayList<PetProfile> pets = new ArrayList<>();
      ArrayList<PetProfile> unlocked = new ArrayList();
      File[] entries = AppFiles.rootDir(ctx).listFiles();
      if (entries != null) {
         ArrayList<Long> nums = new ArrayList();

         for (File entry : entries) {
            String name = entry.getName();
            // An entry counts only if it is a directory, matches the user id pattern and has an
            // idle image.
            if (entry.isDirectory() && isPetId(name) && AppFiles.hasIdleImage(ctx, name)) {
               nums.add(Long.parseLong(name.substring(1)));
            }
         }

         Collections.sort(nums, Collections.reverseOrder());

         // Numeric descending order, so u20 comes before u3.
         for (long n : nums) {
            pets.add(findPet("u" + n));
         }
      }

      for (PetProfile p : pets) {
         // Only user pets are listed here; presets never appear in this result.
         if (p.anime == anime) {
            unlocked.add(p);
         }
      }

      return unlocked;
   }

   public static PetProfile findPet(String id) {
      for (PetProfile p : presets) {
         if (p.id.equals(id)) {
            return p;
         }
      }

      if (!isPetId(id)) {
         // Any id that is neither a preset nor a user id, null included, resolves to the first
         // preset instead of null.
         return presets[0];
      } else {
         PetProfile pet = (PetProfile) petCache.get(id);
         if (pet == null) {
            File meta = null;
            // Without YecaiApp.instance there is no file to read, so defaults are used and the
            // result is not cached.
            if (YecaiApp.instance != null) {
               File dir = AppFiles.petDir(YecaiApp.instance, id);
               meta = new File(dir, "pet.json");
            }

            String name = "我的萌伴";
            String species = "";
            String face = "";
            boolean anime = false;
            boolean cacheable = false;

            if (meta != null && meta.isFile()) {
               try {
                  JSONObject o = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
                  name = o.optString("name", "我的萌伴");
                  species = o.optString("species", "");
                  face = o.optString("face", "");
                  // anime is true only when "kind" is exactly "anime".
                  anime = "anime".equals(o.optString("kind"));
                  // Set only after every read above succeeded, so a partly read file is never
                  // cached.
                  cacheable = true;
               } catch (Throwable e) {
               }
            }

            String species2 = species;
            if (species.isEmpty()) {
               species2 = "照片生成";
            }

            String desc;
            if (anime) {
               desc = "用你的图片生成的";
            } else {
               desc = "用你的照片生成的";
            }

            String[] greetings;
            // The first matching rule wins: anime first, then a species containing 猫, then 狗 or 犬,
            // then 兔, then a generic set. An empty species has already become the default text, so
            // it takes the generic set.
            if (anime) {
               greetings = new String[]{"嗨～", "我在呢", "出发咯"};
            } else if (species2.contains("猫")) {
               greetings = new String[]{"喵～", "摸摸头", "喵呜"};
            } else if (species2.contains("狗") || species2.contains("犬")) {
               greetings = new String[]{"汪！", "出发啦", "汪汪"};
            } else if (species2.contains("兔")) {
               greetings = new String[]{"蹭蹭～", "嗯？", "好软"};
            } else {
               greetings = new String[]{"嘿嘿～", "我在呢", "摸摸头"};
            }

            // generated is true, so the profile's remote is false and hidden is false.
            PetProfile p = new PetProfile(id, name, species2, desc, false, true, face, anime, greetings);
            if (cacheable) {
               petCache.put(id, p);
            }

            pet = p;
         }

         return pet;
      }
   }

   public static boolean isKnownPet(String id) {
      for (PetProfile p : presets) {
         if (p.id.equals(id)) {
            return true;
         }
      }

      // Car ids such as "c3" are not pets.
      return isPetId(id);
   }

   public static ArrayList<PetProfile> listPresets(boolean anime) {
      ArrayList<PetProfile> result = new ArrayList<>();

      for (PetProfile p : presets) {
         if (p.anime == anime) {
            result.add(p);
         }
      }

      return result;
   }
}
