// One animated piece of the scenery above the track during play, read from a /d6 record:
// { sprite slot in GameCanvas.uiSprites, animation, x, y }.
public class Sequence {
    private final short[] values = new short[4];
    private int step;

    public Sequence(short[] record) {
        // Only the first four values are kept; a shorter record throws.
        System.arraycopy(record, 0, values, 0, values.length);
    }

    // Advances the animation by one frame.
    public void play() {
        ++step;
    }

    // Draws the current step of the animation.
    public void pause() {
        int slot = values[0];
        if (slot < 0 || slot >= GameCanvas.uiSprites.length || GameCanvas.uiSprites[slot] == null) {
            return;
        }
        Sprite sprite = GameCanvas.uiSprites[slot];
        // The step wraps by the animation length, which getAnimationLength never returns as 0.
        sprite.drawAnimation(values[1], step % sprite.getAnimationLength(values[1]), values[2], values[3], 0);
    }
}
