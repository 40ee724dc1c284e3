/*
 * Runs the game loop on its own thread and keeps the held keys as a shared bit mask. start stores
 * a new thread in the static field, and run loops only while that field still holds it, so stop
 * ends the loop by clearing the field. Each tick updates the game through CNM.updateTick,
 * repaints, waits for the paint to finish, then sleeps out the rest of about 83 ms. pause and
 * resume, called from hideNotify and showNotify, block and wake the loop through this object's
 * monitor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas
    implements Runnable
{
    private static volatile Thread thread;
    private static volatile boolean paused;
    public static int keys;
    
    public GameScreen() {
        setFullScreenMode(true);
    }    
    
    public final synchronized void start() {
        (thread = new Thread(this)).start();
    }

    public final synchronized void stop() {
        thread = null;
        notify();
    }

    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized void resume() {
        paused = false;
        notify();
    }

    public final synchronized void paint(Graphics g) {
        // All drawing is limited to a 176 by 204 pixel area.
        g.setClip(0, 0, 176, 204);
        CNM.paint(g);
    }

    public final void run() {
        Thread ref = Thread.currentThread();
        while (ref == thread) {
            // Checking thread again here lets stop() end the loop during a pause instead of
            // waiting again. Checking once more under the lock means a resume or stop that comes
            // just before the wait cannot lose its notify.
            while (paused && ref == thread) {
                try {
                    synchronized(this) { if (paused && ref == thread) wait(); }
                } catch(Exception ex) {}
            }
            if (!paused) {
                long time = System.currentTimeMillis();
                CNM.updateTick();
                repaint();
                serviceRepaints();
                // Example: a 30 ms tick waits 53 ms, which gives about 12 ticks a second, while a
                // tick of 83 ms or more only yields. A notify from stop or resume cuts the wait
                // short.
                if ((time = System.currentTimeMillis() - time) < 83L) {
                    try {
                        synchronized(this) { wait(83L - time); }
                    } catch(Exception ex) {}
                } else {
                    Thread.yield();
                }
            }
        }
    }

    public final int getGameAction(int key) {
        switch(key) {
        // The number keys 2, 4, 5, 6 and 8 map to the game actions first, and any other key falls
        // back to the platform mapping.
        case KEY_NUM2:
            return UP;

        case KEY_NUM4:
            return LEFT;

        case KEY_NUM5:
            return FIRE;

        case KEY_NUM6:
            return RIGHT;

        case KEY_NUM8:
            return DOWN;
        }
        return super.getGameAction(key);
    }

    /**
     * Gives one bit per control: up 1, down 2, left 4, right 8, fire 16, pound 32, star 64, and 0
     * for any other key.
     */
    public static final int getKeyMask(int keyCode) {
        int action;
        if ((action = CNM.canvas.getGameAction(keyCode)) == UP)
            return 1;
        if (action == DOWN)
            return 2;
        if (action == RIGHT)
            return 8;
        if (action == LEFT)
            return 4;
        if (action == FIRE)
            return 16;
        if (keyCode == KEY_POUND)
            return 32;
        return keyCode != KEY_STAR ? 0 : 64;
    }

    public final synchronized void keyPressed(int keyCode) {
        // Key codes 22 and 21 go straight to CNM.onKeyAction as 0 and 1 and never set a bit in
        // keys.
        if (keyCode == 22) {
            CNM.onKeyAction(0);
            return;
        }
        if (keyCode == 21) {
            CNM.onKeyAction(1);
            return;
        }
        keys |= getKeyMask(keyCode);
        CNM.handleKey(keyCode);
    }
    
    public final synchronized void keyReleased(int keyCode) {
        // Only the released key's bit is cleared, so other keys that are still held stay set.
        keys &= ~getKeyMask(keyCode);
    }
    
    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }
}
