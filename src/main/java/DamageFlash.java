// Frames left of the red damage border around the play area (counted down by GameScreen).
final class DamageFlash {
    /**
     * One shared counter for the whole game, not one per entity.
     */
    static int frames;
}
