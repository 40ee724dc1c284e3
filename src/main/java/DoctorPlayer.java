import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Player creature. Its behaviour depends on two values: the form (FM_*) and the state
 * (ST_*). In FM_SCRIPTED the state field is reused as a cut-scene step number, and
 * updateScene runs instead of updateMovement.
 */
public final class DoctorPlayer extends Creature {

	// ---------------------------------------------------------------- //
	// Constants
	// ---------------------------------------------------------------- //

	// Animation timeout
	private static final int SLIP_TIMEOUT = CNM.animLength(21, 7) * 3;

	// ---------------------------------------------------------------- //
	// States
	// ---------------------------------------------------------------- //

	private static final int ST_IDLE = 0;
	private static final int ST_WALK = 1;
	private static final int ST_SLIP = 2;
	private static final int ST_DEATH = 3;
	private static final int ST_SWING = 4;
	private static final int ST_HIT = 5;
	private static final int ST_DEAD = 6;

	private static final int ST_USE = 10;
	private static final int ST_PICKUP = 11;
	private static final int ST_CATCH = 12;
	private static final int ST_SUCCESS = 13;
	private static final int ST_FAIL = 14;
	private static final int ST_ELEVATOR = 15;

	private static final int ST_ARRIVE = 16;
	private static final int ST_ALARM = 17;

	// Forms
	private static final int FM_NORMAL = 0;
	private static final int FM_PIZZA = 1;
	private static final int FM_DOCTOR = 2;
	private static final int FM_HIDE = 3;
	private static final int FM_INVENTORY = 4;
	private static final int FM_ELEVATOR = 5;
	private static final int FM_SCRIPTED = 6;

	// ---------------------------------------------------------------- //
	// Instance fields
	// ---------------------------------------------------------------- //

	private transient int sparkleFrame; // sparkle animation frame

	/**
	 * Current form (FM_*). lastFormState keeps the form that was active before the last setForm
	 * call.
	 */
	private int form;
	private int lastFormState;
	/**
	 * Pending cut-scene event, matching a triggerEvent type; 255 means none.
	 */
	private int event;

	// Malwina visibility, her animation frame and animation index
	private boolean dogPresent;
	private int dogFrameCounter;
	private int dogAnim;

	// Malwina offset
	private int dogOffset;

	// Specify whether the sparkle is drawn under the player
	private boolean doctorSparkle;

	// Specify that an enemy faces the other way than the player
	private boolean turnAround;

	// Specify that player stands on a trigger tile
	private boolean inTrigger;

	// Specify how much time is left without enabling damage by enemies
	private int timeInvin;

	// Specify how much time is left with increased strength
	private int timeStrength;

	// Current strength increase
	private int strengthInc;

	// Alarm timer and its next trigger point
	private int alarmTime;
	private int alarmTrig;

	// ---------------------------------------------------------------- //
	// Player constructor
	// Parameters: position as specified on map
	// ---------------------------------------------------------------- //

	public DoctorPlayer() {
	}

	public DoctorPlayer(int x, int y) {
		// Init with some default values based on graphics
		setSize(42, 48);
		setTile(x, y);
		// Positions are tile coordinates shifted left by 8. The top is set height above the bottom edge
		// of tile row y, so the feet rest on that row; for y = 3 the top is 1024 - height.
		setPosition(x << 8, ((y + 1) << 8) - height);
		hitWidth = 1;
		hitHeight = 24;
		spriteId = 16;
		animSet = 21;
		kind = 7;
		health = getMaxHealth();
		flipped = true;
		CNM.clearInventory();
		event = 255;
		// Called last, because setForm calls setState and refreshes the HUD, and both rely on the
		// groups set above.
		setForm(FM_NORMAL);
	}

	// ---------------------------------------------------------------- //
	// onEnding
	// ---------------------------------------------------------------- //

	public final void onEnding() {
		// Starts the closing scene at step 5 (equal to ST_HIT) with 24 ticks to wait.
		// setForm(FM_SCRIPTED) leaves state and phase untouched, so they are set here.
		phase = 24;
		state = ST_HIT;
		setForm(FM_SCRIPTED);
		say("To ju\u017c koniec. Nie chc\u0119 sp\u0119dzi\u0107 tutaj reszty mojego \u017cycia...");
	}

	// ---------------------------------------------------------------- //
	// say
	// Parameters: message to display
	// ---------------------------------------------------------------- //

	private final void say(final String text) {
		CNM.addLabeledMessage("Bubu", text);
	}

	// ---------------------------------------------------------------- //
	// getStrength
	// ---------------------------------------------------------------- //

	public final int getStrength() {
		// The boost raises the damage the player deals: getStrength is passed as the damage in
		// applyItemEffect and interactWith.
		return super.getStrength() + strengthInc;
	}

	// ---------------------------------------------------------------- //
	// draw the player, the sparkle and Malwina, if present
	// Parameters: user graphics
	// ---------------------------------------------------------------- //

	public void draw(final Graphics g) {
		// If he gets hit by an enemy, make him blink
		if ((timeInvin & 1) == 0)
			super.draw(g);

		if (doctorSparkle) {
			// The table entry is the loop length and must not be 0, or the modulo throws
			// ArithmeticException.
			sparkleFrame = (sparkleFrame + 1) % CNM.animLength(25, 2);
			CNM.drawSprite(20, g, CNM.animFrame(25, 2, sparkleFrame),
					Sprite.toScreenX(getCenterX()) - 11, Sprite.toScreenY(posY) - 18);
		}

		if (dogPresent) {
			// dogAnim picks the dog's animation set. selectAnimation resets
			// dogFrameCounter, so the index always starts inside the new set's length.
			dogFrameCounter = (dogFrameCounter + 1) % CNM.animLength(24, dogAnim);
			// Mirrored (transform 2) when the player faces left, so the dog faces the same way.
			CNM.drawSpriteFrame(19, g, CNM.animFrame(24, dogAnim, dogFrameCounter),
					Sprite.toScreenX(posX + dogOffset), getBottomScreenY() - 48, flipped ? 2 : 0);
		}
	}

	// ---------------------------------------------------------------- //
	// selectAnimation for the player
	// ---------------------------------------------------------------- //

