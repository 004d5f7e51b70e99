/*
 * Holds fixed per-species tables and the rules that read them: base stats, evolution targets,
 * level caps, skill unlock levels and upgrade cost factors. The check methods change pets in
 * PetGameCanvas.petList directly. checkLevelUp compares a pet's stats[11] points with computeCost
 * and then adds growth to every stat. checkEvolve swaps the species once the level reaches the
 * row's column 12 and rebuilds the stats from the new row. calcDamage turns a raw amount into a
 * negative HP change using a five-type cycle plus two special categories.
 */
package unnamed;

import java.util.Random;

public final class UnitTable {
   private static Random random = new Random();
   /**
    * Scale factors in tenths, used only by calcDamage's category 6, so tier 0..3 gives 100%, 110%,
    * 120% or 150%.
    */
   private static byte[] tierScales = new byte[]{10, 11, 12, 15};
   public static String[] portraitNames = new String[]{"", "s_dafeiji", "s_meihui", "s_fcdh", "s_fcdqng", "s_fcddg", "s_xlds", "s_xlsn", "s_jgz", "s_muguanzhang", "s_shuiguanzhang", "s_hgz", "s_tgz", "s_sklxz"};
   /**
    * Sixteen cost factors in tenths, read by computeCost as four blocks of four: the block comes
    * from the level bracket and the slot from the species' column 11.
    */
   private static short[] upgradeCosts = new short[]{10, 5, 7, 8, 10, 7, 8, 9, 10, 18, 14, 13, 10, 22, 18, 15};
   /**
    * One row per species. Columns 0-6 are base values that also drive growth. Column 7 is the
    * species id taken on evolving, column 8 the level cap and column 9 the evolve bonus in tenths.
    * Column 10 is extra growth added to every stat, column 11 the cost slot 1-4, and column 12 the
    * evolve level, where 0 or -1 means no evolution.
    */
   private static short[][] stats = new short[][]{{180, 150, 190, 130, 170, 150, 140, 1, 40, 15, 10, 1, 30}, {270, 190, 240, 170, 150, 250, 200, 0, 70, 16, 10, 3, -1}, {200, 130, 100, 150, 150, 170, 200, 3, 60, 18, 22, 3, 32}, {350, 250, 350, 200, 300, 300, 500, 0, 65, 0, 25, 4, -1}, {230, 200, 120, 140, 300, 220, 180, 5, 36, 20, 10, 2, 31}, {300, 400, 200, 200, 400, 300, 400, 0, 68, 0, 25, 4, -1}, {200, 220, 150, 200, 100, 220, 100, 7, 40, 23, 14, 2, 36}, {400, 230, 300, 300, 180, 330, 180, 0, 65, 0, 20, 4, -1}, {150, 220, 160, 170, 130, 130, 180, 9, 42, 18, 10, 1, 30}, {260, 300, 260, 220, 240, 270, 300, 0, 56, 0, 18, 3, -1}, {130, 180, 180, 180, 150, 120, 220, 11, 45, 18, 15, 2, 31}, {230, 280, 250, 270, 180, 280, 220, 0, 52, 0, 16, 2, -1}, {180, 140, 120, 180, 150, 150, 190, 13, 45, 24, 10, 2, 35}, {330, 160, 300, 250, 280, 250, 250, 0, 65, 0, 22, 4, -1}, {180, 150, 180, 150, 180, 100, 180, 15, 60, 20, 20, 4, 33}, {280, 400, 150, 200, 370, 200, 200, 0, 70, 0, 21, 4, -1}, {150, 200, 180, 150, 200, 170, 10, 17, 38, 13, 10, 1, 33}, {250, 250, 250, 250, 150, 150, 150, 0, 45, 16, 14, 2, -1}, {150, 180, 130, 150, 150, 150, 250, 19, 40, 20, 10, 3, 39}, {350, 220, 250, 200, 280, 220, 600, 0, 65, 0, 22, 4, -1}, {150, 150, 180, 130, 150, 150, 150, 21, 48, 18, 14, 3, 32}, {270, 200, 280, 230, 200, 250, 250, 0, 42, 14, 10, 1, -1}, {150, 150, 160, 100, 200, 120, 120, 23, 55, 28, 18, 4, 39}, {300, 250, 180, 150, 330, 350, 160, 0, 75, 0, 28, 4, -1}, {160, 200, 300, 200, 200, 150, 100, 25, 68, 0, 25, 4, 40}, {360, 400, 350, 300, 380, 350, 480, 0, 56, 0, 18, 4, -1}, {200, 150, 150, 200, 150, 200, 150, 27, 50, 20, 10, 3, 38}, {300, 400, 300, 200, 300, 350, 400, 0, 68, 0, 25, 4, -1}, {180, 100, 150, 150, 170, 150, 180, 29, 50, 15, 15, 2, 30}, {350, 400, 200, 300, 300, 350, 400, 0, 68, 0, 25, 4, -1}, {220, 300, 160, 140, 300, 150, 160, 0, 99, 0, 15, 4, -1}};
   /**
    * Read in parallel with skillLevels: entry i of a row is the skill unlocked at level
    * skillLevels[unit][i].
    */
   private static byte[][] skillIds = new byte[][]{{0, 74, 1, 2, 3, 5, 6}, {0, 93, 43, 4, 44, 45, 46, 47, 94}, {7, 74, 1, 2, 3, 8, 5, 75, 6, 9, 76, 10, 11}, {7, 74, 1, 2, 3, 8, 5, 12, 13, 9, 77, 14, 15}, {18, 74, 81, 19, 82, 20, 21}, {18, 74, 81, 19, 82, 20, 21, 22, 23, 83, 24, 25, 15}, {0, 74, 1, 81, 3, 78, 19, 6}, {0, 74, 1, 81, 3, 78, 19, 6, 80, 26, 79, 85, 86}, {3, 103, 28, 87, 29, 88, 36, 30, 31, 104, 32, 105}, {3, 103, 28, 87, 29, 88, 36, 30, 33, 34, 35, 105, 32}, {3, 103, 88, 87, 29, 89, 30, 31, 90, 37, 32}, {3, 103, 88, 87, 29, 89, 30, 31, 90, 37, 32, 35, 38}, {3, 74, 28, 81, 29, 78, 31, 9, 10, 77, 75}, {3, 74, 28, 81, 29, 78, 5, 9, 10, 42, 26, 75, 84, 33}, {93, 87, 4, 51, 44, 52, 46, 53, 54, 30, 35, 41, 48, 95}, {93, 87, 4, 51, 44, 52, 46, 53, 54, 30, 35, 41, 48, 95, 55}, {0, 93, 43, 56, 44, 45, 46, 47}, {0, 93, 43, 56, 44, 45, 46, 47}, {1, 74, 3, 57, 58, 22, 59, 60, 99, 61}, {1, 74, 3, 57, 58, 22, 59, 60, 97, 99, 61, 62, 98}, {0, 1, 81, 57, 76, 65, 58, 97, 59, 60, 63}, {0, 1, 81, 57, 76, 65, 58, 97, 59, 84}, {0, 1, 81, 57, 76, 65, 58, 97, 59, 60, 63, 66}, {0, 1, 81, 57, 76, 65, 58, 97, 59, 60, 63, 66, 67, 64}, {1, 3, 78, 68, 16, 79, 69, 36, 70, 80, 71, 73}, {57, 81, 98, 65, 58, 59, 97, 60, 99, 62, 63, 107}, {0, 3, 78, 68, 16, 4, 69, 5, 70, 80, 77, 71}, {0, 3, 78, 69, 16, 17, 70, 5, 70, 80, 26, 71, 100, 72, 101}, {3, 3, 68, 36, 5, 69, 102}, {0, 3, 78, 68, 16, 36, 69, 102, 70, 75, 77, 71, 26, 72}};
   private static byte[][] skillLevels = new byte[][]{{1, 1, 5, 12, 20, 30, 36}, {1, 1, 8, 13, 18, 22, 28, 36, 45}, {1, 1, 5, 12, 18, 25, 30, 32, 36, 42, 46, 50, 60}, {1, 1, 5, 12, 18, 25, 30, 32, 36, 40, 45, 55, 65}, {1, 1, 5, 12, 18, 25, 30}, {1, 1, 5, 12, 18, 25, 30, 36, 40, 44, 50, 55, 65}, {1, 1, 5, 10, 15, 20, 24, 30}, {1, 1, 5, 10, 15, 20, 24, 30, 35, 40, 43, 47, 52}, {1, 1, 5, 10, 14, 18, 21, 25, 28, 32, 35, 40}, {1, 1, 5, 10, 14, 18, 21, 25, 28, 32, 35, 40, 45}, {1, 1, 5, 10, 14, 21, 25, 26, 30, 34, 38}, {1, 1, 5, 10, 14, 21, 25, 26, 29, 34, 38, 43, 50}, {1, 1, 5, 10, 15, 20, 25, 35, 40, 42, 45}, {1, 1, 5, 10, 15, 20, 25, 31, 35, 40, 45, 50, 55, 60}, {1, 1, 8, 13, 17, 22, 26, 30, 35, 40, 45, 50, 55, 60}, {1, 1, 8, 13, 17, 22, 26, 30, 35, 40, 45, 50, 55, 60, 65}, {1, 1, 8, 13, 18, 22, 30, 35}, {1, 1, 8, 13, 18, 24, 30, 35}, {1, 1, 5, 10, 15, 22, 26, 30, 35, 40}, {1, 1, 5, 10, 15, 22, 26, 30, 35, 40, 45, 50, 55}, {1, 1, 5, 9, 13, 20, 25, 30, 33, 37, 45}, {1, 1, 5, 9, 13, 20, 25, 30, 33, 37}, {1, 1, 5, 9, 13, 20, 25, 30, 33, 37, 43, 45}, {1, 1, 5, 9, 13, 20, 25, 30, 33, 37, 43, 50, 55, 60}, {1, 1, 5, 10, 15, 18, 21, 28, 33, 35, 40, 45}, {1, 1, 5, 10, 15, 20, 26, 30, 35, 40, 45, 55}, {1, 1, 5, 10, 15, 18, 21, 28, 33, 40, 43, 45, 50}, {1, 1, 5, 10, 15, 18, 21, 28, 33, 40, 43, 45, 50, 55, 60}, {1, 1, 6, 12, 20, 25, 30}, {1, 1, 5, 10, 15, 18, 22, 25, 30, 35, 40, 43, 46, 50}};

