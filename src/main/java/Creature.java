/*
 * Holds the state every moving creature shares: a kind, health, a numeric state with its phase,
 * counter and param, a target sprite and a velocity in map units per tick. Tables indexed by kind
 * give strength, starting health and points. Subclasses supply setState, and the enterStateWith
 * helpers store their arguments before calling it. moveAndCollide tests the current velocity
 * against the tiles and zeroes the blocked axis. save and load handle these fields after Sprite's
 * in one fixed order, so the two methods must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Creature extends Sprite
{
    /**
     * All three tables are read with kind as the index, so kind must be 0 to 9 or the getters
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] strengths  = {  20, 100,  50, 100, 100, 100,  50,  75,  50, 100 };
    /**
     * maxHealths is the starting health. Inmate sets health from it, so kind 0 starts at -1.
     */
    private static final int[] maxHealths = {  -1, 200, 200, 500, 300, 500, 200, 500, 200, 700 };
    private static final int[] points     = {   0,   0,   5,  40,  20,  40,   5,   0,   5,   5 };
    
    public int kind;
    public int health;
    public int state;
    public int phase;
    public Sprite target;
    public int counter;
    public int param;
    public int velocityX;
    public int velocityY;
    
    public abstract void setState(int state);

    /**
     * The value is stored before setState runs, so the subclass's code for entering a state
     * already sees it.
     */
    public void enterStateWithTarget(int state, Sprite target) {
        this.target = target;
        setState(state);
    }

    public void enterStateWithCounter(int state, int counter) {
        this.counter = counter;
        setState(state);
    }

    public void enterStateWithParams(int state, int counter, int param) {
        this.counter = counter;
        this.param = param;
        setState(state);
    }    

    /**
     * Inmate enters state 3 when its health reaches zero and moves to 6 when that animation wraps,
     * so both count as stunned.
     */
    public final boolean isStunned() {
        return state == 6 || state == 3;
    }
    
    public final void setVelocityX(int vx) {
        velocityX = vx;
    }
    
    public final int getVelocityX() {
        return velocityX;
    }
    
    public int getStrength() {
        return strengths[kind];
    }
    
    public final int getMaxHealth() {
        return maxHealths[kind];
    }
    
    public final int getHealth() {
        return health;
    }
        
    public final int getPoints() {
        return points[kind];
    }

    public void selectAnimation() {
        frame = 0;
        switch(state) {
        case 1:
            animIndex = 0;
            break;

        case 2:
            animIndex = 1;
            break;

        case 3:
            animIndex = 2;
            break;
        }
    }
    
    public final int moveAndCollide(int collisionMask) {
        int collision = checkCollisions(collisionMask, velocityX, velocityY);
        // Bits 2 and 8 are the left and right walls, so either one stops horizontal motion; bits 1
        // and 4 are top and bottom. Position is not changed here, and callers add velocity and the
        // static overlap themselves.
        if ((collision & 2 | collision & 8) != 0)
            velocityX = 0;
        if ((collision & 1 | collision & 4) != 0)
            velocityY = 0;
        return collision;
    }
    
    public void save(DataOutputStream dos) throws IOException {
        super.save(dos);
        dos.writeInt(kind);
        dos.writeInt(health);
        dos.writeInt(state);
        dos.writeInt(phase);
        // target is written between phase and counter, and load reads it at the same point.
        CNM.writeObject(dos, target);
        dos.writeInt(counter);
        dos.writeInt(param);
        dos.writeInt(velocityX);
        dos.writeInt(velocityY);
    }

    public void load(DataInputStream dis) throws IOException {
        super.load(dis);
        kind = dis.readInt();
        health = dis.readInt();
        state = dis.readInt();
        phase = dis.readInt();
        target = CNM.readObject(dis);
        counter = dis.readInt();
        param = dis.readInt();
        velocityX = dis.readInt();
        velocityY = dis.readInt();
    }
}
