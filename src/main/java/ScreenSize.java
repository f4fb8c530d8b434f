/**
 * 屏幕尺寸类
 */
public final class ScreenSize {

    public int width;
    public int height;

    public ScreenSize(StoryCanvas storycanvas) {

        // Default 240 by 320, replaced once the canvas size is known.
        width = 240;
        height = 320;

    }

  }