   public static short getStat(int unit, byte column) {
      return stats[unit][column];
   }

   /**
    * Returns the first skill whose unlock level equals level, and only when level is above limit.
    * For example, unit 0 with limit 4 and level 5 matches index 2 and returns skill 1. Duplicate
    * levels such as the two leading 1s yield only the first.
    */
   public static int newSkill(int unit, int limit, int level) {
      if (limit >= level) {
         return -1;
      } else {
         for(int i = 0; i < skillLevels[unit].length; ++i) {
            if (level == skillLevels[unit][i]) {
               return skillIds[unit][i];
            }
         }

         return -1;
      }
   }

   /**
    * Linear growth: flags and mode don't affect the result. For example, unit 0, column 0, base
    * 100 and level 3 give 100 + (10 + 180) * 2 = 480.
    */
   public static int statAtLevel(int base, int column, int level, int flags, int unit, int mode) {
      return base + (stats[unit][10] + stats[unit][column]) * (level - 1);
   }

   private UnitTable() {
   }

   public static int computeScore(int kind, int bonus, int level) {
      // Integer division truncates, so level 14 gives 100 and level 15 gives 107.
      int base = level * 50 / 7;
      // + binds tighter than <<, so the whole sum is quadrupled: base 100 with bonus 20 gives 480
      // instead of 120.
      return PetGameCanvas.quadExpBought ? base + bonus << 2 : base + bonus;
   }

