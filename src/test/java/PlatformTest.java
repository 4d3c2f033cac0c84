/*
 * Plays the platform mini-game frame by frame after taking the loop away from its thread, and
 * checks map decoding, hero movement, enemies and the boss. play opens any level from the main
 * list. runTo, hold and dropHero steer the shared hero, and awaitRestart waits for a level to
 * reload. NAME_ASCENDING runs the tests in order on one MIDlet. The first play call reaches the
 * menu and stops the loop, and later calls leave whatever level an earlier test left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The platform mini-game (GameScreen2), each level opened from the Mini-games menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest extends MidletHarness {

    /**
     * Read once when the class loads, so every test steers the Player2 object held in
     * GameScreen2.hero at that moment.
     */
    private static final Player2 hero = GameScreen2.hero;

    /** Back on the main list if needed, then Mini-games, Platform, the level; runs until play starts. */
    private static void play(int level) throws Exception {
        // Only the first call answers the sound question with yes and stops the loop thread, so
        // from then on tick() alone advances the game.
        if (game == null) {
            toMainList(true);
            takeOverLoop();
        } else if (canvas.currentScreen != game.listScreen) {
            // Command 10 takes the controller back to the main list from a level an earlier test
            // left open.
            game.handleCommand(10);
        }
        // Raising highestLevel unlocks every page, so openLevel can reach any level number used
        // here.
        game.highestLevel = 40;
        openLevel(3, level);
        // Eight frames let the loaded level reach state 10, the running state that awaitRestart
        // also waits for.
        tick(8);
        assertEquals(10, GameScreen2.state);
    }

    private static void runTo(int x) {
        // RIGHT is pressed but not released, so the hero keeps walking. The loop stops at x, after
        // 600 frames, or when the state leaves 10 on a death or the end. Callers release RIGHT
        // themselves.
        canvas.keyPressed(RIGHT);
        for (int i = 0; i < 600 && hero.posX < x && GameScreen2.state == 10; i++) {
            tick(1);
        }
    }

    private static void hold(int key, int frames) {
        canvas.keyPressed(key);
        tick(frames);
        canvas.keyReleased(key);
    }

    /** Puts the hero at (x, y), falling. */
    private static void dropHero(int x, int y) {
        hero.setPosition(x, y);
        // startJump followed by jumpDirection -1 turns the jump into a fall from the given spot,
        // which is how the tests land on enemies from above.
        hero.startJump(7);
        hero.jumpDirection = -1;
    }

    /** Ticks until the level has been loaded again and runs. */
    private static void awaitRestart() {
        // State 11 is seen while the level reloads. Six more frames bring it back to running.
        for (int i = 0; i < 400 && GameScreen2.state != 11; i++) {
            tick(1);
        }
        tick(6);
        assertEquals(10, GameScreen2.state);
    }

    private static Enemy enemy(int type) {
        // enemyCount is the last used index, not a count, hence the <=. Test c checks enemyCount
        // equals spawns.length - 1.
        for (int i = 0; i <= GameScreen2.enemyCount; i++) {
            if (GameScreen2.enemies[i].type == type) {
                return GameScreen2.enemies[i];
            }
        }
        return null;
    }

    @Test
    public void a_levelFromTheMenuIsPlayedToItsEndAndFireGoesBackToTheMenu() throws Exception {
        play(1);
        assertSame(game.platformScreen, canvas.currentScreen);
        assertEquals("/g5", playingTrack());
        // At each x the hero holds UP for 30 frames while RIGHT stays pressed, jumping on toward
        // the end.
        for (int x : new int[] { 680, 900, 1330, 1925 }) {
            runTo(x);
            hold(UP, 30);
        }
        runTo(2500);
        canvas.keyReleased(RIGHT);
        assertTrue(hero.scoreProgress >= 40);
        // State 19 is the end reached with scoreProgress at the target. FIRE then leaves, and the
        // tile data is dropped.
        assertEquals("the end reached with the target collected", 19, GameScreen2.state);

        press(FIRE);
        assertSame(game.listScreen, canvas.currentScreen);
        assertEquals(4, game.listScreen.state);
        assertNull("the level is released", GameScreen2.tileLayer.tiles);
    }

    @Test
    public void b_pauseBoxConfirmReturnsToTheMenu() throws Exception {
        play(2);
        press(SOFT_LEFT);
        assertTrue("the left soft key raises the pause box", canvas.overlayActive);
        // FIRE before RIGHT arms Yes only closes the box. The star key then raises it again for
        // the real quit.
        press(FIRE);
        assertFalse("FIRE on the unarmed box closes it", canvas.overlayActive);
        quitThroughPauseBox(STAR);
        assertNull(GameScreen2.enemySprites);
    }

    @Test
    public void c_mapFileIsDecodedIntoTheTileLayersAndSpawns() throws Exception {
        play(8);
        TileMap t = GameScreen2.tileLayer;
        int[] a = t.tileAttributes;
        // Each map cell is 32 px. getTile returns an index into tileAttributes, and the spare
        // column 80 reads 0.
        assertEquals("80 x 10 cells and the spare column and row", 81, TileMap.mapWidth);
        assertEquals(11, TileMap.mapHeight);
        assertEquals(55, a.length);
        assertEquals("floor", 1, a[t.getTile(0, 9)]);
        assertEquals("pit", 0, t.getTile(30, 9));
        assertEquals("slope up", 0x121, a[t.getTile(14, 8)]);
        assertEquals("slope down", 0x421, a[t.getTile(21, 8)]);
        assertEquals("ladder", 4, a[t.getTile(34, 7)]);
        assertEquals("wall", 3, a[t.getTile(43, 8)]);
        assertEquals("end marker", 0x208, a[t.getTile(77, 8)]);
        assertEquals("platform stop", 0x110, a[t.getTile(56, 8)]);
        assertEquals(320, a[t.getTile(55, 9)]);
        assertEquals(t.getTile(55, 9), Player2.emptyTile);
        assertEquals(Player2.emptyTile + 1, Player2.blockTile);
        // The top 16 bits of an attribute hold an animation slot. The loop adds 14 pairs to the
        // level's one, and animCount still stops at 14.
        assertTrue("the animated pair has its slot", (a[t.getTile(10, 2)] >> 16) > 0);
        for (int pair = 2; pair <= 15; pair++) {
            t.addAnimFrame((byte) 1, (byte) 2);
        }
        assertEquals("slot 0 stays empty, so 14 pairs fit", 14, t.animCount);
        assertEquals(0, t.getTile(80, 9));
        int pickups = 0;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 80; col++) {
                pickups += a[t.getTile(col, row)] == 0x108 ? 1 : 0;
            }
        }
        assertEquals(50, pickups);
        assertEquals(3, GameScreen2.backLayer.tileAttributes.length);

        // Each row is type, column, row in spawn order. Entry 5, type 6, is built as a
        // SelectorSprite.
        int[][] spawns = { { 1, 25, 8 }, { 2, 48, 8 }, { 3, 58, 8 }, { 4, 27, 5 }, { 5, 47, 6 }, { 6, 70, 3 },
                { 7, 70, 3 }, { 7, 73, 8 } };
        assertEquals(spawns.length - 1, GameScreen2.enemyCount);
        for (int i = 0; i < spawns.length; i++) {
            Enemy e = GameScreen2.enemies[i];
            assertEquals(spawns[i][0], e.type);
            assertEquals(spawns[i][1], e.column);
            assertEquals(spawns[i][2], e.row);
        }
        assertTrue(GameScreen2.enemies[5] instanceof SelectorSprite);
        // Worked example: column 1 gives posX 32, and row 8 gives posY 8 * 32 - 4 = 252, the floor
        // height used by the other tests.
        assertEquals("herox 1, heroy 8", 32, hero.posX);
        assertEquals(8 * 32 - 4, hero.posY);
    }

    @Test
    public void d_heroCollectsPickupsStopsAtWallsClimbsAndLands() throws Exception {
        play(1);
        // Enemies are switched off so that only tiles affect the hero.
        for (int i = 0; i <= GameScreen2.enemyCount; i++) {
            GameScreen2.enemies[i].active = false;
        }
        TileMap t = GameScreen2.tileLayer;
        assertEquals("the target with music on", 40, field(GameScreen2.class, "progressTarget"));
        runTo(200);
        canvas.keyReleased(RIGHT);
        // Each pickup in columns 3 to 13 of row 8 is set to tile 0 when collected and adds one to
        // scoreProgress.
        int cleared = 0;
        for (int col = 3; col <= 13; col++) {
            cleared += t.getTile(col, 8) == 0 ? 1 : 0;
        }
        assertTrue(cleared >= 4);
        assertEquals(cleared, hero.scoreProgress);

        // Column 43 starts at 1376 px, so the hero must stop with its right edge at or before
        // 1376, with moveTimer back at 0.
        hero.setPosition(1300, 252);
        hold(RIGHT, 60);
        assertTrue("the wall at column 43 stops the walk", hero.posX > 1320 && hero.posX + hero.width <= 43 * 32);
        assertEquals(0, hero.moveTimer);
        canvas.keyPressed(RIGHT);
        // UP is held with RIGHT for 50 frames and the hero ends past 1408 px, on the floor at posY
        // 252.
        hold(UP, 50);
        canvas.keyReleased(RIGHT);
        tick(10);
        assertTrue("jumped over it", hero.posX > 44 * 32);
        assertEquals("and landed on the floor", 252, hero.posY);
        assertFalse(hero.jumping);

        // The ladder is at column 34, 1088 px. After climbing, the hero rests on the ladder top at
        // 5 * 32 - 36 = 124.
        hero.setPosition(34 * 32, 252);
        hold(UP, 40);
        assertTrue("climbing the ladder", hero.climbing && hero.posY < 240);
        hold(UP, 120);
        tick(20);
        assertFalse(hero.climbing);
        assertEquals("on the ladder top", 5 * 32 - 36, hero.posY);
    }

    @Test
    public void e_walkerHurtsIsStompedAndDeathsRestartTheLevel() throws Exception {
        play(1);
        Enemy walker = enemy(1);
        // The hero starts 60 px left of the walker and waits until a touch takes a life.
        // invulnerableTicks then stays above 0 for a while.
        hero.setPosition(walker.posX - 60, 252);
        for (int i = 0; i < 200 && hero.lives == 5; i++) {
            tick(1);
        }
        assertEquals("a touch costs a life", 4, hero.lives);
        assertTrue(hero.alive && hero.invulnerableTicks > 0);

        // The drop starts 40 px above the walker so that the hero lands on it. This kills the
        // walker and bounces the hero upward (jumpDirection 1) without costing a life.
        dropHero(walker.posX, walker.posY - 40);
        tick(6);
        assertFalse("stomped", walker.alive);
        assertEquals(4, hero.lives);
        assertTrue("the hero bounces off it", hero.jumping && hero.jumpDirection == 1);

        Enemy second = GameScreen2.enemies[1];
        hero.setPosition(second.posX - 60, 252);
        tick(40);
        // With lives at 0 and invulnerability cleared, the next touch kills. The restart then
        // gives back posX 32 and five lives.
        hero.lives = 0;
        hero.invulnerableTicks = 0;
        for (int i = 0; i < 300 && hero.alive; i++) {
            tick(1);
        }
        assertFalse("a touch with no lives left kills", hero.alive);
        awaitRestart();
        assertEquals("restarted from the level start", 32, hero.posX);
        assertEquals(5, hero.lives);

        runTo(940);
        awaitRestart();
        // RIGHT stayed pressed from runTo through the restart.
        canvas.keyReleased(RIGHT);
        assertEquals("the pit also restarts the level", 32, hero.posX);

        // Column 79 holds the level's end. With scoreProgress below the target, the dialog
        // appears, and FIRE reloads the level with progress reset to 0.
        hero.setPosition(79 * 32, 252);
        tick(3);
        assertTrue("the end short of the target shows the dialog", GameScreen2.showDialog);
        press(FIRE);
        tick(8);
        assertFalse(GameScreen2.showDialog);
        assertEquals("FIRE restarts the level", 32, hero.posX);
        assertEquals(0, hero.scoreProgress);
    }

    @Test
    public void f_carrierBringsItsDropToTheHero() throws Exception {
        play(6);
        Enemy carrier = GameScreen2.enemies[0];
        Enemy drop = GameScreen2.enemies[1];
        // Starting 160 px left lets the carrier start flying: it moves left of 28 * 32 = 896 px
        // with its drop held 17 px to its right.
        hero.setPosition(carrier.posX - 160, 252);
        tick(6);
        assertTrue("the carrier flies", carrier.posX < 28 * 32);
        assertEquals("carrying its drop", carrier.posX + 17, drop.posX);
        // The drop's phase leaves 0 when it is released, and the release must come within 16 px of
        // the hero.
        for (int i = 0; i < 600 && drop.phase == 0; i++) {
            tick(1);
        }
        assertTrue("dropped within 16 px of the hero", Math.abs(hero.posX - carrier.posX) < 16);
        for (int i = 0; i < 100 && hero.lives == 5; i++) {
            tick(1);
        }
        assertEquals("the drop lands on the hero", 4, hero.lives);
    }

    @Test
    public void g_bossDropsChangesFormAndIsStompedToOpenTheGate() throws Exception {
        play(9);
        BossEnemy boss = GameScreen2.boss;
        TileMap t = GameScreen2.tileLayer;
        // Row 13 with the same -36 offset gives posY 380, the floor of the boss room. While the
        // boss holds the camera, followCamera stays false.
        hero.setPosition(1540, 13 * 32 - 36);
        tick(4);
        assertFalse("the boss holds the camera", GameScreen2.followCamera);
        assertSame(GameScreen2.enemySprites[1], boss.image);
        int most = 0;
        for (int i = 0; i < 3000 && boss.spawnCount < 20; i++) {
            tick(1);
        }
        for (int i = 0; i < 60; i++) {
            tick(1);
            int flying = 0;
            for (int e = 0; e <= GameScreen2.enemyCount; e++) {
                flying += GameScreen2.enemies[e].type == 9 && GameScreen2.enemies[e].active ? 1 : 0;
            }
            most = Math.max(most, flying);
        }
        assertTrue("drops fly", most > 0);
        hero.posX = boss.posX;
        // boss.update is called directly, without ticks, so the hero stays at the boss's x until
        // the next drop spawns. That drop is the newest child, at index spawnCount - 1.
        for (int before = boss.spawnCount, i = 0; i < 200 && boss.spawnCount == before; i++) {
            boss.update();
        }
        Enemy straightDown = ((Enemy[]) field(boss, "children"))[boss.spawnCount - 1];
        assertEquals("below the boss a drop falls at once", straightDown.groundY - boss.posY, straightDown.slope);
        hero.setPosition(1540, 13 * 32 - 36);
        assertSame("second form from 20 drops", GameScreen2.enemySprites[2], boss.image);
        // Phase 3 comes once all 40 drops are spent. Each drop adds one to scoreProgress, yet the
        // gate tile at column 61 keeps the wall attribute 3.
        for (int i = 0; i < 3000 && boss.phase != 3; i++) {
            tick(1);
        }
        assertSame("last form once the pool is spent", GameScreen2.enemySprites[3], boss.image);
        assertEquals(40, boss.spawnCount);
        assertEquals("every drop counts toward the target", 40, hero.scoreProgress);
        assertEquals("the gate still stands", 3, t.tileAttributes[t.getTile(61, 13)]);

        // Landing on the boss kills it. Column 61 then holds tile 54, the camera follows the hero
        // again, and the way to the end state 19 is open.
        dropHero(boss.posX + 10, boss.posY - 40);
        tick(6);
        assertFalse(boss.alive);
        assertEquals(54, t.getTile(61, 13));
        assertTrue(GameScreen2.followCamera);
        runTo(2300);
        canvas.keyReleased(RIGHT);
        assertEquals("through the gate to the end", 19, GameScreen2.state);
    }
}
