/**
 * Marks the game's parts (canvas, objects, screen, sprites, vectors). Nothing is called through
 * it, so it holds no members.
 */
public interface Tickable {
}