   /**
    * Returns damage as a negative HP change. Categories 0-4 form a cycle: each deals 120% to type
    * (category+2)%5 and 90% to type (category+3)%5. Category 5 deals 120% to every type but 5, and
    * category 6 scales by tierScales[tier]. For example, 50 damage gives -60, -45 or, at tier 3,
    * -75.
    */
   static final int calcDamage(int category, int damage, int type, int tier) {
      int mode = 0;
      switch(category) {
      case 0:
         if (type == 2) {
            mode = 1;
         } else if (type == 3) {
            mode = 2;
         }
         break;
      case 1:
         if (type == 3) {
            mode = 1;
         } else if (type == 4) {
            mode = 2;
         }
         break;
      case 2:
         if (type == 4) {
            mode = 1;
         } else if (type == 0) {
            mode = 2;
         }
         break;
      case 3:
         if (type == 0) {
            mode = 1;
         } else if (type == 1) {
            mode = 2;
         }
         break;
      case 4:
         if (type == 1) {
            mode = 1;
         } else if (type == 2) {
            mode = 2;
         }
         break;
      case 5:
         if (type != 5) {
            mode = 1;
         } else {
            mode = 0;
         }
         break;
      case 6:
         mode = 3;
      }

      if (mode == 3) {
         // tier must be 0..3 or the array lookup throws.
         return -damage * tierScales[tier] / 10;  // 伤害值取反后乘以百分比再除以10
      } else if (mode == 1) {
        return -(damage * 12 / 10); // 伤害值取反后放大到120%
      } else if (mode == 2) {
        return -(damage * 90 / 100); // 伤害值取反后缩小到90%
      } else {
         return -damage;
      }
   }

