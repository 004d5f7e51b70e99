package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle rules of UnitTable: element damage, experience with the bought bonus, skills learned by level. */
public class BattleRulesTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    @AfterClass
    public static void stopGame() {
        stop();
    }

    /**
     * Damage comes back negative, as a change to health.
     */
    static int damage(int skillElement, int base, int targetElement, int tier) {
        return ((Number) call(cls("unnamed.UnitTable"), "calcDamage", skillElement, base, targetElement, tier)).intValue();
    }

    @Test
    public void elementsRaiseLowerOrKeepTheDamage() {
        // Base 100: an advantage gives 120, a resistance 90, no relation 100.
        assertEquals(-120, damage(0, 100, 2, 0)); // metal beats wood
        assertEquals(-90, damage(0, 100, 3, 0)); // fire resists metal
        assertEquals(-100, damage(0, 100, 1, 0));
        assertEquals(-120, damage(5, 100, 4, 0)); // holy beats every other element
        assertEquals(-100, damage(5, 100, 5, 0));
        // Tier 3 lifts a physical (element 6) skill from 100 to 150.
        assertEquals(-150, damage(6, 100, 0, 3)); // physical skills scale with the size tier
        assertEquals(-100, damage(6, 100, 0, 0));
    }

    @Test
    public void boughtBonusQuadruplesExperience() {
        Class<?> table = cls("unnamed.UnitTable");
        set("unnamed.PetGameCanvas", "quadExpBought", false);
        // 4 * 50 / 7 + 60 = 28 + 60 = 88 without the bonus, 352 with it.
        assertEquals(4 * 50 / 7 + 60, ((Number) call(table, "computeScore", 1, 60, 4)).intValue());
        set("unnamed.PetGameCanvas", "quadExpBought", true);
        assertEquals((4 * 50 / 7 + 60) * 4, ((Number) call(table, "computeScore", 1, 60, 4)).intValue());
    }

    @Test
    public void levelUpCostKeepsTheLastLevelBandPastLevelEighty() {
        // species 30 (tier 4) grows to level 99; from level 80 on it costs by the last band of the table
        assertEquals((80 * 80 - 79 * 79) * 20 * 15 / 10, ((Number) call(cls("unnamed.UnitTable"), "computeCost", 30, 80)).intValue());
    }

    @Test
    public void skillIsLearnedOnlyWhenItsLevelIsReached() {
        Class<?> table = cls("unnamed.UnitTable");
        // species 20 learns skill 65 at level 20
        assertEquals(65, ((Number) call(table, "newSkill", 20, 19, 20)).intValue());
        // Starting at level 20, the level was already reached, so nothing is learned again.
        assertEquals(-1, ((Number) call(table, "newSkill", 20, 20, 21)).intValue());
        assertEquals(-1, ((Number) call(table, "newSkill", 20, 20, 20)).intValue());
    }
}
