/*
 * Drives one non-player creature whose behaviour depends on kind. initialize picks the sprite,
 * hitbox and first state from kind and stage, update advances the state machine once per tick, and
 * setState resets phase, picks the animation and runs per-kind entry actions. Kind 0 repeats a
 * fall-and-land cycle, kind 1 walks a fixed round carrying an item, and the other kinds idle,
 * recoil, fall stunned and walk toward the player. takeDamageFrom and reactToPlayer are the inputs
 * from outside, and dropHeldItem places items into the world with CNM.addObject.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Inmate extends Creature
{
    /**
     * stage is the first state passed in; kind 0 and kind 1 overwrite it with 11 and 15.
     */
    private int stage;
    private boolean alerted;
    private boolean captured;
    private Item heldItem;

    public Inmate() {
    }

    /**
     * hitWidth is set before initialize, which may change hitHeight but never hitWidth.
     */
    public Inmate(int kind, int tileX, int tileY, int stage) {
        this.kind = kind;
        setTile(tileX, tileY);
        this.stage = stage;
        hitWidth = 8;
        initialize();
    }

    public void initialize() {
        flipped = true;
        // Stage 1 starts walking left and every other stage starts still, though kinds 0 and 1
        // override the speed below.
        velocityX = stage != 1 ? 0 : -42;
        switch(kind) {
        case 0:
            hitHeight = 7;
            spriteId = 20;
            animSet = 25;
            velocityX = 0;
            velocityY = 63;
            // Kind 0 ignores the given stage and always begins with state 11 and a counter of 4.
            stage = 11;
            enterStateWithCounter(11, 4);
            setSize(22, 18);
            break;

        case 1:
            heldItem = new Item(2);
            flipped = false;
            spriteId = 16;
            animSet = 21;
            setState(stage = 15);
            velocityX = 42;
            // setState(15) has already placed posX from the old column. The final setPosition and
            // every later return to state 15 use this column, which is three to the left.
            tileX -= 3;
            hitHeight = 1;
            setSize(42, 48);
            break;

        case 2:
        case 8:
        case 9:
            // Stage 19 becomes idle state 10 with the sprite unflipped.
            if (stage == 19) {
                stage = 10;
                flipped = false;
            }
            hitHeight = 7;
            if (kind == 2)
                hitHeight = 0;
            spriteId = 16;
            animSet = 21;
            setState(stage);
            setSize(42, 48);
            break;

        case 3:
        case 4:
            spriteId = 18;
            animSet = 23;
            setState(stage);
            hitHeight = 1;
            setSize(42, 48);
            break;

        case 5:
        case 6:
            spriteId = 17;
            animSet = 22;
            setState(stage);
            hitHeight = 1;
            if (kind == 5)
                hitHeight = 7;
            setSize(42, 48);
            break;
        }
        health = getMaxHealth();
        // Sets the bottom of the sprite on the bottom edge of row tileY and lines up its drawn
        // frame with column tileX. Example: height 512 at tileY 13 gives posY = 14*256 - 512 =
        // 3072.
        setPosition((tileX << 8) - getFrameOffsetX(), ((tileY + 1) << 8) - height);
    }

    public void setAlerted(boolean a) {
        alerted = a;
    }

    public final boolean isAlerted() {
        return alerted;
    }
    
    public final boolean isCaptured() {
        return captured;
    }

    public final void setCaptured(boolean c) {
        captured = c;
    }

    public void setHeldItem(Item i) {
        heldItem = i;
    }

    public int getState() {
        return state;
    }

    /**
     * phase counts ticks since the last setState, which resets it to 0, and most states end once
     * it passes a limit.
     */
    public void update() {
        phase++;
        switch(state) {
        default:
            break;

        // States 15 to 18 form kind 1's round. It walks right in 15 for 129 ticks, animates in 18
        // for 49 ticks and turns left, walks left in 16 for 129 ticks, then waits in 17 for 1446
        // ticks and turns right. At 42 units a tick, 129 ticks cover 5418 units, about 21 tiles.
        case 18:
            advanceFrame();
            if (phase > 48) {
                setFlipped(true);
                setVelocityX(-42);
                setState(16);
            }
            break;

        case 17:
            if (phase > 1445) {
                setFlipped(false);
                setVelocityX(42);
                setState(15);
            }
            break;

        case 16:
            advanceFrame();
            posX += velocityX;
            if (phase > 128)
                setState(17);
            break;

        case 15:
            advanceFrame();
            posX += velocityX;
            if (phase > 128)
                setState(18);
            break;

        case 20:
            advanceFrame();
            posX += velocityX + overlapX;
            // After 41 ticks the creature is rebuilt at tile 125,13 through initialize, which also
            // restores health and the first state from stage.
            if (phase > 40) {
                tileX = 125;
                tileY = 13;
                initialize();
            }
            break;

        case 21:
            if (phase > 30) {
                // Entering 1 sets animIndex 0, and entering 20 selects no animation of its own, so
                // the walk in 20 plays that one.
                setState(1);
                setState(20);
            }
            break;

        case 12:
            // Only the floor is checked. On the landing tick velocityY has been zeroed, so
            // overlapY alone moves the sprite onto the floor.
            int collision = moveAndCollide(4);
            posY += velocityY + overlapY;
            if ((collision & 4) != 0)
                enterStateWithCounter(13, counter);
            break;

        case 13:
            // counter is the number of falls left. With 4, the creature falls four times; on the
            // fourth landing it reaches 0 and rests in state 14, which restarts with 4. Each
            // landing puts the sprite back on its start tile.
            if (phase > 3) {
                if (--counter <= 0) {
                    enterStateWithCounter(14, counter);
                } else {
                    velocityY = 63;
                    enterStateWithCounter(11, counter);
                }
                setPosition((tileX << 8) - getFrameOffsetX(), ((tileY + 1) << 8) - height);
            }
            break;

        case 11:
            advanceFrame();
            // frame returns to 0 only after the animation has played through, and that ends state
            // 11.
            if (frame == 0)
                enterStateWithCounter(12, counter);
            break;

        case 14:
            advanceFrame();
            if (phase > 12) {
                velocityY = 63;
                enterStateWithCounter(11, 4);
            }
            break;

        case 2:
            // State 2 is the recoil after a hit. It slides in velocityX's direction, checks only
            // the wall ahead, and goes idle once phase passes the counter that takeDamageFrom
            // chose.
            advanceFrame();
            if (velocityX > 0)
                moveAndCollide(8);
            else
                moveAndCollide(2);
            posX += velocityX + overlapX;
            if (phase > counter)
                setState(0);
            break;

        case 1:
            advanceFrame();
            // Mask 10 checks both side walls, and hitting one turns the walker around at the same
            // speed.
            int blocked = moveAndCollide(10);
            posX += velocityX + overlapX;
            if ((blocked & 8) != 0) {
                velocityX = -42;
                flipped = true;
            } else if ((blocked & 2) != 0) {
                velocityX = 42;
                flipped = false;
            }
            break;

        case 3:
            int lastFrame = frame; // keep last frame in case of state change
            advanceFrame();
            // When the one pass of state 3 ends, state 6 begins and the last frame is put back, so
            // the sprite holds its final pose.
            if (frame == 0) {
                setState(6);
                frame = lastFrame;
            }
            break;

        case 4:
            advanceFrame();
            // State 4 waits counter ticks, and state 5 then goes to idle on the next tick.
            if (phase > counter)
                setState(5);
            break;

        case 5:
            setState(0);
            break;

        case 0:
        case 10:
            advanceFrame();
            break;
        }
    }

    /**
     * The shared mapping runs first; it clears frame and covers states 1 to 3. Each kind then
     * overrides animIndex, and for some states frame, while states not listed keep the shared
     * choice.
     */
    public final void selectAnimation() {
        super.selectAnimation();
        switch(kind) {
        case 0:
            switch(state) {
            case 11:
            case 14:
                animIndex = 1;
                break;

            case 12:
                animIndex = 0;
                // Kind 0 shows fixed frames 30 and 31 of animation 0 for falling and landing;
                // update never advances frames in states 12 and 13, so these frames stay.
                frame = 30;
                break;

            case 13:
                animIndex = 0;
                frame = 31;
                break;
            }
            break;

        case 1:
            switch(state) {
            case 15:
                animIndex = 21;
                break;

            case 16:
                animIndex = heldItem == null ? 0 : 21;
                break;

            case 18:
                animIndex = 22;
                break;
            }
            break;

        case 2:
        case 8:
        case 9:
            switch(state) {
            case 0:
                // Idle picks its animation again at random every time state 0 is entered.
                animIndex = CNM.randomRange(16, 18);
                break;

            case 10:
                animIndex = 18;
                break;

            case 3:
                animIndex = 20;
                break;

            case 4:
                animIndex = 19;
                break;
            }
            break;

        case 3:
        case 4:
            switch(state) {
            case 0:
                animIndex = CNM.randomRange(3, 6);
                break;

            case 10:
                animIndex = 8;
                break;

            case 4:
                animIndex = 6;
                break;

            case 22:
                animIndex = 2;
                // State 22 starts on the last frame of animation 2.
                frame = CNM.animLength(animSet, animIndex) - 1;
                break;
            }
            break;

        case 5:
        case 6:
            switch(state) {
            case 0:
                animIndex = CNM.randomRange(3, 5);
                break;

            case 4:
                animIndex = 5;
                break;
            }
            break;
        }
    }

    public void setState(int newState) {
        // phase and the animation are reset before the per-kind entry actions, so those actions
        // can still move the sprite or change the held item.
        state = newState;
        phase = 0;
        selectAnimation();
        switch(kind) {
        case 2:
        case 8:
        case 9:
            switch(newState) {
            case 0:
                setAlerted( false );
                break;
            }
            break;
            
        case 1:
            switch(newState) {
            case 15:
                // Entering 15 puts kind 1 back at its start column and gives it a new item of kind
                // 2; entering 17 moves it to x 128000 and removes the item.
                posX = (tileX << 8) - getFrameOffsetX();
                heldItem = new Item(2);
                break;

            case 17:
                posX = 128000;
                heldItem = null;
                break;
            }
            break;
            
        case 5:
        case 6:
            switch(newState) {
            case 0:
                setAlerted( false );
                break;
            }
            break;
            
        case 3:
        case 4:
            switch(newState) {
            case 22:
                hitHeight = 0;
                break;

            case 0:
                setAlerted( false );
                break;
            }
            break;
        }
    }

    /**
     * For kind 1, phase is remapped so the walk left begins at a matching point. Leaving 18 starts
     * it at 0. After p ticks in 15 it starts at 128 - p, so 30 ticks walking right give phase 98,
     * which leaves 31 ticks of walking left before state 17.
     */
    private final void dropHeldItem() {
        if (kind == 1) {
            if (heldItem != null) {
                if (state == 18)
                    phase = 0;
                else
                if (state == 15)
                    phase = 128 - phase;
                heldItem = null;
                // An item of kind 1 is added only when findItemById(1) finds none. An item of kind
                // 2 is placed one tile right of the centre every time.
                if (CNM.findItemById(1) == null)
                    CNM.addObject(new Item(1, getCenterTileX() - 1, getBottomTileY()));
                CNM.addObject(new Item(2, getCenterTileX() + 1, getBottomTileY()));
                // setState(16) zeroes phase, so the remapped value is saved and written back
                // afterwards.
                int back = phase;
                setState(16);
                phase = back;
                flipped = true;
                velocityX = -42;
            }
        } else if (heldItem != null) {
            // Other kinds drop a new item of the held kind at their centre tile. With nothing
            // held, kinds 3 and 4 may drop an item of kind 15, as CNM.chance(25) decides.
            CNM.addObject(new Item(heldItem.getKind(), getCenterTileX(), getBottomTileY()));
            heldItem = null;
        } else
        if (kind == 4 || kind == 3) {
            if (CNM.chance(25))
                CNM.addObject(new Item(15, getCenterTileX(), getBottomTileY()));
        }
    }

    /**
     * Kind 0 ignores damage and kind 1 only drops its item. Others clamp health to 0..maximum and
     * turn to face the attacker.
     */
    public final void takeDamageFrom(Creature attacker, int amount) {
        switch(kind) {
        case 0:
            return;

        case 1:
            dropHeldItem();
            return;

        default:
            // Example: a kind 4 creature with 300 health taking 500 drops to -200, which is
            // clamped to 0, so it drops its item and enters stunned state 3. Taking 100 instead
            // leaves 200 health and starts a recoil.
            health = CNM.clampInt(health - amount, 0, getMaxHealth());
            setFlipped(getCenterX() > attacker.getCenterX());
            if (health <= 0) {
                dropHeldItem();
                setState(3);
            } else {
                enterStateWithCounter(2, CNM.randomRange(3, 5));
            }
            break;
        }
    }

    /**
     * Stunned creatures and kinds 0 to 2 ignore the player. Others that are not alerted start
     * walking toward a player within 768 units (three tiles). An alerted one goes idle and is
     * marked captured once the player is more than 768 away.
     */
    public final void reactToPlayer(DoctorPlayer player) {
        if (!isStunned()) {
            int vx = 42;
            boolean flip = false;
            if (getCenterX() > player.getCenterX()) {
                flip = true;
                vx = -42;
            }
            switch(kind) {
            case 0:
            case 1:
            case 2:
                return;

            default:
                int dist = CNM.absDiff(getCenterX(), player.getCenterX());
                if (dist <= 768 && !isAlerted()) {
                    setVelocityX(vx);
                    setFlipped(flip);
                    setAlerted(true);
                    setCaptured(false);
                    setState(1);
                } else if (isAlerted() && dist > 768) {
                    setAlerted(false);
                    setCaptured(true);
                    setState(0);
                }
                break;
            }
        }
    }

    public final void save(DataOutputStream dos) throws IOException {
        // Inmate's fields follow all of Creature's. The cast in load throws ClassCastException if
        // anything but an Item was stored there.
        super.save(dos);
        dos.writeInt(stage);
        dos.writeBoolean(alerted);
        dos.writeBoolean(captured);
        CNM.writeObject(dos, heldItem);
    }

    public final void load(DataInputStream dis) throws IOException {
        super.load(dis);
        stage = dis.readInt();
        alerted = dis.readBoolean();
        captured = dis.readBoolean();
        heldItem = (Item) CNM.readObject(dis);
    }
}