   /**
    * Evolves only when column 12 is a real level and the pet's level (stats[10]) has reached it.
    * The level then resets to 1 and the species becomes column 7.
    */
   public static boolean checkEvolve(int petIndex) {
      Pet pet = PetGameCanvas.petList.get(petIndex);
      if (stats[pet.speciesId][12] != 0
            && stats[pet.speciesId][12] != -1  // -1 表示不可升级
            && pet.stats[10] >= stats[pet.speciesId][12]) {
         pet = PetGameCanvas.petList.get(petIndex);
         pet.stats[10] = 1;

         pet = PetGameCanvas.petList.get(petIndex);
         // The species must change before the loop below so that the stats come from the evolved
         // row.
         pet.speciesId = stats[pet.speciesId][7];

         pet = PetGameCanvas.petList.get(petIndex);
         pet.stats[8] = PetGameCanvas.enemyValue(pet.speciesId, 9);

         for(int i = 0; i < 8; ++i) {
            pet = PetGameCanvas.petList.get(petIndex);

            // Each stat is rebuilt as base plus base * column 9 / 10. For example, species 1
            // (bonus 16) gets HP 270 + 4320 / 10 = 702.
            pet.stats[i] = stats[PetGameCanvas.petList.get(petIndex).speciesId][i] + stats[PetGameCanvas.petList.get(petIndex).speciesId][9] * stats[PetGameCanvas.petList.get(petIndex).speciesId][i] / 10;
         }

         pet = PetGameCanvas.petList.get(petIndex);
         // The maxima are copied after the loop, so they match the rebuilt values.
         pet.maxHp = PetGameCanvas.petList.get(petIndex).stats[0];

         pet = PetGameCanvas.petList.get(petIndex);
         pet.maxMp = PetGameCanvas.petList.get(petIndex).stats[1];
         return true;
      } else {
         return false;
      }
   }

