/*
 * Runs the game on a full-screen canvas: the constructor builds a StoryCanvas, copies the canvas
 * size into it, then starts a thread that repeatedly updates the scene, sleeps 80 ms and requests
 * a repaint. Paint, key and hide callbacks forward to the StoryCanvas only when a static guard
 * equals its LoadingCanvas.guardTable entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布：
 * 完成游戏画面绘制
 */
public final class GameCanvas extends Canvas implements Runnable {

    protected final void paint(Graphics graphics) {

        if (runGuard != LoadingCanvas.guardTable[16]) return;
        System.out.println(game.state);
        game.paint(graphics);

    }

    public final void run() {

        if (runGuard != LoadingCanvas.guardTable[16]) return;
        // Never exits, so with the 80 ms sleep frames come slightly slower than 12.5 per second.
        while(true) {

            game.updateScene(); //更新场景

            try {

                Thread.sleep(80L);

            }
            catch (Exception exception) {

                // A failed sleep is only logged, and the loop keeps going.
                game.resources.log("\u7ebf\u7a0b\u4f11\u606f\u51fa\u9519!" + exception);

            }

            repaint();

        }

    }

    public final void hideNotify() {

        if (hideGuard != LoadingCanvas.guardTable[17]) return;
        game.stopMusic();

    }

    public final void showNotify() {

        if (showGuard != LoadingCanvas.guardTable[15]) return;

    }

    public final void keyPressed(int i) {

        if (keyGuard != LoadingCanvas.guardTable[14]) return;

        game.handleKey(i);

    }

    public final void keyReleased(int i) {

        if (hideGuard != LoadingCanvas.guardTable[17]) return;

    }

    public GameCanvas(GameMIDlet gamemidlet) {

        midlet = gamemidlet;
        setFullScreenMode(true);

        game = new StoryCanvas(this);

        // Read after full-screen mode is set, so the size includes the whole screen.
        game.screenInfo.width = getWidth();
        game.screenInfo.height = getHeight();

        (thread = new Thread(this)).start();

    }

    public static int keyGuard = 52804;
    public static int showGuard = 4116;
    public static int runGuard = 17465;
    public static int hideGuard = 54191;

    public GameMIDlet midlet;
    public Thread thread;
    public StoryCanvas game;

}
