/*
 * Checks the start of the game and the choice of a battle's team. The first test reads the static
 * helpers before and after Game.start, then the battle it opens: monsters from their records at
 * full HP with skills, the two-ally party from the MIDlet, command input with its highlight, and
 * the BGM player. The second builds many BattleCanvas objects from team ids, weights and switch
 * conditions and counts the teamId each one picks, then resets the switch and
 * BattleCanvas.instance in its finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import current.RPGMIDlet;

/** The splash, its checks and unlock, and a battle that loads. */
public class StartTest {

    @Test
    public void splashUnlocksAndTheBattleLoads() {
        // Before Game.start no resource opens and currentTime reads 0; both change once the MIDlet
        // runs.
        assertNull(BattleCanvas.openResource(getClass(), "/text/1"));
        assertEquals(0L, BattleCanvas.currentTime());

        BattleCanvas battle = Game.start(7);

        assertFalse(BattleCanvas.verifyCheck10());
        assertFalse(BattleCanvas.verifyCheck13());
        assertFalse(BattleCanvas.verifyCheck19());
        assertNotNull(BattleCanvas.openResource(getClass(), "/text/1"));
        assertTrue(BattleCanvas.currentTime() > 0);
        assertNotNull(BattleCanvas.getActiveDisplayable());

        // the monsters come from their records, the party from the MIDlet
        assertTrue(battle.teamId >= 1 && battle.teamId <= 3);
        assertTrue(battle.enemyCount >= 1);
        for (int i = 0; i < battle.enemyCount; i++) {
            Actor m = battle.monsters[i];
            assertNotNull(m.template.name);
            assertEquals(m.template.maxHp, m.template.hp);
            assertTrue(m.template.getSkills().size() > 0);
            assertTrue(m.sprite.isVisible());
        }
        assertEquals(2, battle.allyCount);
        assertEquals("Hero", battle.allies[0].template.name);
        assertEquals(1, battle.mode);
        assertEquals(0, battle.menuState);
        assertNotNull(battle.commandHighlight);
        assertEquals(1, battle.roundCount);
        // the team's BGM plays (the host has no sound line, so its volume reads 0 here)
        assertNotNull(battle.bgmPlayer);
        // The player gives a VolumeControl even where the host has no sound line.
        assertNotNull(battle.bgmPlayer.getControl("VolumeControl"));
    }

    @Test
    public void weightedPickHonoursWeightsAndSwitches() {
        // Reuses a battle an earlier test started; each new BattleCanvas below replaces
        // BattleCanvas.instance, which is put back at the end.
        BattleCanvas running = Game.battle != null ? Game.battle : Game.start(3);
        RPGMIDlet midlet = Game.midlet;
        int[] ids = {1, 2, 3};
        int[] weights = {1, 0, 3};
        // -1 means no condition; team 3 needs switch 4.
        int[] switches = {-1, -1, 4};
        int[] counts = new int[4];
        try {
            for (int i = 0; i < 400; i++)
                counts[new BattleCanvas(midlet.gameCanvas, midlet.graphics, ids, weights, switches).teamId]++;
            // Switch 4 off bars team 3 and team 2 weighs 0, so all 400 picks go to team 1.
            assertEquals(400, counts[1]);

            Globals.progress.switches[4] = true;
            counts = new int[4];
            for (int i = 0; i < 400; i++)
                counts[new BattleCanvas(midlet.gameCanvas, midlet.graphics, ids, weights, switches).teamId]++;
            assertEquals(0, counts[2]);
            // Weights 1 and 3 expect about 100 and 300 of 400; the bounds leave room for the
            // random spread.
            assertTrue("team 3 weighs three times team 1: " + counts[1] + "/" + counts[3], counts[3] > 2 * counts[1]);
            assertTrue(counts[1] > 50);
        } finally {
            Globals.progress.switches[4] = false;
            BattleCanvas.instance = running;
        }
    }
}