   // 未达等级上限且点数足够时升一级，各项属性按成长值增加
   public static boolean checkLevelUp(int petIndex) {
      Pet pet = PetGameCanvas.petList.get(petIndex);
      int level = pet.stats[10];
      // Column 8 caps the level, and stats[11] holds the points that computeCost must be covered
      // by.
      if (level < stats[PetGameCanvas.petList.get(petIndex).speciesId][8]
            && PetGameCanvas.petList.get(petIndex).stats[11] >= computeCost(PetGameCanvas.petList.get(petIndex).speciesId, PetGameCanvas.petList.get(petIndex).stats[10])) {
         pet = PetGameCanvas.petList.get(petIndex);
         // The gain is (base + column 10) times stats[13]. For example, species 0 with stats[13] =
         // 2 gains (180 + 10) * 2 = 380 max HP.
         pet.maxHp = PetGameCanvas.petList.get(petIndex).maxHp + (stats[PetGameCanvas.petList.get(petIndex).speciesId][0] + stats[PetGameCanvas.petList.get(petIndex).speciesId][10]) * PetGameCanvas.petList.get(petIndex).stats[0xd];
         pet = PetGameCanvas.petList.get(petIndex);
         // Current HP is set to the new maximum, so a level-up also refills it; MP below works the
         // same way.
         pet.stats[0] = PetGameCanvas.petList.get(petIndex).maxHp;

         pet = PetGameCanvas.petList.get(petIndex);
         pet.maxMp = PetGameCanvas.petList.get(petIndex).maxMp + (stats[PetGameCanvas.petList.get(petIndex).speciesId][1] + stats[PetGameCanvas.petList.get(petIndex).speciesId][10]) * PetGameCanvas.petList.get(petIndex).stats[0xd];
         pet = PetGameCanvas.petList.get(petIndex);
         pet.stats[1] = PetGameCanvas.petList.get(petIndex).maxMp;

         for(int i = 2; i < 8; ++i) {
            pet = PetGameCanvas.petList.get(petIndex);
            pet.stats[i] = pet.stats[i] + (stats[PetGameCanvas.petList.get(petIndex).speciesId][(byte)i] + stats[PetGameCanvas.petList.get(petIndex).speciesId][10]) * PetGameCanvas.petList.get(petIndex).stats[0x0D];
         }

         pet = PetGameCanvas.petList.get(petIndex);
         pet.stats[10] = PetGameCanvas.petList.get(petIndex).stats[10] + 1;
         pet = PetGameCanvas.petList.get(petIndex);
         // Points reset to 0 rather than subtracting the cost, so any excess is lost.
         pet.stats[11] = 0;
         return true;
      } else {
         return false;
      }
   }

   public static int computeCost(int unit, int level) {
      // The squared terms reduce to 20 * (2 * level - 1). That is scaled by an upgradeCosts factor
      // at index (column 11 - 1) + 4 * min(level / 20, 3), then divided by 10. For example,
      // species 0 at level 5 costs 180 * 10 / 10 = 180. A species with column 11 = 4 at level 65
      // uses index 15: 2580 * 15 / 10 = 3870.
      return (level * level * 20 - (level - 1) * (level - 1) * 20) * upgradeCosts[stats[unit][11] - 1 + ((level / 20 > 3 ? 3 : level / 20) << 2)] / 10;
   }

   /**
    * option and flags are unused. At most the first four skills are returned.
    */
   public static int[] learnedSkills(int unit, int level, byte option, int flags) {
      int[] result = new int[]{-1, -1, -1, -1};

      // The loop stops at the first entry locked above level, so filled slots form a prefix. For
      // example, unit 0 gets {0, 74} at level 3 and {0, 74, 1, 2} at level 5.
      for(int i = 0; i < 4 && level >= skillLevels[unit][i]; ++i) {
         result[i] = skillIds[unit][i];
      }

      int count = 0;

      for(int i = 0; i < result.length; ++i) {
         if (result[i] != -1) {
            ++count;
         }
      }

      int[] trimmed = new int[count];

      // Copying the first count slots works only because the filled slots form a prefix.
      for(int i = 0; i < trimmed.length; ++i) {
         trimmed[i] = result[i];
      }

      return trimmed;
   }
}
