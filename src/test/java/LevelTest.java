import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job: a level played to its end, at the keys: its medal recorded, saved and shown on the board
public class LevelTest {
    @Test
    public void levelPlayedToItsEnd() throws Exception {
        Game.start(true);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        Game.open("Play");
        Game.await("the board", () -> Game.screen() == 3 && Game.board() == 3);
        Game.byHand();
        Game.hold(Game.FIRE, () -> true); // the first cell: "Over the Wall"
        Game.tick("the level", 100, () -> Game.screen() == 5);
        // The board's first cell is level index 56, the index the medal and the record use below.
        assertEquals(56, Game.field(GameLevel.class, "levelIndex"));
        int worker = (Integer) Game.field(GameLevel.class, "playerIndex"), creature = find(11);
        // the creature walks by itself: pick it up as it passes, carry it to the block, aim and throw it over
        Game.tick("the creature at the worker", 400, () -> Math.abs(x(creature) - x(worker)) < 4);
        Game.hold(Game.UP, () -> true);
        assertEquals("carrying", 4, sprites()[worker][2]);
        // RIGHT is held until the worker stands at x 38 or beyond, next to the block.
        Game.hold(Game.RIGHT, () -> x(worker) >= 38);
        // The first FIRE aims and the second throws, as the comment above says.
        Game.hold(Game.FIRE, () -> true);
        Game.hold(Game.FIRE, () -> true);
        // it lands past the block and walks into the exit; the level ends on its own and returns to the board
        Game.tick("the rescue", 300, () -> ((Number) Game.field(GameLevel.class, "remainingCount")).intValue() == 0);
        Game.tick("the board", 200, () -> Game.screen() == 3);
        assertEquals("gold", 4, GameCanvas.levelBest[56]);
        // Each level's medal sits at record byte 19 + 2 * index: level 56 is byte 131.
        assertEquals("saved", 4, Game.record()[19 + 2 * 56]);
        Game.tick("the board's keys", 200, () -> Game.board() == 3);
        assertEquals("the cell shows the gold medal", 7, ((int[]) Game.field(BoardScreen.class, "cellStates"))[0]);
        assertEquals(7, ((int[][]) Game.field(BoardScreen.class, "savedStates"))[1][0]);
    }

    private static int[][] sprites() {
        return (int[][]) Game.field(GameLevel.class, "spriteData");
    }

    private static int x(int sprite) {
        // Field 4 keeps 9 fraction bits; the shift gives pixels.
        return sprites()[sprite][4] >> 9;
    }

    private static int find(int type) {
        // Returns -1 when no sprite in the list has the type.
        for (int i = (Integer) Game.field(GameLevel.class, "spriteHead"); i != -1; i = sprites()[i][3]) if (sprites()[i][0] == type) return i;
        return -1;
    }
}
