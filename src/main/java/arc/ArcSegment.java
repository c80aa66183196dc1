package arc;

/**
 * One arc of an ArcProgressView. target and progress are percentages (0 to 100): target sets the
 * arc's length, progress how far its gradient runs. One colour paints the arc plainly; two or
 * more make a gradient.
 */
public class ArcSegment {

    private final int target;
    private final float progress;
    private final int[] colors;
    private final float strokeWidth;

    public ArcSegment(int target, float progress, int[] colors, float strokeWidth) {
        this.target = target;
        this.progress = progress;
        this.colors = colors;
        this.strokeWidth = strokeWidth;
    }

    public int getTarget() {
        return target;
    }

    public float getProgress() {
        return progress;
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * In pixels.
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }
}