	public void selectAnimation() {
		super.selectAnimation();

		dogFrameCounter = 0;

		// Walking uses dog set 0; any other state picks a random set from randomRange(1, 3).
		if (this.state == ST_WALK)
			dogAnim = 0;
		else
			dogAnim = CNM.randomRange(1, 3);

		// Each form has animation set of its own, choose it
		switch (form) {
			case FM_NORMAL:
				switch (state) {
					case ST_IDLE:
						animIndex = CNM.randomRange(3, 6);
						break;
					case ST_SWING:
						animIndex = 6;
						break;
					case ST_USE:
						animIndex = 7;
						break;
					case ST_PICKUP:
						animIndex = 9;
						break;
					case ST_CATCH:
						animIndex = 10;
						break;
					case ST_SUCCESS:
						animIndex = 11;
						break;
					case ST_FAIL:
						animIndex = 12;
						break;
					case ST_ELEVATOR:
						animIndex = 13;
						break;
					case ST_ARRIVE:
						animIndex = 14;
						break;
					case ST_ALARM:
						animIndex = 15;
						break;
				}
				break;

			case FM_PIZZA:
				switch (state) {
					case ST_IDLE:
						animIndex = 22;
						break;
					case ST_WALK:
						animIndex = 21;
						break;
				}
				break;

			case FM_DOCTOR:
				switch (state) {
					case ST_IDLE:
						animIndex = CNM.randomRange(3, 5);
						break;
					case ST_WALK:
						animIndex = 8;
						break;
					case ST_USE:
						animIndex = 6;
						break;
					case ST_ELEVATOR:
						animIndex = 6;
						break;
					case ST_ARRIVE:
						animIndex = 6;
						break;
				}
				break;
			// The hidden form uses one animation whatever the state. FM_INVENTORY, FM_ELEVATOR and
			// FM_SCRIPTED keep what super.selectAnimation chose, which is why transform briefly
			// restores the previous form.
			case FM_HIDE:
				animIndex = 8;
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// setState
	// Parameters: state to set
	// ---------------------------------------------------------------- //

	public void setState(final int st) {
		// phase is zeroed on every state change; callers that need a start value (transform,
		// updateScene) set it afterwards.
		state = st;
		phase = 0;
		selectAnimation();
		// Arriving at an elevator destination clears the enemies.
		if (state == ST_ARRIVE)
			CNM.cleanupEnemies();
	}

	// ---------------------------------------------------------------- //
	// getForm
	// ---------------------------------------------------------------- //

	public final int getForm() {
		return form;
	}

	// ---------------------------------------------------------------- //
	// setForm
	// Parameters: form to set
	// ---------------------------------------------------------------- //

	private final void setForm(final int form) {
		// Recorded for every form, including FM_SCRIPTED and FM_INVENTORY, so leaving those forms
		// can return to the form before them.
		lastFormState = this.form;
		this.form = form;
		// FM_INVENTORY has no case: hitWidth, spriteId, animSet and state stay as they were in the previous
		// form.
		switch (form) {
			case FM_NORMAL:
				// hitWidth is the mask tested against each entity's hitHeight in updateEntities; it
				// decides what the player can touch in this form.
				hitWidth = 1;
				spriteId = 16;
				animSet = 21;
				setState(ST_IDLE);
				break;

			case FM_PIZZA:
				hitWidth = 2;
				spriteId = 16;
				animSet = 21;
				setState(ST_IDLE);
				break;

			case FM_DOCTOR:
				hitWidth = 4;
				spriteId = 17;
				animSet = 22;
				setState(ST_IDLE);
				break;

			case FM_HIDE:
			case FM_ELEVATOR:
				// A zero mask means no entity collides with or notices the player.
				hitWidth = 0;
				setState(ST_IDLE);
				break;

			// Leaves state and phase alone; callers set them with transform or directly.
			case FM_SCRIPTED:
				hitWidth = 0;
				break;
		}
		// Update player's form on GUI
		CNM.refreshHud();
	}

	// ---------------------------------------------------------------- //
	// transform restores the previous form for the state transition,
	// then switches to the scripted form
	// Parameters:
	// state - state to set
	// frame - phase value to start from
	// leftDir - player faces left?
	// ---------------------------------------------------------------- //

	public void transform(final int state, final int frame, final boolean leftDir) {
		// Restore previous form state so the animation is chosen for it
		form = lastFormState;
		// Same speed as keyboard walking in steerByKeys.
		flipped = leftDir;
		velocityX = leftDir ? -46 : 46;
		// setState runs selectAnimation while form still holds the old form, then zeroes
		// phase. So phase is set only after it, and form is switched back to FM_SCRIPTED
		// last.
		setState(state);
		phase = frame;
		form = FM_SCRIPTED;
	}

	// ---------------------------------------------------------------- //
	// setStrengthInc
	// Parameters:
	// timeout - time of accelerating
	// si - strength increase
	// ---------------------------------------------------------------- //

	public void setStrengthInc(final int timeout, final int si) {
		// A timeout of 0 keeps strengthInc until the next call, because update clears it only when
		// the countdown steps from 1 to 0.
		timeStrength = timeout;
		strengthInc = si;
	}

	// ---------------------------------------------------------------- //
	// reduceHealth
	// Parameters: how much energy to subtract
	// ---------------------------------------------------------------- //

	private final void reduceHealth(final int amount) {
		// Kept between 0 and the maximum; a negative amount heals, capped at getMaxHealth().
		health = CNM.clampInt(health - amount, 0, getMaxHealth());
	}

	// ---------------------------------------------------------------- //
	// takeDamage, dies when no energy is left
	// Parameters: how much energy to subtract
	// ---------------------------------------------------------------- //

	private final void takeDamage(final int dmg) {
		reduceHealth(dmg);
		if (health <= 0) {
			setState(ST_DEATH);
		}
	}

	// ---------------------------------------------------------------- //
	// Receive attack
	// Parameters:
	// other - creature we receive attack from
	// damage - how much damage it inflicted
	// ---------------------------------------------------------------- //

	public final void hitBy(final Creature other, final int damage) {
		// Ignored while stunned or during the invulnerability window. After a survived hit, 24
		// updates pass without damage, and draw skips every other frame during them.
		if (!isStunned() && timeInvin <= 0) {
			// Feel pain
			CNM.vibrate();

			// Reduce health
			reduceHealth(damage);

			// Check for death
			if (health <= 0) {
				setState(ST_DEATH);
			} else {
				// Stay invulnerable for a while
				timeInvin = 24;

				// Say something
				say("To bola\u0142o!!!");

				// Recoil
				setState(ST_SLIP);
			}
		}
	}

	// ---------------------------------------------------------------- //
	// updateMovement state movement
	// ---------------------------------------------------------------- //

	private final void updateMovement() {
		// Ticks since setState
		phase++;

		switch (state) {
			case ST_IDLE:
				advanceFrame();
				break;

			case ST_WALK:
				advanceFrame();

				// turnAround is set by interactWith in updateEntities, which runs after this. So
				// the value from the previous update stops walking into an enemy facing the other
				// way.
				if (!turnAround) {
					if (velocityX > 0)
						moveAndCollide(8);
					else
						moveAndCollide(2);
					// The step is velocityX plus Sprite.overlapX, read straight after moveAndCollide,
					// which gets 8 when moving right and 2 otherwise.
					posX += velocityX + Sprite.overlapX;
				}
				break;

			case ST_SLIP:
				advanceFrame();

				if (velocityX > 0)
					moveAndCollide(8);
				else
					moveAndCollide(2);
				posX += velocityX + Sprite.overlapX;

				// Go back do idle state
				if (frame == 0)
					setState(ST_IDLE);
				break;

			case ST_DEATH: {
				// Remember the last frame. When the animation wraps to 0, the next state keeps
				// showing this final pose instead of frame 0.
				int last_frame = frame;
				advanceFrame();
				if (frame == 0) {
					// ST_DEAD has no case here, so the player stays frozen on that pose.
					setState(ST_DEAD);
					frame = last_frame;
				}
				break;
			}

			case ST_SWING: {
				int last_frame = frame;
				advanceFrame();
				if (frame == 0) {
					setState(ST_HIT);
					frame = last_frame;
				}
				break;
			}

			// Set when the swing animation ends. updateEntities in that same update sees ST_HIT
			// and lands the blow; the next update ends it.
			case ST_HIT:
				setState(ST_IDLE);
				break;

			case ST_USE:
				advanceFrame();
				// counter == 1 chooses ST_SUCCESS, anything else ST_FAIL.
				if (phase > SLIP_TIMEOUT)
					setState(counter == 1 ? ST_SUCCESS : ST_FAIL);
				break;

			case ST_PICKUP:
				advanceFrame();

				// When the animation ends, take the item
				if (frame == 0) {
					// target is the item given to enterStateWithTarget in onItemTouched; it leaves
					// the world only when the pickup animation ends.
					CNM.removeObject(target);
					useItem((Item) target);
					setState(ST_IDLE);
				}
				break;

			case ST_CATCH:
				advanceFrame();
				if (frame == 0)
					setState(ST_IDLE);
				break;

			case ST_SUCCESS:
			case ST_FAIL:
			case ST_ARRIVE:
				if (phase > SLIP_TIMEOUT)
					setState(ST_IDLE);
				break;

			case ST_ELEVATOR:
				if (phase > SLIP_TIMEOUT) {
					// Destination tiles come from counter and param. The feet go to the top edge of
					// row param, and the player turns round on arrival.
					setPosition(counter << 8, (param << 8) - height);
					flipped = !flipped;
					setState(ST_ARRIVE);
				}
				break;

			case ST_ALARM:
				advanceFrame();
				if (frame == 0)
					setState(ST_IDLE);
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// applyItemEffect hits an inmate
	// Parameters: Inmate
	// ---------------------------------------------------------------- //

	private void applyItemEffect(final Inmate inm) {
		inm.takeDamageFrom(this, getStrength());

		// Give score when the inmate got stunned
		if (inm.isStunned())
			CNM.addScore(inm.getPoints());
	}

	// ---------------------------------------------------------------- //
	// updateScene state in scripted form
	// ---------------------------------------------------------------- //

	private void updateScene() {
		// In the scripted form phase counts down and a step ends when it drops below 0, so a
		// start value of n lasts n + 1 updates.
		phase--;
		switch (state) {
			case ST_IDLE:
				advanceFrame();

				// Finish the scene when done
				if (phase < 0) {
					Inmate w;

					// event comes from triggerEvent; each case acts on the guards of that scene
					// once it ends.
					switch (event) {
						case 1:
							if ((w = CNM.findEnemy(34, 20)) != null)
								w.takeDamageFrom(this, 300);
							if ((w = CNM.findEnemy(37, 20)) != null)
								w.takeDamageFrom(this, 300);
							break;

						case 7:
							if ((w = CNM.findEnemy(92, 27)) != null) {
								w.setFlipped(true);
								w.setVelocityX(-42);
								w.setState(1);
							}
							if ((w = CNM.findEnemy(95, 27)) != null) {
								w.setFlipped(true);
								w.setVelocityX(-42);
								w.setState(1);
							}
							break;

						case 8:
							if ((w = CNM.findEnemy(83, 34)) != null) {
								w.setFlipped(false);
								w.setVelocityX(42);
								w.setState(1);
							}
							break;

						case 9:
							if ((w = CNM.findEnemy(144, 27)) != null) {
								w.setFlipped(false);
								w.setVelocityX(42);
								w.setState(1);
							}
							break;
					}

					// Cleared so the scene's effect never repeats.
					event = 255;
					// The player walks on for 7 more updates before control returns.
					transform(ST_WALK, 6, flipped);
				}
				break;

			case ST_WALK:
				advanceFrame();

				if (velocityX > 0)
					moveAndCollide(8);
				else
					moveAndCollide(2);
				posX += velocityX + Sprite.overlapX;

				// Give control back when done
				if (phase < 0) {
					// Gives control back in the form recorded before FM_SCRIPTED.
					setForm(lastFormState);
				}
				break;

			// The remaining states are steps of the scripted scene
			case 2:
				advanceFrame();
				// Malwina comes closer
				dogOffset -= 42;
				if (phase < 0) {
					phase = 24;
					state = 13;
					dogAnim = 1;
					dogFrameCounter = 0;
				}
				break;

			case 4:
				advanceFrame();
				// Malwina moves away
				dogOffset += 42;
				if (phase < 0) {
					dogPresent = false;
					dogOffset = 0;
					phase = 24;
					state = 17;
				}
				break;

			case 5:
				advanceFrame();
				if (phase < 0) {
					dogPresent = true;
					dogOffset = 768;
					dogAnim = 0;
					dogFrameCounter = 0;
					phase = 6;
					state = 2;
				}
				break;

			case 10:
				advanceFrame();
				if (phase < 0) {
					flipped = false;
					dogAnim = 0;
					dogFrameCounter = 0;
					phase = 6;
					state = 14;
				}
				break;

			case 13:
				advanceFrame();
				if (phase < 0) {
					phase = 48;
					state = 10;
					say("...jeszcze do tego wsz\u0119dzie widz\u0119 jakie\u015b zwierz\u0105tka...");
				}
				break;

			case 14:
				advanceFrame();
				if (phase < 0) {
					flipped = false;
					phase = 6;
					state = 4;
				}
				break;

			case 17:
				advanceFrame();
				if (phase < 0) {
					// Leaves the scene by walking for 13 updates.
					transform(ST_WALK, 12, flipped);
					say("Drzwi otwarte, nikogo w pobli\u017cu... chyba czas zmyka\u0107...");
				}
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// update the player each frame
	// ---------------------------------------------------------------- //

	public void update() {
		// Run the input poller
		pollInput();

		// Update physics
		if (form == FM_SCRIPTED) {
			updateScene();
		} else {
			updateMovement();
		}

		// Evaluate player sparkling, it depends on the tile
		// the player stands on
		int tile = CNM.tileCode(getCenterTileX(), getBottomTileY());
		// The sparkle marks an interactive tile (code above 47) under the player. Code 65 never
		// sparkles, and in doctor form neither do the hiding tiles 51 and 54.
		doctorSparkle = false;
		switch (getForm()) {
			case FM_NORMAL:
				if (tile > 47 && tile != 65)
					doctorSparkle = true;
				break;

			case FM_DOCTOR:
				if (tile > 47 && tile != 51 && tile != 54 && tile != 65)
					doctorSparkle = true;
				break;
		}

		// Check for trigger in current tile
		checkTile(getCenterTileX(), getBottomTileY());

		// Update entity check
		updateEntities();

		// Decrement invulnerability time
		if (timeInvin > 0)
			timeInvin--;

		// Decrement increased strength time
		if (timeStrength > 0) {
			// The boost ends on the tick the timer reaches 0.
			if (--timeStrength == 0)
				strengthInc = 0;
		}

		// Alarm counters
		if (alarmTime > 0)
			if (--alarmTime > 0 && alarmTime < alarmTrig) {
				// With alarmTime 361 and alarmTrig 301, this fires at alarmTime 300, 180 and 60:
				// three 50 % rolls before the timer runs out.
				alarmTrig -= 120;
				// Never interrupts an elevator ride or a scene, nor wakes the dying or dead.
				if (CNM.chance(50) && form != FM_ELEVATOR && form != FM_SCRIPTED && state != ST_ELEVATOR
						&& !isStunned()) {
					setForm(FM_NORMAL);
					setState(ST_ALARM);
				}
			}
	}

	// ---------------------------------------------------------------- //
	// onItemTouched Update triggered on item range
	// Parameters: Item
	// ---------------------------------------------------------------- //

	private final void onItemTouched(final Item item) {
		// Items are picked up only while standing still, not while walking over them.
		if (state == ST_IDLE) {
			// Pick the item up
			enterStateWithTarget(ST_PICKUP, item);
		}
	}

	// ---------------------------------------------------------------- //
	// interactWith Update triggered on enemy range
	// Parameters: Inmate
	// ---------------------------------------------------------------- //

	private final void interactWith(final Inmate inm) {
		/* Stunned inmates are left alone */
		if (inm.isStunned())
			return;

		int inmateState;

		// Kind 0 hurts on touch; kind 1 is hurt only by a landed swing; other kinds react by
		// their state and facing.
		switch (inm.kind) {
			case 0:
				hitBy(inm, inm.getStrength());
				break;

			case 1:
				if (state == ST_HIT) {
					inm.takeDamageFrom(this, getStrength());
					return;
				}
				break;

			default:
				// Set when the two face different ways; it blocks the next walk step.
				if (inm.isFlipped() != isFlipped())
					turnAround = true;

				inmateState = inm.getState();

				// A swing lands only on an inmate facing the other way.
				if (state == ST_HIT && isFlipped() != inm.isFlipped()) {
					// 70% that the enemy is pushed away
					if (CNM.chance(70))
						inm.setVelocityX(isFlipped() ? -42 : 42);
					else
						inm.setVelocityX(0);

					applyItemEffect(inm);
					return;
				}

				else if (inmateState == 5 && state != ST_CATCH) {
					// The inmate attacks
					if (getForm() != FM_NORMAL)
						setForm(FM_NORMAL);

					// Set before hitBy, so the ST_SLIP recoil moves the way the inmate faces; any
					// disguise has already been dropped.
					setVelocityX(inm.isFlipped() ? -46 : 46);
					hitBy(inm, inm.getStrength());
					return;
				}

				else if (inmateState != 4 && inmateState != 2) {
					// Turns the inmate toward the player and holds it in state 4 for
					// randomRange(6, 8) ticks. Inmates already in state 4 or 2 are left as they
					// are.
					inm.setFlipped(inm.getCenterX() > getCenterX());
					inm.enterStateWithCounter(4, CNM.randomRange(6, 8));
				}
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// updateEntities of items and enemies in camera range
	// ---------------------------------------------------------------- //

	private final void updateEntities() {

		// If we're stunned, freeze the interactions
		if (isStunned())
			return;

		// Clean state variables
		turnAround = false;

		int i = CNM.objects.length;
		Sprite obj;

		while (--i >= 0) {
			if ((obj = CNM.objects[i]) == null || !obj.isOnScreen())
				continue;

			// Touching and noticing both require the entity's hitHeight to share a bit with the
			// form's mask, so every entity ignores a form whose mask is 0.
			if ((obj.hitHeight & hitWidth) != 0 && collidesWith(obj)) {
				if (obj instanceof Inmate) // Inmate found
					interactWith((Inmate) obj);
				else if (obj instanceof Item) // Item found
					onItemTouched((Item) obj);
			}

			// Let the inmate notice the player
			else if ((obj.hitHeight & hitWidth) != 0 && obj instanceof Inmate) {
				((Inmate) obj).reactToPlayer(this);
			}
		}
	}

	// ---------------------------------------------------------------- //
	// isNoEnemyNear - scan for active enemies within the range
	// ---------------------------------------------------------------- //

	public final boolean isNoEnemyNear(final int rx) {
		// rx is in tiles: the window is rx tiles to each side and a fixed 768 (three tiles) up and
		// down, so rx = 4 gives 1024. Stunned inmates and kind 0 do not count.
		final int cx = getCenterX();
		final int cy = getCenterY();

		final int dx = rx << 8;
		final int dy = 768;
		int i = CNM.objects.length;
		Sprite obj;

		while (--i >= 0) {
			if ((obj = CNM.objects[i]) == null)
				continue;

			if (!(obj instanceof Inmate))
				continue;

			if (CNM.absDiff(cx, obj.getCenterX()) > dx ||
					CNM.absDiff(cy, obj.getCenterY()) > dy)
				continue;

			Creature inm = (Creature) obj;
			if (inm.isStunned())
				continue;
			if (inm.kind == 0)
				continue;

			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- //
	// Enter elevator
	// Parameters:
	// dir - 1 for up, 4 for down
	// ---------------------------------------------------------------- //

	public void rideElevator(final int dir) {
		final int dy = getBottomTileY();
		int dx = getCenterTileX();

		// Steps onto the elevator column (code 50) to the left. For dir 4, one column to the right
		// is used.
		if (CNM.tileCode(dx - 1, dy) == 50)
			dx--;
		if (dir == 4)
			dx++;

		// Calculate elevator destination tiles
		int destX = CNM.tileCode(dx, dy + 1);
		// Destination codes are read one and two rows below that column.
		int destY = CNM.tileCode(dx, dy + 2);

		if (dir == 1)
			say("No to jedziemy w g\u00f3r\u0119.");
		else
			say("No to jedziemy w d\u00f3\u0142.");

		// Enter desired state
		setForm(lastFormState);
		// Entered after setForm(lastFormState), which leaves FM_ELEVATOR and calls
		// setState(ST_IDLE); the other order would overwrite ST_ELEVATOR.
		enterStateWithParams(ST_ELEVATOR, destX, destY);
	}

	// ---------------------------------------------------------------- //
	// triggerEvent on trigger tiles
	// Parameters:
	// type - type of the event
	// tx, ty - tile coordinates where the event was requested
	// ---------------------------------------------------------------- //

	private void triggerEvent(final int type, final int tx, final int ty) {
		Inmate m1, m2;
		Item item;

		// type is a trigger tile code from 1 to 47. Scenes call setForm(FM_SCRIPTED) before
		// transform, so lastFormState holds the form to return to and transform animates in it.
		switch (type) {
			case 1:
				m1 = CNM.findEnemy(34, 20);
				m2 = CNM.findEnemy(37, 20);

				if (m1 == null && m2 == null)
					break;

				// Every branch returns; a branch ending without return would fall through into
				// case 2.
				switch (getForm()) {
					case FM_PIZZA:
						Item food;

						if ((food = CNM.findItemById(3)) != null) {
							// event 1 makes the end of the scene hit both guards for 300.
							event = 1;
							setForm(FM_SCRIPTED);
							transform(ST_IDLE, 108, true);

							food.consume();

							CNM.addLabeledMessage("Stra\u017cnik 2", "Pasza przysz\u0142a!");
							say("Nie ciamka\u0107! Pod\u0142e \u015bwiniaki...");
							CNM.addLabeledMessage("Stra\u017cnik 1", "Przy posi\u0142ku nie bijemy leszczy. Spadaj.");
							say("\"Smacznego\" w takim razie...");
							CNM.addScore(250);
						}
						return;

					case FM_DOCTOR:
						// With item 14 the scene carries no event, so the guards stay where they
						// are.
						if (CNM.findItemById(14) != null) {
							setForm(FM_SCRIPTED);
							transform(ST_IDLE, 54, false);
							CNM.addLabeledMessage("Stra\u017cnik", "Przepustka jest?");
							say("A jest, o tutaj.");
							CNM.addLabeledMessage("Stra\u017cnik", "Dobra, mo\u017cesz przej\u015b\u0107.");
							return;
						}
						setForm(FM_SCRIPTED);
						transform(ST_IDLE, 108, true);

						CNM.addLabeledMessage("Stra\u017cnik 1", "Przej\u015bcia nie ma.");
						say("Bo co!");
						CNM.addLabeledMessage("Stra\u017cnik 2", "Bo przepusteczka...");
						CNM.addLabeledMessage("Stra\u017cnik 1", "... albo bo w ry\u0142o. Wybieraj.");
						say("Eee, no, ch\u0142opaki, po co problem robi\u0107...");
						CNM.addLabeledMessage("Stra\u017cnik 1", "Precz!");
						return;

					default:
						// Guards standing still start walking
						if (m1 != null && m1.getVelocityX() == 0) {
							m1.setFlipped(true);
							m1.setVelocityX(-42);
							m1.setState(1);
						}
						if (m2 != null && m2.getVelocityX() == 0) {
							m2.setFlipped(true);
							m2.setVelocityX(-42);
							m2.setState(1);
						}
						return;
				}

			case 2:
				say("Plach!... dryfi mi tu jak\u0105\u015b dzik\u0105 fredk\u0105...");
				// Clearing the tile makes the event fire only once.
				CNM.setTileCode(tx, ty, 0);
				break;

			case 3:
				// The crazy one does not talk to the doctor
				if (form == FM_DOCTOR) {
					CNM.addLabeledMessage("Wariat", "Z doktorem to nie gadam...");
					return;
				}

				CNM.addLabeledMessage("Wariat", "Bondziorno!\nTy, Pizza, ja, co\u015b, machniom?!");

				// Until the trade succeeds the tile stays, and the line repeats on each entry.
				if ((item = CNM.findItemById(2)) != null) {
					item.consume();

					// Get an item in exchange
					useItem(new Item(22));

					// Clear the trigger tile
					CNM.setTileCode(tx, ty, 0);

					CNM.addScore(200);
				}
				break;

			case 4:
				if (form == FM_DOCTOR) {
					CNM.addLabeledMessage("Wariat", "Z doktorem to nie gadam...");
					return;
				}

				CNM.addLabeledMessage("Wariat", "... fru... fturelka... tru... tfulerka... truf... trufelka! trufelka!");

				if ((item = CNM.findItemById(4)) != null) {
					item.consume();

					useItem(new Item(18));

					CNM.setTileCode(tx, ty, 0);

					CNM.addScore(300);
				}
				break;

			case 5:
				CNM.addMessage("\"Ciapk\"");
				say("Chyba w\u0142a\u015bnie \"wszed\u0142em\" w \u015blad jakiego\u015b stworzonka...");
				CNM.setTileCode(tx, ty, 0);
				break;

			case 6:
				if (form == FM_DOCTOR) {
					CNM.addLabeledMessage("Wariat", "Z doktorem to nie gadam...");
					break;
				}

				CNM.addLabeledMessage("Wariat",
						"... miodniastos\u015b\u0107, miodniasto\u015b\u0107...\ntonka, tonka, tonka...\nEdmund chcie\u0107 Bombonka...");

				if ((item = CNM.findItemById(7)) != null) {
					item.consume();

					useItem(new Item(24));

					CNM.setTileCode(tx, ty, 0);

					CNM.addScore(400);
				}
				break;

			case 7:
				m1 = CNM.findEnemy(92, 27);
				m2 = CNM.findEnemy(95, 27);

				if (m1 != null || m2 != null) {
					event = 7;
					// Forcing FM_NORMAL first makes lastFormState FM_NORMAL. Any disguise is then
					// gone after the scene, and its animation comes from the normal set.
					setForm(FM_NORMAL);
					setForm(FM_SCRIPTED);
					transform(ST_IDLE, 66, true);

					CNM.addLabeledMessage("Stra\u017cnik 1", "Na Dyrektora to Ty nie wygl\u0105dasz...");
					say("Nie? No co wy ch\u0142opaki...");
					CNM.addLabeledMessage("Stra\u017cnik 2", "Zaraz dostaniesz manto...");
				}
				break;

			case 8:
				Creature c;

				// Only while the inmate stands still, so the scene does not restart after event 8
				// has set it walking.
				if ((c = CNM.findEnemy(83, 34)) != null && c.getVelocityX() == 0) {
					event = 8;
					setForm(FM_NORMAL);
					setForm(FM_SCRIPTED);
					transform(ST_IDLE, 72, true);

					CNM.addLabeledMessage("Dyrektor", "Ha, nasza zguba si\u0119 znalaz\u0142a!");
					say("Zguba? Doktorku, nie wiem jak ty ale ja si\u0119 st\u0105d zmywam.");
					CNM.addLabeledMessage("Dyrektor", "Zaraz dam Ci nauczk\u0119.");
					say("O nie, to ja dam Ci nauczk\u0119!");
				}
				break;

			case 9:
				if ((m1 = CNM.findEnemy(144, 27)) != null) {

					if (form == FM_DOCTOR) {
						CNM.addLabeledMessage("Wariat", "Z doktorem to nie gadam...");
						return;
					}

					Item fur;

					if ((fur = CNM.findItemById(22)) != null) {
						setForm(FM_SCRIPTED);
						transform(ST_IDLE, 72, false);

						fur.consume();

						m1.setFlipped(false);
						m1.setVelocityX(42);
						m1.setState(21);

						// Dialog
						CNM.addLabeledMessage("Chrumkols", "Ty masz! Moje futerko. Mrrr, wrrr...");
						say("Masz tu swoje futerko, dobry Chrumkols...");
						CNM.addLabeledMessage("Chrumkols", "Wrrr, grrr, wiem kto winny, wiem!");
						say("Uff, grunt ze nie ja...");
						Inmate e1, e2;
						// State 22 is what case 12 checks to skip these guards.
						if ((e1 = CNM.findEnemy(126, 13)) != null)
							e1.setState(22);
						if ((e2 = CNM.findEnemy(123, 13)) != null)
							e2.setState(22);

					}
					else {
						// Without the fur, event 9 sends the inmate walking right when the scene
						// ends.
						event = 9;
						setForm(FM_SCRIPTED);
						transform(ST_IDLE, 36, false);
						CNM.addLabeledMessage("Chrumkols",
								"Arghh! Zgin\u0119\u0142o, zgin\u0119\u0142o...\nKto\u015b zabra\u0142, Ty pewnie! Wrrrr!");

						say("Dobra, spokojnie. a teraz ratuj si\u0119 kto mo\u017ce!");
					}

					// Clear the trigger tile
					CNM.setTileCode(tx, ty, 0);
				}
				break;

			case 10:
				m1 = CNM.findEnemy(51, 6);
				m2 = CNM.findEnemy(53, 6);

				if (m1 != null || m2 != null) {
					item = CNM.findItemById(14);

					// In doctor form the guards are never sent walking: either the pass scene or
					// the refusal scene plays instead.
					if (form == FM_DOCTOR) {
						if (item != null) {
							setForm(FM_SCRIPTED);
							transform(ST_IDLE, 72, false);
							CNM.addLabeledMessage("Stra\u017cnik", "Przepustka jest?");
							say("A jest, o tutaj.");
							CNM.addLabeledMessage("Stra\u017cnik", "Dobra, mo\u017cesz przej\u015b\u0107.");
							CNM.addScore(60);
							break;
						} else {
							setForm(FM_SCRIPTED);
							transform(ST_IDLE, 120, true);

							CNM.addLabeledMessage("Stra\u017cnik", "Przej\u015bcia nie ma.");
							say("Bo co!");
							CNM.addLabeledMessage("Stra\u017cnik", "Bo przepusteczka...");
							CNM.addLabeledMessage("Stra\u017cnik", "... albo bo w ry\u0142o. Wybieraj.");
							say("Eee, no, ch\u0142opaki, po co problem robi\u0107...");
							CNM.addLabeledMessage("Stra\u017cnik", "Precz!");
							break;
						}
					}

					// Guards standing still start walking
					if (m1 != null && m1.getVelocityX() == 0) {
						m1.setFlipped(true);
						m1.setVelocityX(-42);
						m1.setState(1);
					}

					if (m2 != null && m2.getVelocityX() == 0) {
						m2.setFlipped(true);
						m2.setVelocityX(-42);
						m2.setState(1);
					}
				}
				break;

			case 11:
				// Required by tile 64 in interactTile to win.
				dogPresent = true;
				setForm(FM_SCRIPTED);
				transform(ST_IDLE, 96, true);
				say("No, nareszcie. Pryskamy st\u0105d zwierzaczku.");
				CNM.addLabeledMessage("Schizofredka", "Te uwa\u017caj sobie, Malwina jestem...");
				say("Ty m\u00f3wisz?");
				CNM.addLabeledMessage("Schizofredka",
						"Na to wychodzi...\nDobra, musimy si\u0119 dosta\u0107 na l\u0105dowisko prywatnego spodka. Jest gdzie\u015b na ostatnim pi\u0119trze...");
				say("Eee, dobra spadamy.");
				CNM.setTileCode(tx, ty, 0);
				CNM.addScore(250);
				break;

			case 12:
				m1 = CNM.findEnemy(126, 13);
				m2 = CNM.findEnemy(123, 13);

				// Nothing to do when both guards are already busy
				if ((m1 == null || m1.getState() == 22) &&
						(m2 == null || m2.getState() == 22))
					break;

				item = CNM.findItemById(14);
				if (form == FM_DOCTOR) {
					if (item != null) {
						setForm(FM_SCRIPTED);
						transform(ST_IDLE, 72, true);

						CNM.addLabeledMessage("Stra\u017cnik", "Przepustka jest?");
						say("A jest, o tutaj.");
						CNM.addLabeledMessage("Stra\u017cnik", "Dobra, mo\u017cesz przej\u015b\u0107.");
						CNM.addScore(60);
						break;
					} else {
						setForm(FM_SCRIPTED);
						transform(ST_IDLE, 120, false);

						CNM.addLabeledMessage("Stra\u017cnik", "Przej\u015bcia nie ma.");
						say("Bo co!");
						CNM.addLabeledMessage("Stra\u017cnik", "Bo przepusteczka...");
						CNM.addLabeledMessage("Stra\u017cnik", "... albo bo w ry\u0142o. Wybieraj.");
						say("Eee, no, ch\u0142opaki, po co problem robi\u0107...");
						CNM.addLabeledMessage("Stra\u017cnik", "Precz!");
						break;
					}
				}

				// Guards standing still start walking
				if (m1 != null && m1.getVelocityX() == 0) {
					m1.setFlipped(false);
					m1.setVelocityX(42);
					m1.setState(1);
				}
				if (m2 != null && m2.getVelocityX() == 0) {
					m2.setFlipped(false);
					m2.setVelocityX(42);
					m2.setState(1);
				}
				break;

			case 13:
				say("Momento! Da\u0142bym si\u0119 poci\u0105\u0107, \u017ce czuj\u0119 tu znajomy, mocny zapaszek...");
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// checkTile triggers the event once when the player enters the tile
	// Parameters:
	// tx, ty - tile coordinates
	// ---------------------------------------------------------------- //

	private void checkTile(final int tx, final int ty) {
		int type;

		// Codes 1 to 47 are triggers; 0 and codes above 47 clear inTrigger. An event fires once
		// per entry, and stepping straight from one trigger tile onto another does not fire the
		// second.
		if ((type = CNM.tileCode(tx, ty)) == 0 || type > 47) {
			inTrigger = false;
			return;
		}
		if (inTrigger)
			return;

		inTrigger = true;

		triggerEvent(type, tx, ty);
	}

	// ---------------------------------------------------------------- //
	// tryUseKey enters the elevator state if the player has the key
	// Parameters:
	// tile - tile code
	// key_no - item id of the key
	// destX, destY - destination tiles
	// ---------------------------------------------------------------- //

	private final void tryUseKey(final int tile, final int key_no, final int destX, final int destY) {
		if (CNM.findItemById(key_no) != null)
			enterStateWithParams(ST_ELEVATOR, destX, destY);
		else {
			say("Nie mam odpowiedniego klucza...");
			enterStateWithCounter(ST_USE, 0);
		}
	}

	// ---------------------------------------------------------------- //
	// interactTile action when the action key is pressed
	// Parameters:
	// tx, ty - tile coordinates
	// ---------------------------------------------------------------- //

	private void interactTile(final int tx, final int ty) {
		int type;

		// Only tiles from 47 up are interactive
		if ((type = CNM.tileCode(tx, ty)) < 47)
			return;

		// Find the left part of a two-tile object
		int ts = tx;
		// Two-tile objects are anchored on their left half, so both halves read from the same
		// column. Storage (127) always reads its own column, so neighbouring storages keep
		// separate contents.
		if (type != 127)
			if (CNM.tileCode(tx - 1, ty) == type)
				ts = tx - 1;

		// The two codes below the anchor hold elevator destinations, or, for 127, the stored item.
		int ty2 = CNM.tileCode(ts, ty + 1);
		int ty3 = CNM.tileCode(ts, ty + 2);
		switch (type) {
			case 49:
			case 52:
			case 53:
			case 55:
				enterStateWithParams(ST_ELEVATOR, ty2, ty3);
				break;

			case 50:
				setForm(FM_ELEVATOR);
				break;

			case 51:
			case 54: // hideable tile
				if (getForm() == FM_NORMAL) {
					if (isNoEnemyNear(4)) {
						say("Ukrywam si\u0119...");
						setForm(FM_HIDE);
					} else {
						say("Nie mog\u0119 si\u0119 ukry\u0107, dranie s\u0105 za blisko.");
						setState(ST_FAIL);
					}
				}
				break;

			case 56: // needs the magnetic card
				if (CNM.findItemById(13) != null) {
					say("No to jedziemy.");
					enterStateWithParams(ST_ELEVATOR, ty2, ty3);
					break;
				}
				say("A niech to, bez karty magnetycznej nie da rady...");
				enterStateWithCounter(ST_USE, 0);
				break;

			case 57:
				if (CNM.findItemById(12) != null) {
					say("No! Wiedzia\u0142em \u017ce w ko\u0144cu pu\u015bci!");

					enterStateWithParams(ST_ELEVATOR, ty2, ty3);

					// Replaced by 53, so the opened door later works as a plain elevator without
					// item 12.
					CNM.setTileCode(tx, ty, 53);
				} else {
					say("Wredna kupa z\u0142omu... \u017ceby jako\u015b to podwa\u017cy\u0107...");
					enterStateWithCounter(ST_USE, 0);
				}

				break;

			case 58:
				tryUseKey(type, 9, ty2, ty3);
				break;

			case 60:
				tryUseKey(type, 10, ty2, ty3);
				break;

			case 61:
				tryUseKey(type, 11, ty2, ty3);
				break;

			case 63:
				tryUseKey(type, 27, ty2, ty3);
				break;

			case 64:
				if (CNM.findItemById(28) != null) {
					// Winning needs item 28 and the dog, which trigger 11 brings.
					if (dogPresent) {
						// Win the game!
						CNM.winGame();
						return;
					}
					say("Nie mog\u0119 odlecie\u0107 bez Malwiny, musz\u0119 j\u0105 odnale\u017a\u0107.");
					break;
				}
				say("Nie mam odpowiedniego klucza...");
				enterStateWithCounter(ST_USE, 0);
				break;

			case 65:
				if (CNM.findItemById(12) != null) {
					say("No! Wiedzia\u0142em \u017ce w ko\u0144cu pu\u015bci!");

					enterStateWithParams(ST_ELEVATOR, ty2, ty3);

					CNM.setTileCode(tx, ty, 53);
					CNM.addScore(500);
				} else {
					say("Wredna kupa z\u0142omu... \u017ceby jako\u015b to podwa\u017cy\u0107...");
					enterStateWithCounter(ST_USE, 0);
				}
				break;

			case 66: // fill the empty bottle
				Item bottle;
				// Bottle 29 becomes item 5. Drinking item 5 in consume gives an empty bottle back
				// while no other item 5 remains.
				if ((bottle = CNM.findItemById(29)) != null) {
					CNM.removeItem(bottle);
					CNM.addItem(new Item(5));
					say(Item.itemDescriptions[29]);
				} else {
					say("Musia\u0142bym mie\u0107 pust\u0105 flaszk\u0119... Szkoda tak zostawia\u0107...");
				}
				break;

			case 126: // vending machine
				say("Automat Fazt Fuut, mniam!");

				Item item;
				// Item 15 is used up; owning item 17 buys without spending it.
				if ((item = CNM.findItemById(15)) != null) {
					item.consume();
					useItem(new Item(7));
					enterStateWithCounter(ST_USE, 1);
				} else if (CNM.findItemById(17) != null) {
					useItem(new Item(7));
					enterStateWithCounter(ST_USE, 1);
				} else {
					say("Nie mam denar\u00f3w...");
					enterStateWithCounter(ST_USE, 0);
				}
				break;

			case 127: // Item storage
				say("A co my tu mamy?");
				// 0 below the storage tile means empty; taking the item clears both tiles.
				if (ty2 == 0) {
					say("Buka, tutaj nic nie ma...");
					enterStateWithCounter(ST_USE, 0);
				} else if (form != FM_DOCTOR || isNoEnemyNear(4)) {
					useItem(new Item(CNM.itemIndex(ty2)));
					CNM.setTileCode(tx, ty, 0);
					CNM.setTileCode(tx, ty + 1, 0);
					enterStateWithCounter(ST_USE, 1);
				} else {
					say("Nie mog\u0119 nic wzi\u0105\u015b\u0107, bo mnie rozpoznaj\u0105.");
					setState(ST_FAIL);
				}
				break;

			default:
				enterStateWithCounter(ST_USE, 0);
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// useItem, grabbing an item
	// Awards points, combines items or puts the item into the bag
	// Parameters: Item taken
	// ---------------------------------------------------------------- //

	public void useItem(final Item item) {
		int type = item.getKind();

		// Melody on grab
		CNM.playMidi(2);

		say(Item.itemDescriptions[type]);

		// A picked item that completes a pair (2 + 21 → 3, 16 + 18 → 17, 19 + 20 → 6) removes the
		// partner and is not stored itself. The result comes through a recursive call, which plays
		// the tune and description again. Results 3, 6 and 17 only add score, so the recursion
		// stops there.
		switch (type) {
			case 2:
				if (CNM.removeItemById(21)) {
					useItem(new Item(3));
					return;
				}
				break;

			case 3:
				CNM.addScore(200);
				break;

			case 6:
				CNM.addScore(300);
				break;

			case 16:
				if (CNM.removeItemById(18)) {
					useItem(new Item(17));
					return;
				}
				break;

			case 17:
				CNM.addScore(500);
				break;

			case 18:
				if (CNM.removeItemById(16)) {
					useItem(new Item(17));
					return;
				}
				break;

			case 19:
				if (CNM.removeItemById(20)) {
					useItem(new Item(6));
					return;
				}
				break;

			case 20:
				if (CNM.removeItemById(19)) {
					useItem(new Item(6));
					return;
				}
				break;

			case 21:
				if (CNM.removeItemById(2)) {
					useItem(new Item(3));
					return;
				}
				break;
		}

		// If not, put it on bag
		CNM.addItem(item);
	}

	// ---------------------------------------------------------------- //
	// showNote
	// Parameters: Item with note index
	// ---------------------------------------------------------------- //

	private final void showNote(final Item item) {
		switch (item.getKind()) {
			case 24:
				say("... g\u0142upi Chrumkols zgubi\u0142 futro swojego kota");
				break;
			case 25:
				say("Po ostatnim spacerze z Malwin\u0105 nie domkn\u0105\u0142 pan klatki! Ona znikn\u0119\u0142a, co za tragedia. Jak mo\u017cna by\u0107 tak lekkomy\u015blnym w pracy...\nPodpisano - Ordynator.");
				break;
			case 26:
				say("Wtorek.\nWreszcie spok\u00f3j, uwal\u0119 si\u0119 kumkurk\u0105! \u015awie\u017co przep\u0119dzon\u0105, palce liza\u0107...\u015aroda.\nAle mnie \u0142eb! za mocne dra\u0144stwo wysz\u0142o... zaraz, zaraz, znowu uciekli dranie!");
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// applyEffect changes the energy and uses up the item
	// Parameters:
	// eff - energy to subtract
	// ---------------------------------------------------------------- //

	private final void applyEffect(final Item item, final int eff) {
		// A negative amount heals and gets the strong message; 0 or more hurts and may kill
		// through takeDamage.
		say(eff < 0 ?
				"Teraz czuj\u0119 si\u0119 silniejszy!" : "Plach! Co za paskudztwo!");

		takeDamage(eff);
		item.consume();
	}

	// ---------------------------------------------------------------- //
	// consume an item from the bag
	// Parameters: Item to consume
	// ---------------------------------------------------------------- //

	public final void consume(final Item item) {
		switch (item.getKind()) {
			case 0:
				// The costume item is not used up. Putting it on needs no enemy within 6 tiles;
				// taking it off always works.
				if (getForm() == FM_DOCTOR) {
					say("Znowu jestem sob\u0105.");
					setForm(FM_NORMAL);
				} else if (isNoEnemyNear(6)) {
					say("No, teraz wygl\u0105dam jak doktor!");
					setForm(FM_DOCTOR);
				} else
					say("Nie da rady, kto\u015b m\u00f3g\u0142by zauwa\u017cy\u0107...");
				break;

			case 1:
				if (getForm() == FM_PIZZA) {
					say("Znowu jestem sob\u0105.");
					setForm(FM_NORMAL);
				} else if (isNoEnemyNear(6)) {
					say("Mog\u0119 dilowa\u0107 pizz\u0105!");
					setForm(FM_PIZZA);
				} else
					say("Nie da rady, kto\u015b m\u00f3g\u0142by zauwa\u017cy\u0107...");

				break;

			case 2:
				applyEffect(item, -20);
				break;

			case 3:
				applyEffect(item, 500);
				break;

			case 4:
				applyEffect(item, -50);
				break;

			case 5:
				// Set strength incrementer
				say("Teraz czuj\u0119 si\u0119 silniejszy!");
				setStrengthInc(60, 100);
				item.consume();
				// Starts the alarm countdown checked in update.
				alarmTime = 361;
				alarmTrig = 301;
				if (CNM.findItemById(5) == null) {
					CNM.addItem(new Item(29));
				}

				break;

			case 6:
				applyEffect(item, -300);

				// Set strength incrementer
				setStrengthInc(120, 100);
				alarmTime = 361;
				alarmTrig = 301;
				break;

			case 7:
				applyEffect(item, -150);
				break;

			case 8:
				if (CNM.chance(50))
					applyEffect(item, 100);
				else
					applyEffect(item, -100);

				break;

			case 23:
			case 24:
			case 25:
			case 26:
				showNote(item);
				break;

			default:
				say("Nie mog\u0119 tego u\u017cy\u0107.");
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// onKey
	// Parameters:
	// key - pressed key
	// ---------------------------------------------------------------- //

	public final void onKey(final int key) {
		// Keys are bit values; steerByKeys reads 4 as left and 8 as right.
		switch (getForm()) {
			case FM_NORMAL:
				if (state == ST_IDLE || state == ST_WALK)
					switch (key) {
						case 1:
							interactTile(getCenterTileX(), getBottomTileY());
							break;

						case 2:
							setState(ST_CATCH);
							break;

						case 16:
							setState(ST_SWING);
							break;

						case 32:
							setForm(FM_INVENTORY);
							break;

						case 64:
							CNM.useSelectedItem();
							break;
					}
				break;

			case FM_PIZZA:
				if ((state == ST_IDLE || state == ST_WALK) && key == 64)
					CNM.useSelectedItem();
				break;

			case FM_DOCTOR:
				if (state == ST_IDLE || state == ST_WALK)
					switch (key) {
						case 1:
							interactTile(getCenterTileX(), getBottomTileY());
							break;

						case 64:
							CNM.useSelectedItem();
							break;
					}
				break;

			case FM_HIDE:
				switch (key) {
					// Leave the hiding place
					case 1:
					case 16:
						setForm(FM_NORMAL);
						break;
				}
				break;

			case FM_INVENTORY:
				switch (key) {
					case 1:
					case 4:
						CNM.selectPrevItem();
						break;

					case 2:
					case 8:
						CNM.selectNextItem();
						break;

					case 32:
						setForm(FM_NORMAL);
						break;

					case 64:
						// Using an item may switch the form (a costume), so only an unchanged
						// inventory form falls back to normal.
						CNM.useSelectedItem();

						// Return to normal state
						if (getForm() == FM_INVENTORY)
							setForm(FM_NORMAL);
						break;
				}
				break;

			case FM_ELEVATOR:
				switch (key) {
					case 1:
						rideElevator(1);
						break;

					case 2:
						rideElevator(4);
						break;
				}
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// pollInput -- read movement keys
	// ---------------------------------------------------------------- //

	public void pollInput() {
		// Only the walking forms steer; the others ignore movement keys.
		switch (getForm()) {
			case FM_NORMAL:
			case FM_PIZZA:
			case FM_DOCTOR:
				steerByKeys();
				break;
		}
	}

	// ---------------------------------------------------------------- //
	// steerByKeys -- walk according to the pressed keys
	// ---------------------------------------------------------------- //

	private void steerByKeys() {
		final boolean right = (GameScreen.keys & 8) != 0;
		final boolean left = (GameScreen.keys & 4) != 0;

		// With both keys held, right is handled first and left then turns the walk, so the player
		// walks left.
		if (right) {
			switch (state) {
				case ST_IDLE:
					setState(ST_WALK);
					flipped = false;
					velocityX = 46;
					break;

				case ST_WALK:
					// Turn around
					if (flipped) {
						flipped = false;
						velocityX = 46;
					}
					break;
			}
		}

		if (left) {
			switch (state) {
				case ST_IDLE:
					setState(ST_WALK);
					flipped = true;
					velocityX = -46;
					break;

				case ST_WALK:
					// Turn around
					if (!flipped) {
						flipped = true;
						velocityX = -46;
					}
					break;
			}
		}

		// Stop if the key of the walking direction is released
		if (state == ST_WALK) {
			// Stops as soon as the key for the current facing is released.
			if (!flipped && !right || flipped && !left) {
				setState(ST_IDLE);
				velocityX = 0;
			}
		}
	}

	// ---------------------------------------------------------------- //
	// save game state to stream
	// ---------------------------------------------------------------- //

	public final void save(final DataOutputStream out) throws IOException {
		super.save(out);

		// load reads these fields in exactly this order; change both together. sparkleFrame is
		// transient and not written.
		out.writeInt(form);
		out.writeInt(lastFormState);
		out.writeInt(event);
		out.writeBoolean(dogPresent);
		out.writeInt(dogFrameCounter);
		out.writeInt(dogAnim);
		out.writeInt(dogOffset);
		out.writeBoolean(doctorSparkle);
		out.writeBoolean(turnAround);
		out.writeBoolean(inTrigger);
		out.writeInt(timeInvin);
		out.writeInt(timeStrength);
		out.writeInt(strengthInc);
		out.writeInt(alarmTime);
		out.writeInt(alarmTrig);

		CNM.saveInventory(out);
	}

	// ---------------------------------------------------------------- //
	// load game state from stream
	// ---------------------------------------------------------------- //

	public final void load(final DataInputStream in) throws IOException {
		super.load(in);
		// Must mirror save field by field, inventory last.
		form = in.readInt();
		lastFormState = in.readInt();
		event = in.readInt();
		dogPresent = in.readBoolean();
		dogFrameCounter = in.readInt();
		dogAnim = in.readInt();
		dogOffset = in.readInt();
		doctorSparkle = in.readBoolean();
		turnAround = in.readBoolean();
		inTrigger = in.readBoolean();
		timeInvin = in.readInt();
		timeStrength = in.readInt();
		strengthInc = in.readInt();
		alarmTime = in.readInt();
		alarmTrig = in.readInt();

		CNM.loadInventory(in);
	}
}
