/*
 * Drives one fighter on the battle grid, either the player unit (isPlayer) or an AI enemy, as a
 * state machine keyed on the inherited action number. update() holds the player logic and think()
 * the AI logic; both move the unit and switch states through setState and changeState, which also
 * pick the animation sequence. Hits go through hitEnemies (player against screen.actors) and
 * attackPlayer (AI against opponent), which take amounts from the shared dataTable and start short
 * hit-stops through queueAction and tickPendingAction. The particle and laser arrays belong to
 * each instance and are advanced by the same calls that draw them.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends SpriteAnimator {
	/**
	 * Rows are indexed by kind and columns by parameter offset through dataAt and getParam. In the
	 * code here column 0 feeds starting health, 1 the attack cooldown, 2 and 3 the walking steps,
	 * 4, 6, 8 and 10 the AI attack-roll thresholds, 5, 7, 9, 11 and 12 attack amounts, 15 the
	 * wander spacing and 16 the row reach of hits. It loads once, when the class initialises.
	 */
	public static short [][] dataTable = GameUtil.readCsvShortGrid("/data.ini");
	/**
	 * Twelve particles, one per entry of directionVectors, each holding x, y, a size variant (0
	 * draws a 4 by 4 image region, 1 a 7 by 7 one) and the speed used by stepParticle. Their
	 * coordinates are screen coordinates, not field coordinates.
	 */
	public int [][] particles = new int[12] [4];
	public int originX,originY;
	/**
	 * Counted down on part of the idle ticks in think(); when it reaches zero the AI rolls for an
	 * attack and reloads it from column 1.
	 */
	public int cooldown;
	public int health;
	public int maxHealth;
	public int wanderTimer;
	public int targetX;
	public int targetY;
	/**
	 * 1 makes updateWander walk toward targetX and targetY; 0, the initial value, makes it do
	 * nothing until the wander timer runs out.
	 */
	public int targetMode;
	/**
	 * 1 means a follow-up hit was queued during hit-stop; update() then moves to action+1 when the
	 * current attack ends and sets it back to -1.
	 */
	public byte comboState = -1;
	/**
	 * savedMode, actionTimer and pendingAction hold the hit-stop: queueAction stores the current
	 * mode and sets mode 3 for actionTimer ticks, and tickPendingAction or clearAction restore it.
	 * -1 in savedMode and pendingAction means nothing is pending.
	 */
	private byte savedMode=-1;
	private int actionTimer;
	private byte pendingAction = -1;
	/**
	 * Set by hitEnemies when the state-15 dash connects; update() then ends the dash in state 16.
	 */
	public boolean pendingHit;
	/**
	 * Chosen by the attacker and read by think() when the state-5 animation ends: 0 returns to
	 * idle or goes down, 1 launches sideways through state 7, 2 bounces upward through state 17.
	 */
	public short hitReaction;
	/**
	 * Distance budget in pixels for dashes, rushes, charges, sweeps and push-backs; each mover
	 * subtracts what it moved and stops at zero or below.
	 */
	public int remaining;
	/**
	 * stepSize and stepCount feed the accelerating moves: the dash and the launch slide grow their
	 * step from stepCount, and the drop-in of state 100 moves by stepSize*stepCount.
	 */
	public int stepSize;
	public int stepCount;
	/**
	 * Starts at 10 when launched and drops by 4 per tick in state 12, so the sink lasts three
	 * ticks.
	 */
	public int sinkTimer;
	public int delay;
	/**
	 * Floor level saved before a bounce; updateFalling lands 10 pixels above it, updateBounce
	 * lands on it, and the shadow stays there while airborne.
	 */
	public int groundY;
	/**
	 * The y a launched unit left from; its shadow stays there in states 7 and 12, and a combo hit
	 * snaps the unit back to it.
	 */
	public int savedY;
	/**
	 * Upward speed in pixels per tick: positive rises, zero or negative falls, and it drops by 5
	 * each tick.
	 */
	public int verticalSpeed;
	/**
	 * Ticks the state-30 approach waits before aiming at the player, set from randomInt(4, 6).
	 */
	public int windupTimer;
	public boolean aimed;
	/**
	 * -1 while no edge point is chosen; otherwise the side (0 top, 1 bottom, 2 left, 3 right) that
	 * acquireTarget is walking to.
	 */
	public int aimSide = -1;
	public int aimX;
	public int aimY;
	public int stateTimer;
	public int [] [] lasers;
	/**
	 * Spot a kind 4 unit returns to after the attacks that move it onto the player or into the
	 * middle of the field.
	 */
	public int homeX;
	public int homeY;
	/**
	 * The attacker sequence that last damaged this unit; hitEnemies skips damage while it matches,
	 * and canAct resets it to -1 on all actors.
	 */
	public int hitId = -1;
	public boolean isPlayer;
	public boolean active = true;
	public boolean blinking;
	/**
	 * Ticks left to draw the health bar; showHealthBar sets it to 15 and renderAt counts it down.
	 * barSide picks the side the bar is drawn on.
	 */
	public int barTimer;
	public int barSide;
	/**
	 * Limits an AI attack to one hit: attackPlayer sets it and the idle state 1 clears it.
	 */
	public boolean attackLanded;
	/**
	 * Grid row from rowOf(y), refreshed by updateRow after vertical moves and compared against
	 * column 16 to decide whether hits reach.
	 */
	public int row;
	public boolean sparkPending;
	public int spawnSlot = -1;
	public boolean entered;
	public boolean popupShown;
	public int popupTimer;
	public int popupStart;
	/**
	 * Set when a combo hits a unit lying in state 70; it keeps the unit down until the player's
	 * nextState decides between a relaunch and a release.
	 */
	public boolean hitWhileDown;
	/**
	 * Follow-up state the player queued during hit-stop; canAct and attackPlayer reset it to -1,
	 * and think() reads it on units lying in state 70.
	 */
	public int nextState = -1;
	public boolean firstSparkShown;
	/**
	 * The grid is 80 pixels tall in rows of 8, so rowOf gives 0 at gridTop and 10 at gridBottom.
	 */
	public static int gridSpan = 80;
	public static int rowHeight = gridSpan/10;
	/**
	 * These statics are read from Display2.screenHeightConst when the class initialises, so that value
	 * must already be set at that point.
	 */
	public static int gridTop = (Display2.screenHeightConst - gridSpan);
	public static int gridBottom = (Display2.screenHeightConst);
	// unit vectors for 12 directions, 10-bit fixed point
	public static final short [] [] directionVectors = {
    	new short[] {0x0000, 0x0400},
    	new short[] {0x0200, 0x0376},
    	new short[] {0x0376, 0x0200},
    	new short[] {0x0400, 0x0000},
    	new short[] {0x0376, -0x0200},
    	new short[] {0x0200, -0x0376},
    	new short[] {0x0000, -0x0400},
    	new short[] {-0x0200, -0x0376},
    	new short[] {-0x0376, -0x0200},
    	new short[] {-0x0400, 0x0000},
    	new short[] {-0x0376, 0x0200},
    	new short[] {-0x0200, 0x0376}
	};

	/**
	 * Cooldown and health come from this kind's row of dataTable. Example: base health 100 at
	 * difficulty 1 gives 100*(1024+716)>>10 = 169, and difficulty 0 keeps 100. maxHealth keeps the
	 * start value for the health bar ratio.
	 */
	public Enemy(SpriteSheet _gfx,byte kind1,Display2 scr, int difficulty ) {
		super(_gfx, kind1,scr);
		cooldown = getParam((byte)1);
		// each difficulty level adds about 70% health (10-bit fixed point)
		health = (getParam((byte)0) * (1024+(difficulty*716)))>>10;
		maxHealth = health;
	}
	/**
	 * Callers pass screen coordinates (update passes x minus fieldLeft) because drawParticles
	 * draws without a field offset. Every particle is respawned around the new origin.
	 */
	public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
        for (int i = 0; i < particles.length; i++) {
            resetParticle(particles[i], i);
        }
    }
	/**
	 * Places particle i on a ring around the origin along directionVectors[i], at a radius from
	 * randomInt(20, 35). Example: radius 20 on entry 1 gives offsets 20*512>>10 = 10 and
	 * 20*886>>10 = 17. The size variant comes from a roll of randomInt(1, 100) under 50, the speed
	 * from randomInt(2, 7).
	 */
	private void resetParticle(int[] p, int i) {
        int radius = GameUtil.randomInt(20, 35);
        p[0] = originX + (radius * directionVectors[i] [0] >> 10);
        p[1] = originY + (radius * directionVectors[i] [1] >> 10);
        if (GameUtil.randomInt(1, 100) < 50) {
            p[2] = 0;
        } else {
            p[2] = 1;
        }
        p[3] = GameUtil.randomInt(2, 7);
    }
    /**
     * Each call both paints and advances the particles, so their motion is tied to how often this
     * runs; a particle that reaches the origin restarts on its ring.
     */
    public final void drawParticles(Graphics g) {
    	// The clip is reset to the whole screen, since other drawing in this class, such as
    	// drawLasers, narrows it on the same Graphics.
    	g.setClip(0, 0, Display2.screenWidthConst, Display2.screenHeightConst);
		g.setColor(0xffffff);
        for (int i = 0; i < particles.length; i++) {
        	switch(particles[i] [2]) {
            	case 0: GameUtil.drawImageRegion(g, screen.circleImage, particles[i] [0], particles[i] [1], 0, 0, 4, 4); break;
            	case 1: GameUtil.drawImageRegion(g, screen.circleImage, particles[i] [0], particles[i] [1], 4, 0, 7, 7); break;
        	}
            if (stepParticle(particles[i])) {
                resetParticle(particles[i], i);
            }
        }
    }
    // moves a particle towards the origin; true once it has arrived
    public final boolean stepParticle(int[] p) {
    	int ratioX,ratioY,amountY,amountX;
    	byte dir;
    	ratioY = GameUtil.calcRatio(p[0], p[1], originX, originY, 1);
    	ratioX = GameUtil.calcRatio(p[0], p[1], originX, originY, 2);
    	dir = GameUtil.directionCode(p[0], p[1], originX, originY);
    	// Each axis moves p[3] times its calcRatio value, shifted right by 10; a nonzero product
    	// under 1024 still moves 1 pixel, so a slow axis never stalls. Example: speed 4 and ratio
    	// 300 give 1200, which becomes 1.
    	amountX = p[3] * ratioX;
    	amountY = p[3] * ratioY;
    	if (amountX != 0 && amountX < 1024) {
    	    amountX = 1;
    	}
    	else {
    	    amountX = amountX >> 10;
    	}
    	if (amountY != 0 && amountY < 1024) {
    	    amountY = 1;
    	}
    	else {
    	    amountY = amountY >> 10;
    	}
    	// The quadrant code fixes the signs: 20 adds to x and subtracts from y, 21 subtracts from
    	// both, 22 subtracts from x and adds to y, 23 adds to both. An x that passes originX is
    	// clamped to it; otherwise a y that passes originY is.
    	switch(dir) {
    		case 20:
    			p[0] += amountX;
    			p[1] -= amountY;
    			if(p[0] > originX )
    				p[0] = originX;
    			else if(p[1] < originY)
    				p[1] = originY;
    	    break;
    	    case 21:
    	    	p[0] -= amountX;
    	    	p[1] -= amountY;
    			if(p[0] < originX )
    				p[0] = originX;
    			else if(p[1] < originY)
    				p[1] = originY;
    	    break;
    	    case 22:
    	    	p[0] -= amountX;
    	    	p[1] += amountY;
    			if(p[0] < originX )
    				p[0] = originX;
    			else if(p[1] > originY)
    				p[1] = originY;
    	    break;
    	    case 23:
    	    	p[0] += amountX;
    	    	p[1] += amountY;
    			if(p[0] > originX )
    				p[0] = originX;
    			else if(p[1] > originY)
    				p[1] = originY;
    	    break;
    	}
    	if(p[0] == originX && p[1] == originY ) {
    		return true;
    	}
    	return false;
    }
    public final void updateRow() {
        this.row = rowOf(y);
    }
	/**
	 * Integer division by rowHeight: y = gridTop + 20 gives row 2, gridBottom gives 10. Shots use
	 * it with y+20 for their lane.
	 */
	public static final int rowOf(int yPos) {
        return (yPos - gridTop) / rowHeight;
    }
	/**
	 * Starts a hit-stop: the first call saves mode into savedMode, switches mode to 3 and arms
	 * actionTimer. While one is pending, action 1 only refreshes the timer, and action 0 changes
	 * nothing.
	 */
	private void queueAction(byte action, int delay) {
		if (this.pendingAction == -1) {
            this.pendingAction = action;
            this.actionTimer = delay;
            savedMode = mode;
            mode = 3;
        }
        else if(action == 1) {
        	this.actionTimer = delay;
        }
	}
	/**
	 * Counts the hit-stop down by one per call; at zero or below it puts the saved mode back,
	 * calls resetTimer and frees pendingAction, so a later queueAction can start a new stop.
	 * actionTimer keeps going below zero when nothing is pending, which hasActionTimer treats as
	 * no stop.
	 */
	private void tickPendingAction() {
        if (--actionTimer <= 0 && savedMode != -1) {
            mode = savedMode;
            savedMode = -1;
            resetTimer();
            switch (pendingAction) {
                case 0:
                case 1:
                	pendingAction = -1;
                	break;
            }
        }
    }
	/**
	 * Ends any hit-stop at once, without waiting for the timer as tickPendingAction does; the mode
	 * is restored only if one was saved.
	 */
	private void clearAction() {
		actionTimer = 0;
		pendingAction = -1;
        if (savedMode != -1) {
            mode = savedMode;
            savedMode = -1;
            resetTimer();
        }
    }
	/**
	 * True only while a hit-stop runs; several states wait for it to be false before leaving their
	 * animation.
	 */
	private boolean hasActionTimer() {
		if(actionTimer > 0)
			return true;
		return false;
	}
	/**
	 * Maps an input key to a new state per kind: kind 0 reads keys 1 to 4 and 11, kind 3 keys 5 to
	 * 7 and kind 4 keys 8 to 10. Most keys go through canAct, which is not a pure check: it also
	 * clears hit memory on all actors and drops nextState.
	 */
	public final void attack(byte key) {
    	switch (kind) {
	        case 0:
	            switch (key) {
	                case 1:
	                    if (canAct()) {
	                        setState((byte)8);
	                        return;
	                    }
	                    // A press during hit-stop does not start a new attack. It records the
	                    // follow-up instead, and update() plays it once the current sequence ends.
	                    if(hasActionTimer()){
	                    	// queue the next combo hit while the current one still runs
	                    	switch (action) {
	                    		case 8:
	                    		case 9:
	                    		case 10:
	                    			comboState = 1;
	                    			// nextState is also read by think() on enemies lying in state
	                    			// 70, where a queued 11 relaunches them.
	                    			nextState = action + 1;
	                    		break;
	                    	}
	                    	return;
	                    }
	                    break;
	                // Starts the dash of state 15 with a 100-pixel budget; stepCount 0 makes its
	                // first step 6 pixels.
	                case 2:
	                	if(canAct()) {
	                		remaining = 100;
	                		stepCount = 0;
	                        setState((byte)15);
	                        return;
	                	}
	                	break;
	                // State 18 charges up; on its last frame update() moves to state 50 and spawns
	                // the particle ring.
	                case 3:
	                    if (canAct()) {
	                        setState((byte)18);
	                        return;
	                    }
	                    break;
	                // Key 4 does not go through canAct: from state 50 it spends 20 gauge, plays
	                // state 61 and fires shot 50, 20 pixels left when facing 0 and right
	                // otherwise; from state 18 it cancels back to idle.
	                case 4:
	                	if(action == 50) {
	                		screen.gauge -= 20;
		                    this.setState((byte)61);
		                    if(facing == 0) {
		                    	spawnShot((byte)50, facing, this.x-20, this.y-20);
		                    	return;
		                    }
		                    spawnShot((byte)50, facing, this.x+20, this.y-20);
		                    return;
	                	}
	                	if(action == 18) {
	                		this.setState((byte)1);
	                	}
	                	break;
	                // Spends 80 gauge, locks scrolling for the sweep (state 53 unlocks it) and
	                // sets remaining to twice the field width, e.g. 352 for a field 176 wide, as
	                // the sweep's travel budget.
	                case 11:
	                    if(canAct()) {
	                    	screen.gauge -= 80;
	                    	screen.lockScroll();
	                    	if(facing == 0) {
		                    	screen.triggerEffect((byte)2, 0);
		                    }
		                    else {
		                    	screen.triggerEffect((byte)1, 0);
		                    }
	                       remaining = screen.fieldWidth<<1;
	                       setState((byte)51);
	                       return;
	                    }
	                    break;
	            }
	            break;
	        // Kind 3 input is taken only when canAct allows; a key outside 5 to 7 then returns
	        // without a state change.
	        case 3:
	            if (canAct()) {
	                switch (key) {
	                    case 5:
	                        setState((byte)8);
	                        break;
	                    // Key 6 spends 20 gauge and starts the 100-pixel rush of state 111, which
	                    // hits enemies on its way.
	                    case 6:
	                    	this.screen.gauge -= 20;
	                        this.setState((byte)111);
	                        remaining = 100;
	                        break;
	                    // Key 7 spends 80 gauge; update() fires shot 52 on frame 4 of state 10.
	                    case 7:
	                    	this.screen.gauge -= 80;
	                        this.setState((byte)10);
		                    switch(facing) {
			                    case 0:
			                    	this.screen.triggerEffect((byte)2, 1);
			                    	break;
			                    case 1:
			                    	this.screen.triggerEffect((byte)1, 1);
			                    	break;
			                }
	                        break;
	                }
	                return;
	            }
	            break;
	        // Key 8 is the plain melee of state 32 with no gauge cost; 9 spends 20 for the chain
	        // 9, 35, 36 ending in the charge, and 10 spends 80 for the state-10 special that hits
	        // the whole field.
	        case 4:
	            if (canAct()) {
	                switch (key) {
	                    case 8:
	                        this.setState((byte)32);
	                        break;
	                    case 9:
	                    	screen.gauge -= 20;
	                        this.setState((byte)9);
	                        break;
	                    case 10:
	                    	screen.gauge -= 80;
	                        this.setState((byte)10);
	                        break;
	                }
	                return;
	            }
	            break;
	    }
    }
	/**
	 * Adds a kind 63 shot at the given point with limit_ as its limitY; hitEnemies calls it with
	 * the hit enemy's y when screen.hasBonus() is true.
	 */
	public final void spawnEffect(int x_,int y_,int limit_) {
		Shot shot = new Shot(screen.itemSprite, (byte)63, screen);
		shot.setSequence(3, (byte)0);
		shot.kind = 63;
		shot.action = 7;
		shot.setPosition(x_,y_);
		shot.limitY = limit_;
		shot.energy = 15;
		this.screen.effects.addElement(shot);
	}
	/**
	 * Builds a shot of the given kind with its sprite sheet and energy; facing 0 takes the odd
	 * sequence id of each pair and facing 1 the even one. Every call in this class passes a kind
	 * from the switch, and a new kind needs its own case because the lines after the switch use
	 * the shot built there.
	 */
	public final void spawnShot(byte shotKind,byte facing,int x_,int y_) {
		Shot shot = null;
		switch(shotKind) {
			case 50:
				shot = new Shot(screen.effectSprite, (byte)50, screen);
				shot.energy = 150;
				if(facing == 0)
					shot.setSequence(1, (byte)0);
				else
					shot.setSequence(0, (byte)0);
			break;
			case 51:
				shot = new Shot(screen.ballSprite, (byte)51, screen);
				shot.energy = 150;
				if(facing == 0)
					shot.setSequence(1, (byte)0);
				else
					shot.setSequence(0, (byte)0);
			break;
			case 52:
				shot = new Shot(screen.bigBallSprite, (byte)52, screen);
				shot.energy = 100;
				if(facing == 0)
					shot.setSequence(1, (byte)0);
				else
					shot.setSequence(0, (byte)0);
			break;
			case 53:
				shot = new Shot(this.screen.effectSprite2, (byte)53, screen);
				if(facing == 0)
					shot.setSequence(3, (byte)1);
				else
					shot.setSequence(2, (byte)1);
			break;
			case 54:
				// Kind 54 reuses the kind 53 sheet and constructor kind; its kind becomes 54 after
				// the switch.
				shot = new Shot(screen.effectSprite2, (byte)53, screen);
				if(facing == 0)
					shot.setSequence(1, (byte)1);
				else
					shot.setSequence(0, (byte)1);
			break;
			case 56:
				shot = new Shot(screen.zatoSprite, (byte)56, screen);
				shot.action = 1;
				shot.energy = 170;
				shot.ticks = 5;
				if(facing == 0)
					shot.setSequence(51, (byte)0);
				else
					shot.setSequence(50, (byte)0);
			break;
		}
		shot.kind = shotKind;
		shot.facing = facing;
		shot.setPosition(x_,y_);
		// Example: shots 50 and 51 spawn at y-20, so their lane equals the shooter's row.
		shot.lane = Enemy.rowOf(shot.y+20);
		if(this.isPlayer) {
			shot.fromPlayer = true;
		}
		this.screen.effects.addElement(shot);
	}
	/**
	 * Airborne motion for AI units in state 17. During hit-stop it only counts the stop down.
	 * Otherwise it rises while verticalSpeed is positive, then falls and lands 10 pixels above
	 * groundY, the height think() lifted it to before the bounce, and enters state 70.
	 */
	private void updateFalling() {
		tickPendingAction();
		if(this.hasActionTimer())
			return;
		if(verticalSpeed > 0)
			move(0,-verticalSpeed);
		else {
			// Landing is checked before the move, so a unit that reached the floor on one tick
			// changes state on the next. stateTimer 0 lets state 70 end on its first tick unless
			// the unit is hit while down.
			if(this.y >= groundY - 10) {
				this.setState((byte)70);
				stateTimer = 0;
				return;
			}
			if(kind == 0) {
				this.screen.stopParticles();
			}
			// A fall that would pass the floor is cut short to land on it exactly.
			if((this.y - verticalSpeed) >= (groundY - 10)) {
				move(0,groundY - 10 - this.y);
			}
			else
				move(0,-verticalSpeed);
			updateRow();
		}
		clearAction();
		// Gravity of 5 per tick; speeds 1 to 4 become 0. Example: 30 rises 30, 25, 20, 15, 10 and
		// 5 (105 pixels), holds for one tick at 0, then falls 5, 10 and so on.
		if(verticalSpeed >  0 && verticalSpeed < 5)
			verticalSpeed = 0;
		else
			verticalSpeed-=5;
	}
	/**
	 * Same arc as updateFalling, used by the kind 0 player in state 17, but it lands on groundY
	 * itself and goes to state 13.
	 */
	private void updateBounce() {
		tickPendingAction();
		if(this.hasActionTimer())
			return;
		if(verticalSpeed > 0)
			move(0,-verticalSpeed);
		else {
			if(this.y >= groundY) {
				this.setState((byte)13);
				return;
			}
			// The player's particle overlay is stopped as soon as the fall begins.
			if(kind == 0) {
				this.screen.stopParticles();
			}
			if((this.y - verticalSpeed) >= groundY) {
				move(0,groundY - this.y);
			}
			else
				move(0,-verticalSpeed);
			updateRow();
		}
		clearAction();
		if(verticalSpeed >  0 && verticalSpeed < 5)
			verticalSpeed = 0;
		else
			verticalSpeed-=5;
	}
	/**
	 * Kind 3 projectile attack: a shot 51 spawns on each tick spent on frame 2, 20 pixels ahead
	 * and 20 up, and the unit returns to idle after the last frame.
	 */
	private void fireBall() {
		if (frameIndex == 2) {
            if(facing == 0) {
            	spawnShot((byte)51, facing, this.x-20, this.y-20);
            }
            else {
            	spawnShot((byte)51, facing, this.x+20, this.y-20);
            }
        }
        if (isLastFrame()) {
            setState((byte)1);
        }
	}
	/**
	 * Kind 3 AI rush of state 9: 10 pixels per tick with remaining set to 100 by think(), so at
	 * most ten steps, ending early at either field edge.
	 */
	private void updateRush() {
		if (facing == 0) {
       		if (this.x - 10 < screen.fieldLeft) {
       			setState((byte)1);
       		}
       		else
       		{
       			move(-10, 0);
       			remaining -= 10;
       		}
       	}
       	else {
       		if (this.x + 10 > (screen.fieldLeft + screen.fieldWidth)) {
       			setState((byte)1);
       		}
       		else
       		{
       			move(10, 0);
       			remaining -= 10;
       		}
       	}
		if(remaining <= 0) {
			setState((byte)1);
		}
	}
	/**
	 * Like fireBall but for state 10: shot 52 on frame 4, 35 pixels ahead and 5 up.
	 */
	private void updateSpitter() {
		if (frameIndex == 4) {
            if(facing == 0) {
            	spawnShot((byte)52, facing, this.x-35, this.y-5);
            }
            else {
            	spawnShot((byte)52, facing, this.x+35, this.y-5);
            }
        }
        if (isLastFrame()) {
            setState((byte)1);
        }
	}
	/**
	 * Charge in the current direction, spending 10 of remaining per tick. At the wall or when
	 * remaining runs out, it turns with state 4. Player units use moveBy, which also scrolls the
	 * view.
	 */
	private void updateCharge() {
		if (facing == 0) {
            if (this.x - 10 >= screen.fieldLeft && remaining > 0) {
                if(this.isPlayer) {
                	this.moveBy(-10, 0);
                }
                else
                	this.move(-10, 0);
            }
            else {
            	if(this.isPlayer)
                {
                	this.setState((byte)4);
                }
                else
                	changeState((byte)4,(byte)1);
            }
        }
        else {
            if (this.x + 10 <= (screen.fieldLeft + screen.fieldWidth) && remaining > 0) {
                if(this.isPlayer)
                {
                	this.moveBy(10, 0);
                }
                else
                	this.move(10, 0);
            }
            else {
            	if(this.isPlayer)
                {
            		this.setState((byte)4);
                }
            	else
                	changeState((byte)4,(byte)0);
            }
        }
		// Taken even on the tick that turns, so 170 gives 17 steps of 10 and the eighteenth tick
		// enters state 4.
		remaining -= 10;
	}
	/**
	 * Per-tick logic for player-controlled units; think() handles AI units. The first two
	 * blocks handle running out of hp.
	 */
	public final void update() {
		// When the player is knocked out with no hp left, a life is spent. The hp and mana
		// refill, and the unit drops back in from above the screen through state 100.
		if(this.action == 14 && screen.playerHp <= 0 && isPlayer) {
			screen.extraLives--;
			if(screen.extraLives <= 0) {
				screen.exitRequested = true;
				return;
			}
			screen.playerHp = dataAt(0,0);
			screen.gauge = 100;
			// The unit restarts centred in the field just above the top edge; stepSize 0 and
			// stepCount 3 set up the accelerating drop of state 100.
			this.setPosition(screen.fieldLeft+(screen.fieldWidth>>1), -5);
			this.setState((byte)100);
			stepSize = 0;
			stepCount = 3;
		}
		// This check must stay after the life check above: a player lying in state 14 with no hp
		// would otherwise be sent back to state 3 every tick and never spend the life.
		if(isPlayer && this.action != 3 && screen.playerHp <= 0) {
			this.setState((byte)3);
			return;
		}
		// These states run for every kind before the kind switch: a knockdown (3 or 13) lies in
		// state 14 for 10 ticks and then gets up through state 4.
		switch(action) {
			case 3:
			case 13:
				if(isLastFrame()) {
					this.delay = 10;
					this.setState((byte)14);
				}
			break;
			case 4:
				if(isLastFrame()) {
                    setState((byte)1);
                }
			case 5:
				tickPendingAction();
				// sparkPending is set by attackPlayer when an AI charge (state 36) hits, giving
				// one spark per hit.
				if(this.sparkPending) {
					this.sparkPending = false;
					spawnShot((byte)54, GameUtil.randomInt(0, 1)==0?(byte)0:(byte)1, GameUtil.randomInt(this.x-15, this.x), GameUtil.randomInt(this.y-30, this.y-10));
				}
				if(isLastFrame()) {
                    setState((byte)1);
				}
			break;
			case 14:
				if(--delay <= 0)
					this.setState((byte)4);
			break;
		}
		switch(kind) {
			case 0:
				switch(action) {
					// State 6 is the push-back set by attackPlayer: 20 to 40 pixels at 8 per tick,
					// moving opposite the facing. The first tick always shows a spark, later ticks
					// only on a roll under 30.
					case 6:
						if(!firstSparkShown) {
							spawnShot((byte)54, GameUtil.randomInt(0, 1)==0?(byte)0:(byte)1, GameUtil.randomInt(this.x-15, this.x), GameUtil.randomInt(this.y-30, this.y-10));
							firstSparkShown = true;
						}
						else if(GameUtil.randomInt(1, 100) < 30) {
							spawnShot((byte)54, GameUtil.randomInt(0, 1)==0?(byte)0:(byte)1, GameUtil.randomInt(this.x-15, this.x), GameUtil.randomInt(this.y-30, this.y-10));
						}
						switch(facing) {
							case 0:
								moveBy(8, 0);
							break;
							case 1:
								moveBy(-8, 0);
							break;
						}
						remaining-=8;
						if(remaining <= 0) {
							this.setState((byte)1);
							return;
						}
					break;
					// Combo hits 8 to 11: damage is checked every tick, and the state ends only on
					// its last frame with no hit-stop running, so a freeze holds the pose.
					// comboState 1 then chains to the next number, e.g. 9 to 10.
					case 8:
					case 9:
					case 10:
					case 11:
						hitEnemies();
						tickPendingAction();
						if(isLastFrame() && !this.hasActionTimer()) {
							switch (comboState) {
			                    case 1:
			                    	setState((byte)(action+1));
			                    	comboState = -1;
			                        return;
			                    case 2:
			                    	setState((byte)16);
			                    	comboState = -1;
			                    	return;
			                    default:
			                    	this.setState((byte)1);
			                    	break;
			                }
						}
					break;
					// Dash of state 15. When hitEnemies reports a hit through pendingHit, the dash
					// ends at once in state 16 and costs 20 gauge.
					case 15: {
						hitEnemies();
						tickPendingAction();
						if(this.pendingHit) {
							this.pendingHit = false;
							this.clearAction();
							this.setState((byte)16);
							this.screen.gauge-=20;
							return;
						}
						// The step grows by 5 each tick: 6, 11, 16, 21, 26, 31, so remaining 100
						// runs out on the sixth tick (100 - 111 = -11). A shot 53 trails 25 pixels
						// behind each step.
						int spd = (stepCount++)*5 + 6;
						if(this.facing == 0) {
							if (this.x - spd < 0) {
								setState((byte)1);
		            			return;
		            		}
		            		this.moveBy(-spd,0);
		            		spawnShot((byte)53,facing,this.x+25, this.y+5);
						}
						else {
			                if (this.x + spd > screen.nextSpawnX) {
			                	setState((byte)1);
			        			return;
			                }
			                this.moveBy(spd,0);
			                spawnShot((byte)53,facing,this.x-25, this.y+5);
			            }
			            remaining-= spd;
			            if(remaining <= 0) {
			            	setState((byte)1);
			            	return;
			            }
					}
					break;
					// In state 16, hitEnemies adds damage each time a hit-stop starts while an
					// enemy overlaps; the state ends after its last frame with no stop running.
					case 16:
						hitEnemies();
						tickPendingAction();
						if (isLastFrame() && !this.hasActionTimer()) {
	                        setState((byte)1);
	                        return;
	                    }
					break;
					// The player's bounce after a laser hit; updateBounce handles the whole tick.
					case 17:
						updateBounce();
						return;
					// On the last charge frame the particle ring is centred 20 pixels ahead and 28
					// up, in screen coordinates; state 50 then waits until key 4 fires.
					case 18:
						if (isLastFrame()) {
	                        setState((byte)50);
	                        if (facing == 0) {
	                            setOrigin(this.x - 20 - this.screen.fieldLeft, this.y - 28);
	                            return;
	                        }
	                        setOrigin(this.x + 20 - this.screen.fieldLeft, this.y - 28);
	                        return;
	                     }
					break;
					// State 20 is set by attackPlayer; after the animation and any hit-stop the
					// player lies in 21, then in 14 for 10 ticks.
					case 20:
						tickPendingAction();
						if (isLastFrame() && !this.hasActionTimer()) {
	                        setState((byte)21);
	                        return;
	                    }
					break;
					case 21:
						if (isLastFrame()) {
							this.delay = 10;
	                        setState((byte)14);
	                        return;
	                    }
					break;
					case 50:
						return;
					// Sweep start-up: 51 plays once, then state 52 moves.
					case 51:
						if (isLastFrame()) {
	                        setState((byte)52);
	                        return;
	                    }
					break;
					case 52:
						// The sweep pins nearby enemies every tick. At a wall it moves exactly
						// to the edge and reverses, and the pixels moved still count against
						// remaining.
						pinNearby();
						if(remaining <= 0) {
							this.setState((byte)53);
							return;
						}
						switch(facing) {
							case 0:
		                       // Example facing 0 with fieldLeft 0 and x 25: 25 - 20 <= 10, so
		                       // diff 15 moves the unit to x 10, it turns to facing 1 and
		                       // remaining drops by 15.
		                       if (this.x - 20 <= screen.fieldLeft+10) {
		                            int diff = (this.x - (screen.fieldLeft+10));
		                            move(-diff,0);
		                            changeState((byte)52, (byte)1);
		                            remaining-= diff;
		                            break;
		                       }
	                    	   // Away from the walls the sweep moves 20 per tick, with a last
	                    	   // partial step that uses what is left of remaining.
	                    	   if(remaining >= 20) {
	                    		   move(-20,0);
	                    		   remaining-= 20;
	                    		   break;
	                    	   }
	                    	   move(-remaining,0);
	                    	   remaining = 0;
		                    break;
							case 1:
		                       if (this.x + 20 >= (screen.fieldLeft + screen.fieldWidth - 10)) {
		                          int diff = ((screen.fieldLeft + screen.fieldWidth - 10) - this.x);
		                          move(diff,0);
		                          changeState((byte)52, (byte)0);
		                          remaining-= diff;
		                          break;
		                        }
	                           if(remaining >= 20) {
	                    		   move(20,0);
	                    		   remaining-= 20;
	                    		   break;
	                    	   }
	                    	   move(remaining,0);
	                    	   remaining = 0;
		                    break;
						}
						return;
					case 53:
						if (isLastFrame()) {
	                        setState((byte)1);
	                        // The finisher launches every enemy the sweep pinned (state 60) and
	                        // then ends the particle overlay and lets the view scroll again.
	                        launchPinned();
	                        screen.stopParticles();
	                        screen.unlockScroll();
	                        return;
	                    }
					break;
					// Recoil after the shot: state 62 moves 3 pixels per tick opposite the facing
					// until the 9-pixel budget is gone, three ticks.
					case 61:
						if (isLastFrame()) {
	                        setState((byte)62);
	                        remaining = 9;
	                        stepSize = 3;
	                        return;
	                    }
					break;
					case 62:
						if(remaining <= 0) {
							setState((byte)1);
							return;
						}
						switch(facing) {
							case 0:
								moveBy(stepSize, 0);
							break;
							case 1:
								moveBy(-stepSize, 0);
							break;
						}
						remaining -= stepSize;
						return;
					case 80:
						// stateTimer-- < 0 compares before decrementing, so a timer of n lasts n+2
						// ticks before state 20. Sparks appear only on even frameCount ticks.
						if(stateTimer-- < 0) {
							this.setState((byte)20);
							return;
						}
						if(this.screen.frameCount % 2 == 0) {
							spawnShot((byte)54, GameUtil.randomInt(0, 1)==0?(byte)0:(byte)1, GameUtil.randomInt(this.x-15, this.x), GameUtil.randomInt(this.y-30, this.y-10));
							return;
						}
					break;
					case 100: {
						// drop in from above until the middle of the grid is reached
						int landY = gridTop + (gridSpan >> 1);
						// The next step is stepSize*stepCount; if it would reach landY the unit
						// snaps there. With stepCount 3 the steps are 0, 3, 6, 9 and so on, so
						// after n ticks it has dropped 3n(n-1)/2 pixels. On landing launchAll
						// knocks every actor away.
						if(this.y + stepSize*stepCount >= landY) {
							this.y = landY;
							launchAll();
							updateRow();
							setState((byte)1);
							return;
						}
						this.y += (stepSize++)*stepCount;
						return;
					}
				}
			break;
			case 3:
				switch(action) {
					case 8:
						fireBall();
						break;
					case 10:
						updateSpitter();
						break;
					case 19:
						if(isLastFrame()) {
							setState((byte)1);
						}
						break;
					// Player kind 3 rush: like updateRush but with moveBy so the camera follows,
					// and hitting enemies on its way; it ends in state 19, whose last frame
					// returns to idle.
					case 111:
						hitEnemies();
						if (facing == 0) {
				       		if (this.x - 10 < screen.fieldLeft) {
				       			setState((byte)19);
				       		}
				       		else
				       		{
				       			moveBy(-10, 0);
				       			remaining -= 10;
				       		}
				       	}
				       	else if (this.x + 10 > (screen.fieldLeft + screen.fieldWidth)) {
			       			setState((byte)19);
			       		}
			       		else
			       		{
			       			moveBy(10, 0);
			       			remaining -= 10;
			       		}
						if(remaining <= 0) {
							setState((byte)19);
						}
						break;
				}
				return;
			case 4:
				switch(action) {
					case 9:
						if(isLastFrame()) {
							setState((byte)35);
						}
						break;
					// On its last frame the special saves the unit's spot, moves it to the middle
					// bottom of the field, hits every enemy on screen and plays 41; 41 moves it
					// back home and 42 ends the effect.
					case 10:
						if(isLastFrame()) {
							homeX = this.x;
							homeY = this.y;
							setPosition(screen.fieldLeft + (screen.fieldWidth >> 1), gridBottom - 30);
							screen.triggerEffect((byte)0, 2);
							hitAllOnScreen();
							setState((byte)41);
						}
						break;
					// clearAction right after hitEnemies cancels the hit-stop that hitEnemies
					// queued, so this melee never freezes.
					case 32:
						hitEnemies();
						clearAction();
						if(isLastFrame()) {
							setState((byte)1);
						}
						break;
					case 35:
						if(isLastFrame()) {
							setState((byte)36);
							remaining = 170;
						}
						break;
					// In the charge, hitEnemies pushes enemies into state 6 without freezing this
					// unit, so updateCharge moves every tick.
					case 36:
						hitEnemies();
						updateCharge();
						break;
					case 41:
						if(isLastFrame()) {
							setPosition(homeX, homeY);
							setState((byte)42);
						}
						break;
					case 42:
						if(isLastFrame()) {
							screen.stopParticles();
							setState((byte)1);
						}
						break;
				}
				return;
		}
	}
	/**
	 * The special hits every standing enemy whose x is inside the visible field. Units knocked
	 * out, already downed or getting up are skipped. hitReaction 2 makes them bounce upward when the
	 * hit ends.
	 */
	public final void hitAllOnScreen() {
		for(int i=0;i<screen.actors.size();i++) {
			Enemy e = (Enemy)screen.actors.elementAt(i);
			if(e.action != 13 && e.action != 44 && e.action != 14 && e.action != 3 && e.action != 4
					&& e.x >= screen.fieldLeft && e.x <= screen.fieldLeft + screen.fieldWidth) {
				// applyDamage uses this unit's kind and action; from state 10 of kind 4 that is
				// dataAt(0, 14), raised by the bonus in screen state 1.
				applyDamage(e);
				e.setState((byte)5);
				e.hitReaction = 2;
			}
		}
	}
	/**
	 * Catches enemies within 10 pixels of this unit's x and inside the field, skipping those
	 * already pinned (60) and those in the listed launch and knockdown states. Each newly pinned
	 * enemy goes to state 60 and calls screen.onHit three times; since state 60 is then skipped,
	 * that happens once per enemy per sweep.
	 */
	public final void pinNearby() {
		for(int i=0;i<screen.actors.size();i++) {
			Enemy e = (Enemy)screen.actors.elementAt(i);
			if(e.action != 7 && e.action != 13 && e.action != 60 && e.action != 12 && e.action != 17
					&& e.action != 44 && e.action != 3 && e.action != 14 && e.action != 4
					&& e.x >= screen.fieldLeft && e.x <= screen.fieldLeft + screen.fieldWidth
					&& e.x <= this.x + 10 && e.x >= this.x - 10) {
				screen.onHit();
				screen.onHit();
				screen.onHit();
				e.setState((byte)60);
			}
		}
	}
	// knocks an enemy away from this one into the air
	private void launch(Enemy e) {
		e.hitReaction = 0;
		if(e.x > this.x) {
			e.facing = 0;
		}
		else {
			e.facing = 1;
		}
		showHealthBar(e);
		e.health -= dataAt(0, 14);
		e.savedY = e.y;
		e.sinkTimer = 10;
		e.stepCount = 0;
		e.move(0, -10);
		e.setState((byte)7);
	}
	public final void launchPinned() {
		for(int i=0;i<screen.actors.size();i++) {
			Enemy e = (Enemy)screen.actors.elementAt(i);
			if(e.action == 60) {
				launch(e);
			}
		}
	}
	/**
	 * Launches every actor in screen.actors with no state filter, after stopping the particles;
	 * used when the player lands from the state-100 drop.
	 */
	public final void launchAll() {
		screen.stopParticles();
		for(int i=0;i<screen.actors.size();i++) {
			launch((Enemy)screen.actors.elementAt(i));
		}
	}
	/**
	 * AI tick for enemies, played against opponent (the player). Idle (1) chooses between
	 * attacking, wandering and waiting; each attack state ends back in 1, and the hit states
	 * follow the hitReaction that the player's attack chose.
	 */
	public final void think() {
		if(!active)
			return;
		switch(action) {
			case 1: {
				attackLanded = false;
				clearAction();
				// The idle unit always turns toward the opponent: facing 0 when it stands to their
				// right.
				if(this.x > opponent.x) {
					changeState((byte)1, (byte)0);
				}
				else {
					changeState((byte)1, (byte)1);
				}
				// One roll decides the tick: under 50 counts the cooldown down, 50 to 74 starts
				// wandering, 75 and above waits. When the cooldown runs out a second roll is
				// checked against columns 4, 6, 8 and 10 in turn, as rising thresholds; e.g. with
				// 20, 40, 60, 80 a roll of 55 picks state 10 and 90 picks nothing.
				int rnd = GameUtil.randomInt(1, 100);
                if (rnd < 50) {
                    if(--cooldown<=0) {
                        cooldown = this.getParam((byte)1);
                        rnd = GameUtil.randomInt(1, 100);
                        if(rnd <= this.getParam((byte)4)) {
                            this.setState((byte)8);
                            return;
                        }
                        if(rnd <= this.getParam((byte)6)) {
                            this.setState((byte)9);
                        	switch(kind) {
                        		case 3:
                        			remaining = 100;
                        		break;
                        	}
                            return;
                        }
                        if(rnd <= this.getParam((byte)8)) {
                            this.setState((byte)10);
                            switch(kind) {
                        		case 3:
                        			switch(facing) {
                                        case 0:
                                        	this.screen.triggerEffect((byte)2, 1);
                                        	return;
                                        case 1:
                                        	this.screen.triggerEffect((byte)1, 1);
                                        	return;
                                        default:
                                        	return;
                                    }
                        	}
                            return;
                        }
                        if(rnd <=  this.getParam((byte)10)) {
                            this.setState((byte)11);
                            return;
                        }
                	}
                    break;
                }
                if (rnd < 75) {
                    // action is set directly, keeping the idle animation until moveToward's
                    // changeState switches to the walk sequence.
                    action = 2;
                    return;
                }
                break;
			}
            case 2:
				updateWander();
				return;
			case 3:
			case 13:
				if(isLastFrame()) {
					this.delay = 10;
					this.setState((byte)14);
					return;
				}
			break;
			case 4:
				if(isLastFrame()) {
					cooldown = this.getParam((byte)1);
                    setState((byte)1);
                    return;
                }
			break;
			case 5:
				// A hit unit's freeze ends together with the attacker's: once the opponent has no
				// hit-stop, its own is cleared.
				tickPendingAction();
				if(!opponent.hasActionTimer()) {
					clearAction();
				}
				if(isLastFrame() && !hasActionTimer()) {
					switch(hitReaction) {
						case 0:
							// With hitReaction 0, a unit without health goes down only when the
							// player is idle or is of kind 3 or 4; otherwise it returns to idle
							// with a fresh cooldown.
							if(health <= 0 && opponent.action == 1) {
								setState((byte)3);
							}
							else {
								cooldown = this.getParam((byte)1);
								setState((byte)1);
							}
							if((opponent.kind != 3 && opponent.kind != 4) || health > 0) {
								break;
							}
							setState((byte)3);
						break;
						case 1:
							hitReaction = 0;
							if(this.x > opponent.x) {
								facing = 0;
							}
							else
								facing = 1;
							// Launch as in launch(): savedY keeps the floor for the shadow and for
							// the later snap-back.
							savedY = this.y;
							sinkTimer = 10;
							stepCount = 0;
							move(0, -10);
							setState((byte)7);
						break;
						case 2:
							// Bounce: groundY keeps the floor, then the unit is lifted 10 and
							// rises in updateFalling at a speed from randomInt(30, 35).
							groundY = this.y;
                            setState((byte)17);
                            move(0,-10);
                            verticalSpeed = GameUtil.randomInt(30, 35);
						break;
					}
					return;
				}
			break;
			case 6:
				// Enemy push-back of state 6; when the 20 to 40 pixels are used up the unit is
				// knocked down in state 3.
				if(facing == 0) {
					move(8, 0);
				}
				else
					move(-8, 0);
				remaining -= 8;
				if(remaining <= 0) {
					cooldown = this.getParam((byte)1);
					setState((byte)3);
					return;
				}
			break;
			case 7: {
				// Launch slide: 10, 18, 26 and so on per tick; it turns into the sink of state 12
				// once the next step would come within 7 pixels of a field wall.
				int spd = (stepCount++)*8 + 10;
				if(facing == 0) {
					if(this.x + spd + 7 - screen.fieldLeft >= screen.fieldWidth) {
						setState((byte)12);
						return;
					}
					move(spd, 0);
					return;
				}
				if(this.x - spd - 7 <= screen.fieldLeft) {
					setState((byte)12);
					return;
				}
				move(-spd, 0);
				return;
			}
			case 8:
				switch(kind) {
					case 1:
					case 2:
						attackPlayer();
						tickPendingAction();
						if(isLastFrame()) {
							setState((byte)1);
						}
						break;
					case 3:
						fireBall();
						break;
					case 4:
						// Kind 4 opens its approach: state 30 with a wait from randomInt(4, 6).
						if(isLastFrame()) {
							setState((byte)30);
							windupTimer = GameUtil.randomInt(4, 6);
						}
						break;
				}
				return;
			case 9:
				switch(kind) {
					case 3:
						// Within 20 pixels of the opponent the rush turns into the close attack of
						// state 19.
						if(GameUtil.distance(opponent.x, opponent.y, this.x, this.y) <= 20) {
							setState((byte)19);
							return;
						}
						updateRush();
						return;
					case 4:
						if(isLastFrame()) {
							// Two shots 56 start at the top and bottom of the grid on the field
							// edge this unit faces (left for facing 0), with the opposite facing.
							// stateTimer 5 then gives seven ticks in state 34, since the check
							// comes before the decrement.
							if(facing == 0) {
								spawnShot((byte)56, (byte)1, screen.fieldLeft + 10, gridTop + 5);
								spawnShot((byte)56, (byte)1, screen.fieldLeft + 10, gridBottom - 5);
							}
							else {
								spawnShot((byte)56, (byte)0, screen.fieldLeft + screen.fieldWidth - 10, gridTop + 5);
								spawnShot((byte)56, (byte)0, screen.fieldLeft + screen.fieldWidth - 10, gridBottom - 5);
							}
							setState((byte)34);
							stateTimer = 5;
							return;
						}
						return;
					default:
						if(isLastFrame()) {
							setState((byte)1);
							return;
						}
						return;
				}
			case 10:
				switch(kind) {
					case 3:
						updateSpitter();
						break;
					case 4:
						// The lasers are built on the last frame; state 40 then waits for them.
						if(isLastFrame()) {
							setState((byte)40);
							buildLasers();
							screen.lockScroll();
							return;
						}
						break;
				}
				return;
			case 12:
				// Sinks 4 pixels sideways and 4 down per tick; sinkTimer 10 gives three ticks.
				if(facing == 0) {
					move(-4,4);
				}
				else
					move(4,4);
				sinkTimer-=4;
				if(sinkTimer <= 0) {
					this.setState((byte)13);
					return;
				}
			break;
			case 14:
				// A unit with no health stays in 14; only kinds 1 and 2 go on to blink and hide.
				if(health <= 0) {
					switch(kind) {
						case 1:
						case 2:
							setState((byte)44);
							blinking = true;
							// A knocked-out enemy of kind 1 or 2 is drawn blinking for 15 ticks
							// and then hidden in state 44.
							stateTimer = 15;
						break;
					}
					return;
				}
				if(--delay <= 0) {
					setState((byte)4);
					return;
				}
			break;
			case 17:
				updateFalling();
				return;
			case 19:
				attackPlayer();
				tickPendingAction();
				if(isLastFrame()) {
					setState((byte)1);
					return;
				}
			break;
			case 30: {
				// Kind 4 approach: acquireTarget walks to random edge points until windupTimer has
				// run out on an arrival; then the unit picks a spot 15 pixels to either side of
				// the opponent, moves there at 15 per step and turns to face them for state 31.
				if(aimed) {
                	if(moveToward(aimX,aimY,15)) {
                		if(this.x < this.opponent.x) {
                        	changeState((byte)31, (byte)1);
                        }
                        else
                        	changeState((byte)31, (byte)0);
                		aimed = false;
                		return;
                	}
                	break;
                }
                boolean done = acquireTarget();
                // windupTimer-- runs on every tick because it sits left of &&, so a timer of 4 is
                // spent on the sixth tick; an arrival before that just starts a new edge trip.
                if(windupTimer-- < 0 && done) {
                	aimed = true;
                	if(GameUtil.randomInt(0, 1) == 0)
                		aimX = this.opponent.x - 15;
                	else
                		aimX = this.opponent.x + 15;
                    aimY = this.opponent.y;
                    return;
                }
                break;
			}
			case 31:
				if(isLastFrame()) {
					setState((byte)32);
					return;
				}
			break;
			case 32:
				attackPlayer();
				tickPendingAction();
				if(isLastFrame()) {
					setState((byte)1);
					return;
				}
			break;
			case 34:
				if(stateTimer-- < 0) {
					setState((byte)35);
					return;
				}
			break;
			case 35:
				if(isLastFrame()) {
					setState((byte)36);
					remaining = 170;
					return;
				}
			break;
			case 36:
				attackPlayer();
				updateCharge();
				return;
			case 40:
				// The laser state waits until drawLasers has switched off every beam.
				if(allLasersDone()) {
					screen.unlockScroll();
					setState((byte)42);
					return;
				}
			break;
			case 41:
				// State 41 follows a laser hit: the unit stands on the player and strikes once,
				// then goes home when the animation and the hit-stop are over.
				attackPlayer();
				tickPendingAction();
				if(isLastFrame() && !hasActionTimer()) {
					screen.unlockScroll();
					setPosition(homeX, homeY);
					setState((byte)42);
				}
			break;
			case 42:
				if(isLastFrame()) {
					setState((byte)1);
					return;
				}
			break;
			case 44:
				if(stateTimer-- <= 0) {
					hidden = true;
					return;
				}
			break;
			case 60:
				// Pinned enemies only throw sparks until launchPinned moves them on.
				if(GameUtil.randomInt(1, 100) < 30) {
					spawnShot((byte)54, GameUtil.randomInt(0, 1)==0?(byte)0:(byte)1, GameUtil.randomInt(this.x-10, this.x+10), GameUtil.randomInt(this.y-30, this.y));
					return;
				}
			break;
			case 70:
				// stateTimer is 0 on landing, so without a hit the unit gets up on its first tick
				// here, moving back down the 10 pixels it was lifted.
				stateTimer--;
				if(stateTimer <= 0 && !hitWhileDown) {
					this.move(0,10);
					this.setState((byte)13);
					return;
				}
				if(hitWhileDown) {
					// A downed unit that was hit waits on the player: a queued fourth combo hit
					// (nextState 11) relaunches it from ground level (y + 10) with the player's
					// opposite facing, and a cleared nextState releases it to get up on a later
					// tick.
					if(opponent.nextState == 11) {
						hitWhileDown = false;
						if(opponent.facing == 1) {
							facing = 0;
						}
						else
							facing = 1;
						savedY = this.y+10;
						sinkTimer = 10;
						stepCount = 0;
						this.setState((byte)7);
						return;
					}
					if(opponent.nextState == -1) {
						hitWhileDown = false;
						return;
					}
				}
			break;
		}
	}
	private void buildLasers() {
		// Each beam row holds: [0] 1 while drawn, [1] start side (0 top, 1 bottom, 2 left, 3
		// right), [2] 0 straight or 1 diagonal, [3] growth per tick, [4] width, [5] width at which
		// it vanishes, [6] widening step, [7] start delay, [8] and [9] tip position, [10] and [11]
		// diagonal step, [12] 1 once fully extended, [13] and [14] diagonal start point.
		lasers = new int [5] [15];
        for(int i1=0;i1<lasers.length;i1++) {
        	lasers[i1] [0] = 1;
        	lasers[i1] [1] = GameUtil.randomInt(0, 3);
        	if(GameUtil.randomInt(1, 100) <= 50) {
            	lasers[i1] [2] = 0;
            }
            else
            {
            	lasers[i1] [2] = 1;
            }
        	lasers[i1] [3] = GameUtil.randomInt(7, 7);
            lasers[i1] [4] = GameUtil.randomInt(2, 2);
            lasers[i1] [5] = GameUtil.randomInt(15, 15);
            lasers[i1] [6] = GameUtil.randomInt(1, 1);
            lasers[i1] [7] = GameUtil.randomInt(0, 0);
            lasers[i1] [12] = 0;
        	// Beams start on a random point of their side: top and bottom beams at a random field
        	// x, left and right beams at a random grid y.
        	switch(lasers[i1] [1]) {
            	case 0: {
            		lasers[i1] [8] = GameUtil.randomInt(screen.fieldLeft, (screen.fieldLeft+screen.fieldWidth));
            		lasers[i1] [9] = gridTop;
            	}
            	break;
            	case 1: {
            		lasers[i1] [8] = GameUtil.randomInt(screen.fieldLeft, (screen.fieldLeft+screen.fieldWidth));
            		lasers[i1] [9] = gridBottom;
            	}
            	break;
            	case 2: {
            		lasers[i1] [8] = screen.fieldLeft;
            		lasers[i1] [9] = GameUtil.randomInt(gridTop, gridBottom);
            	}
            	break;
            	case 3: {
            		lasers[i1] [8] = (screen.fieldLeft + screen.fieldWidth);
            		lasers[i1] [9] = GameUtil.randomInt(gridTop, gridBottom);
            	}
            	break;
            }
        	// diagonal beams get a random slope
        	if(lasers[i1] [2] == 1) {
            	// The step away from the side is the growth [3]; the sideways step from
            	// randomInt(2, 4) points inward when the start is within 10 pixels of a side edge
            	// and has a random sign otherwise. Example: a top beam at fieldLeft+5 gets [10] =
            	// curvX, positive, and [11] = 7.
            	int curv_X = (GameUtil.randomInt(0, 1) == 0?1:-1);
            	int curvX = GameUtil.randomInt(2, 4);
                int curvY = GameUtil.randomInt(2, 4);
                switch(lasers[i1] [1]) {
                	case 0: {
                		if(lasers[i1] [8] < (screen.fieldLeft+10))
                			lasers[i1] [10] = curvX;
                		else
                			if(lasers[i1] [8] > (screen.fieldLeft+screen.fieldWidth-10))
                    			lasers[i1] [10] = -curvX;
                			else
                				lasers[i1] [10] = curv_X*curvX;
                		lasers[i1] [11] = lasers[i1] [3];
                	}
                	break;
                	case 1: {
                		if(lasers[i1] [8] < (screen.fieldLeft+10))
                			lasers[i1] [10] = curvX;
                		else
                			if(lasers[i1] [8] > (screen.fieldLeft+screen.fieldWidth-10))
                    			lasers[i1] [10] = -curvX;
                			else
                				lasers[i1] [10] = curv_X*curvX;
                		lasers[i1] [11] = -lasers[i1] [3];
                	}
                	break;
                	case 2: {
						lasers[i1] [10] = lasers[i1] [3];
						if(lasers[i1] [9] < (gridTop+10))
                			lasers[i1] [11] = curvY;
                		else
                			if(lasers[i1] [9] > (gridBottom-10))
                    			lasers[i1] [11] = -curvY;
                			else
                				lasers[i1] [11] = curv_X*curvY;
					}
					break;
                	case 3: {
                		lasers[i1] [10] = -lasers[i1] [3];
                		if(lasers[i1] [9] < (gridTop+10))
                			lasers[i1] [11] = curvY;
                		else
                			if(lasers[i1] [9] > (gridBottom-10))
                    			lasers[i1] [11] = -curvY;
                			else
                				lasers[i1] [11] = curv_X*curvY;
                	}
                	break;
                }
                // Only diagonal beams record a start point; drawBeam and laserHitsPlayer draw and
                // test from it.
                lasers[i1] [13] = lasers[i1] [8];
                lasers[i1] [14] = lasers[i1] [9];
        	}
        }
	}
	/**
	 * Draws every beam and advances it one step per call, at field-relative x (screen x minus
	 * fieldLeft) clipped to the grid. Beams grow in black until all are fully extended; then they
	 * turn red, widen and vanish, and only in that phase can they hit the player.
	 */
	public final void drawLasers(Graphics g) {
		g.setColor(0);
        g.setClip(0, gridTop, screen.fieldWidth, gridBottom - gridTop);
        boolean flag = true;
        for (int i = 0; i < lasers.length; i++) {
            if (lasers[i] [12]==0) {
                flag = false;
                break;
            }
        }
        // once every beam is fully extended they widen and then vanish
        if(flag) {
        	g.setColor(0xff0000);
            for (int i = 0; i < lasers.length; i++) {
                // Widening adds [6]<<1 = 2 per call from width 2, so after seven calls the width
                // is 16, over 15, and the beam is switched off.
                if (screen.frameCount%1==0 && lasers[i] [12]==1) {
                	lasers[i] [4]+=lasers[i] [6]<<1;
                    if (lasers[i] [4] > lasers[i] [5]) {
                    	lasers[i] [0] = 0;
                    }
                }
            }
        }
        for (int a = 0; a < lasers.length; a++) {
            // A positive [7] holds the beam back for that many calls.
            if (lasers[a] [7] > 0) {
                lasers[a] [7]--;
            }
            else {
                if (lasers[a] [0] == 1) {
                    switch(lasers[a] [2]) {
                        case 0: {
                            switch(lasers[a] [1]) {
                                case 0: {
                                    // A top beam is a rectangle from gridTop down to its tip,
                                    // growing 7 per call until the next step would reach
                                    // gridBottom.
                                    g.fillRect(lasers[a] [8]-screen.fieldLeft-(lasers[a] [4]>>1), gridTop, lasers[a] [4], lasers[a] [9] - gridTop);
                                    if(lasers[a] [9] + lasers[a] [3] >= gridBottom) {
                                    	lasers[a] [12] = 1;
                                    }
                                    else
                                    	lasers[a] [9] += lasers[a] [3];
                                }
                                break;
                                case 1: {
                                    g.fillRect(lasers[a] [8]-screen.fieldLeft-(lasers[a] [4]>>1), gridBottom-(gridBottom - lasers[a] [9]), lasers[a] [4], gridBottom - lasers[a] [9]);
                                    if(lasers[a] [9] - lasers[a] [3] <= gridTop) {
                                    	lasers[a] [12] = 1;
                                    }
                                    else
                                    	lasers[a] [9] -= lasers[a] [3];
                                }
                                break;
                                case 2: {
                                    // Left beams fill from field x 0 to the tip, right beams from
                                    // the tip to the field width.
                                    g.fillRect(0, lasers[a] [9]-(lasers[a] [4]>>1), lasers[a] [8]-screen.fieldLeft, lasers[a] [4]);
                                    if(lasers[a] [8] + lasers[a] [3] >= (screen.fieldLeft+screen.fieldWidth)) {
                                    	lasers[a] [12] = 1;
                                    }
                                    else
                                    	lasers[a] [8] += lasers[a] [3];
                                }
                                break;
                                case 3: {
                                    g.fillRect(lasers[a] [8]-screen.fieldLeft, lasers[a] [9]-(lasers[a] [4]>>1), screen.fieldWidth - (lasers[a] [8]-screen.fieldLeft), lasers[a] [4]);
                                    if(lasers[a] [8] - lasers[a] [3] <= screen.fieldLeft) {
                                    	lasers[a] [12] = 1;
                                    }
                                    else
                                    	lasers[a] [8] -= lasers[a] [3];
                                }
                                break;
                            }
                        }
                        break;
                        case 1: {
                            // Diagonal tips stop moving once marked extended; a tip is marked when
                            // it leaves the field or the grid on its far sides.
                            if(lasers[a] [12] == 0) {
                            	lasers[a] [8] += lasers[a] [10];
                            	lasers[a] [9] += lasers[a] [11];
                            }
                            switch(lasers[a] [1]) {
                                case 0: {
                                    drawBeam(g, lasers[a] [13] - screen.fieldLeft, lasers[a] [14], lasers[a] [8] - screen.fieldLeft, lasers[a] [9], lasers[a] [4], 0);
                                	if(lasers[a] [8] <= (screen.fieldLeft) || lasers[a] [8] >= (screen.fieldLeft+screen.fieldWidth)|| lasers[a] [9] >= gridBottom) {
                                    	lasers[a] [12] = 1;
                                    }
                                }
                                break;
                                case 1: {
                                    drawBeam(g, lasers[a] [13] - screen.fieldLeft, lasers[a] [14], lasers[a] [8] - screen.fieldLeft, lasers[a] [9], lasers[a] [4], 0);
                                    if(lasers[a] [8] <= (screen.fieldLeft) || lasers[a] [8] >= (screen.fieldLeft + screen.fieldWidth) || lasers[a] [9] <= gridTop) {
                                    	lasers[a] [12] = 1;
                                    }
                                }
                                break;
                                case 2: {
                                    drawBeam(g, lasers[a] [13] - screen.fieldLeft, lasers[a] [14], lasers[a] [8] - screen.fieldLeft, lasers[a] [9], lasers[a] [4], 1);
                                    if(lasers[a] [9] >= (gridBottom) || lasers[a] [9] <= (gridTop) || lasers[a] [8] >= (screen.fieldLeft+screen.fieldWidth)) {
                                    	lasers[a] [12] = 1;
                                    }
                                }
                                break;
                                case 3: {
                                    drawBeam(g, lasers[a] [13] - screen.fieldLeft, lasers[a] [14], lasers[a] [8] - screen.fieldLeft, lasers[a] [9], lasers[a] [4], 1);
                                    if(lasers[a] [9] >= (gridBottom) || lasers[a] [9] <= (gridTop) || lasers[a] [8] <= screen.fieldLeft) {
                                    	lasers[a] [12] = 1;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        default:
                        break;
                    }
                }
            }
        }
        // Beams hit only once all of them are fully extended. The first hit throws the player up,
        // moves this unit onto them and takes dataAt(4,9) from the player's hp.
        if (flag && laserHitsPlayer()) {
        	this.opponent.setState((byte)17);
        	this.setState((byte)41);
        	this.screen.playerHp -= dataAt(4,9);
        	this.homeX = this.x;
        	this.homeY = this.y;
        	this.setPosition(this.opponent.x, this.opponent.y);
        	this.opponent.groundY = this.opponent.y;
    		this.opponent.move(0, -10);
    		opponent.verticalSpeed = GameUtil.randomInt(40, 50);
        	// Both hit-stops are dropped so the player's bounce and this unit's state 41 start on
        	// their next ticks.
        	clearAction();
        	opponent.clearAction();
            this.screen.triggerEffect((byte)0, 2);
        }
	}
	/**
	 * Draws a thick line as width one-pixel lines, shifted along x (axis 0) or along y (axis 1).
	 * Example: width 2 gives offsets -1 and 0.
	 */
	private void drawBeam(Graphics g, int x_, int y_, int x_1,int y_1, int width, int axis) {
		if(axis == 0) {
			int d1 =  x_ - (width>>1);
			int d2 = x_1 - (width>>1);
			while(d1 < x_ + (width>>1)) {
            	g.drawLine(d1, y_, d2, y_1);
            	d1++;
            	d2++;
            }
		}
		else {
			int d1 =  y_ - (width>>1);
			int d2 = y_1- (width>>1);
			while(d1 < y_ + (width>>1)) {
            	g.drawLine(x_,d1,x_1,d2);
            	d1++;
            	d2++;
           }
		}
	}
	/**
	 * True only when no beam has [0] of 1 or 2; the widening in drawLasers sets [0] to 0.
	 */
	private boolean allLasersDone() {
		boolean flag = true;
		for(int i=0;i<lasers.length;i++) {
			if(lasers[i] [0] == 1 || lasers[i] [0] == 2) {
				flag = false;
				break;
			}
		}
		return flag;
	}
	/**
	 * Steps this unit toward (x, y) and reports arrival. Each axis moves speed times its calcRatio
	 * value shifted right by 10, at least 1 when nonzero; e.g. speed 15 and ratio 512 give 7.
	 * While walking (action 2) it also turns the walk animation: codes 20 and 23, where x grows,
	 * face 1, and 21 and 22 face 0.
	 */
	public final boolean moveToward(int x,int y,int speed) {
		int xRatio,yRatio,amountY,amountX;
	    byte dir;
	    yRatio = GameUtil.calcRatio(this.x, this.y, x, y, 1);
	    xRatio = GameUtil.calcRatio(this.x, this.y, x, y, 2);
	    dir = GameUtil.directionCode(this.x, this.y, x, y);
	    amountX = speed*xRatio;
	    amountY = speed*yRatio;
	    if (amountX != 0 && amountX < 1024) {
	        amountX = 1;
	    }
	    else {
	        amountX = amountX >> 10;
	    }
	    if (amountY != 0 && amountY < 1024) {
	        amountY = 1;
	    }
	    else {
	        amountY = amountY >> 10;
	    }
	    switch(dir) {
	    	case 20:
	    		if(action == 2) {
	        		changeState((byte)2, (byte)1);
	        	}
    			this.x += amountX;
    			this.y -= amountY;
    			if(this.x > x )
    				this.x = x;
    			else if(this.y < y)
    				this.y = y;
    	    break;
    	    case 21:
    	    	if(action == 2) {
	        		changeState((byte)2, (byte)0);
	        	}
    			this.x -= amountX;
    			this.y -= amountY;
    			if(this.x < x )
    				this.x = x;
    			else if(this.y < y)
    				this.y = y;
    	    break;
    	    case 22:
    	    	if(action == 2) {
	        		changeState((byte)2, (byte)0);
	        	}
    			this.x -= amountX;
    			this.y += amountY;
    			if(this.x < x )
    				this.x = x;
    			else if(this.y > y)
    				this.y = y;
    	    break;
    	    case 23:
    	    	if(action == 2) {
	        		changeState((byte)2, (byte)1);
	        	}
    			this.x += amountX;
    			this.y += amountY;
    			if(this.x > x )
    				this.x = x;
    			else if(this.y > y)
    				this.y = y;
    	    break;
    	}
    	// row is refreshed because y may have changed, and the hit checks depend on it.
    	updateRow();
	    if(this.x == x && this.y == y )
            return true;
	    else
	    	return false;
	}
	/**
	 * Two phases: the first call picks a random point on a random grid edge and returns false;
	 * later calls walk there at 15 per step, and the arrival clears aimSide and returns true once.
	 */
	public final boolean acquireTarget() {
        if (aimSide == -1) {
        	aimSide = GameUtil.randomInt(0,3);
            switch(aimSide) {
                case 0: {
                	aimX = GameUtil.randomInt(screen.fieldLeft, (screen.fieldLeft+screen.fieldWidth));
                	aimY = gridTop;
                }
                break;
                case 1: {
                	aimX = GameUtil.randomInt(screen.fieldLeft, (screen.fieldLeft+screen.fieldWidth));
                	aimY = gridBottom;
                }
                break;
                case 2: {
                	aimX = screen.fieldLeft;
                	aimY = GameUtil.randomInt(gridTop, gridBottom);
                }
                break;
                case 3: {
                	aimX = (screen.fieldLeft + screen.fieldWidth);
                	aimY = GameUtil.randomInt(gridTop, gridBottom);
                }
                break;
            }
        }
        else if(moveToward(aimX,aimY,15)) {
            aimSide = -1;
            return true;
        }
        return false;
    }
	/**
	 * Tests a 30 by 15 box at (x-15, y-7) of the player against every beam in field coordinates,
	 * the same shapes drawLasers paints shifted by fieldLeft.
	 */
	public final boolean laserHitsPlayer() {
		int x_ = this.opponent.x-15;
		int y_ = this.opponent.y-7;
        for(int i=0;i<lasers.length;i++) {
        	if(lasers[i] [2] == 0) {
        		switch(lasers[i] [1]) {
	            	case 0: {
	            		if(GameUtil.rectsOverlap(x_, y_, 30, 15, lasers[i] [8]-(lasers[i] [4]>>1), gridTop, lasers[i] [4], lasers[i] [9] - gridTop)) {
	                		return true;
	                	}
	            	}
	            	break;
	            	case 1: {
	            		if(GameUtil.rectsOverlap(x_, y_, 30, 15, lasers[i] [8]-(lasers[i] [4]>>1), gridBottom-(gridBottom - lasers[i] [9]), lasers[i] [4], gridBottom - lasers[i] [9])) {
	                		return true;
	                	}
	            	}
	            	break;
	            	case 2: {
	            		if(GameUtil.rectsOverlap(x_, y_, 30, 15, screen.fieldLeft, lasers[i] [9]-(lasers[i] [4]>>1), lasers[i] [8]-screen.fieldLeft, lasers[i] [4])) {
	                		return true;
	                	}
	            	}
	            	break;
	            	case 3: {
	            		if(GameUtil.rectsOverlap(x_, y_, 30, 15, lasers[i] [8], lasers[i] [9]-(lasers[i] [4]>>1), screen.fieldWidth-(lasers[i] [8]-screen.fieldLeft), lasers[i] [4])) {
	                		return true;
	                	}
	            	}
	            	break;
	            }
        	}
        	else {
        		// walk along the diagonal beam and test each step
        		int amount;
        		int tX,tY;
        		switch(lasers[i] [1]) {
	            	case 0: {
	            		// The walk starts at the recorded start point and follows [10] and [11]
	            		// until it leaves the grid, covering the whole path; drawLasers calls this
	            		// only once every beam is extended, when that path matches the drawn line.
	            		// Each step tests a strip of width by 1, or 1 by width for left and right
	            		// beams.
	            		amount = lasers[i] [4];
	            		tX = lasers[i] [13]-(amount>>1);
        				tY = lasers[i] [14];
        				do {
        					if(GameUtil.rectsOverlap(x_, y_, 30, 15, tX, tY, amount, 1)) {
								return true;
							}
        					tX += lasers[i] [10];
	        				tY += lasers[i] [11];
        				} while(tX > screen.fieldLeft && tX < screen.fieldLeft+screen.fieldWidth && tY < gridBottom);
	            	}
	            	break;
	            	case 1: {
	            		amount = lasers[i] [4];
	            		tX = lasers[i] [13]-(amount>>1);
        				tY = lasers[i] [14];
        				do {
        					if(GameUtil.rectsOverlap(x_, y_, 30, 15, tX, tY, amount, 1)) {
								return true;
							}
        					tX += lasers[i] [10];
	        				tY += lasers[i] [11];
        				} while(tX > screen.fieldLeft && tX < screen.fieldLeft+screen.fieldWidth && tY > gridTop);
	            	}
	            	break;
	            	case 2: {
	            		amount = lasers[i] [4];
	            		tX = lasers[i] [13];
        				tY = lasers[i] [14]-(amount>>1);
        				do {
        					if(GameUtil.rectsOverlap(x_, y_, 30, 15, tX, tY, 1, amount)) {
								return true;
							}
        					tX += lasers[i] [10];
	        				tY += lasers[i] [11];
        				} while(tY < gridBottom && tY > gridTop && tX < screen.fieldLeft+screen.fieldWidth);
	            	}
	            	break;
	            	case 3: {
	            		amount = lasers[i] [4];
	            		tX = lasers[i] [13];
        				tY = lasers[i] [14]-(amount>>1);
        				do {
        					if(GameUtil.rectsOverlap(x_, y_, 30, 15, tX, tY, 1, amount)) {
								return true;
							}
        					tX += lasers[i] [10];
	        				tY += lasers[i] [11];
        				} while(tY < gridBottom && tY > gridTop && tX > screen.fieldLeft);
	            	}
	            	break;
	            }
        	}
        }
        return false;
	}
	/**
	 * AI hit check, once per attack: nothing happens while the player is in state 5, after this
	 * attack has landed, during the kind 3 player's rush (111 and 19), or when the rows differ by
	 * more than column 16.
	 */
	public final void attackPlayer() {
    	if(opponent.action == 5 || attackLanded) {
    		return;
    	}
    	if(opponent.kind == 3 && (opponent.action == 111 || opponent.action == 19)) {
    		return;
    	}
    	if(Math.abs(this.row - opponent.row) > this.getParam((byte)16)) {
    		return;
    	}
		int a2 = 0;
		int w2 = 0;
		int h2 = 0;
		int t1;
    	// Only the first box of type 1 in this frame and the first box of type 0 of the player are
    	// compared, and only along x: both heights are the screen height, so depth is judged by
    	// rows alone.
    	int frameCount = this.getBoxCount();
		for(t1=0;t1<frameCount;t1++) {
			if(this.getFrameValue(t1, (byte)1) == 1) {
				a2 = this.x + this.getFrameValue(t1, (byte)2);
    			w2 = this.getFrameValue(t1, (byte)4);
    			h2 = Display2.screenHeightConst;
    			break;
			}
		}

		int a1 = 0;
		int w1 = 0;
		int h1 = 0;
		int y_ = 0;
		int t2 = 0;
		frameCount = opponent.getBoxCount();
		for(t1=0;t1<frameCount;t1++) {
			if(opponent.getFrameValue(t1, (byte)1) == 0) {
				a1 = opponent.x+opponent.getFrameValue(t1, (byte)2);
				y_ = opponent.y+opponent.getFrameValue(t1, (byte)3);
				w1 = opponent.getFrameValue(t1, (byte)4);
				t2 = opponent.getFrameValue(t1, (byte)5);
				h1 = Display2.screenHeightConst;
    			break;
			}
		}

		if(GameUtil.rectsOverlap(a2, 0, w2, h2, a1, 0, w1, h1)) {
			attackLanded = true;
			screen.resetKillCounter();
			// The attacker freezes for 5 ticks, shows a spark inside the player's box and takes hp
			// through applyCost only when not already frozen.
			if(!this.hasActionTimer()) {
				queueAction((byte)1,5);
				this.spawnShot((byte)54, GameUtil.randomInt(0, 1)==0?(byte)0:(byte)1, GameUtil.randomInt(a1, a1+w1), GameUtil.randomInt(y_,y_+t2));
				applyCost();
			}
			// The player then reacts by attack: 8 freezes it in state 5, 19 and 32 send it to
			// state 20, 36 pushes it back 20 to 40 pixels with a spark, and 41 only freezes it.
			// Any queued combo follow-up is dropped.
			switch(this.action) {
			    case 8:
			    	opponent.queueAction((byte)0,5);
            		opponent.setState((byte)5);
			    break;
			    case 19:
			    	opponent.setState((byte)20);
            		opponent.queueAction((byte)1,5);
			    break;
			    case 32:
			    	opponent.queueAction((byte)0,5);
            		opponent.setState((byte)20);
			    break;
			    case 36:
			    	opponent.remaining = GameUtil.randomInt(20,40);
			    	opponent.setState((byte)6);
			    	opponent.sparkPending = true;
			    break;
			    case 41:
			    	opponent.queueAction((byte)0,5);
			    break;
			}
			opponent.nextState = -1;
		}
	}
	/**
	 * The cost for the current attack is taken from the data table and subtracted from the
	 * player's hp.
	 */
	public final void applyCost() {
		int i = 0;
		switch(this.action) {
		    case 8:
		    case 32:
		    	i = this.getParam((byte)5);
		    break;
		    case 19:
		    	i = this.getParam((byte)7);
		    break;
		    case 36:
		    	i = this.getParam((byte)7);
		    break;
		    case 41:
		    	i = this.getParam((byte)9);
		    break;
		}
		// States without a listed cost subtract 0.
		screen.playerHp -= i;
	}
	/**
	 * Damage for the unit this attacker hits, chosen by this unit's kind and action; combinations
	 * not listed deal 0. Kind 0 reads its own columns 5, 7, 9, 11 and 12; kinds 3 and 4 read row 0
	 * columns 13 and 14 or row 4 column 5.
	 */
	public final void applyDamage(Enemy enemy) {
		int i = 0;
		switch(kind) {
			case 0: {
				switch(action) {
					case 8:
						i = this.getParam((byte)5);
					break;
					case 9:
						i = this.getParam((byte)7);
					break;
					case 10:
						i = this.getParam((byte)9);
					break;
					case 11:
						i = this.getParam((byte)11);
					break;
					case 16:
						i = this.getParam((byte)12);
					break;
				}
			}
			break;
			case 3: {
				switch(action) {
					case 111:
						i = dataAt(0, 13);
					break;
				}
			}
			break;
			case 4: {
				switch(action) {
					case 10:
						i = dataAt(0, 14);
					break;
					case 32:
						i = dataAt(4,5);
					break;
					case 36:
						i = dataAt(0, 13);
					break;
				}
			}
			break;
		}
		// Example: lives 2 gives (1024+614)*i>>10, so 100 becomes 159.
		if(screen.state == 1) {
			// bonus of 30% per level (10-bit fixed point)
			i = ((1024+(screen.lives*307)) * i) >> 10;
        }
		enemy.health -= i;
	}
	/**
	 * Player hit check against every actor. The attack box is the first type-1 box of this frame;
	 * each enemy not skipped and within the row reach is compared along x against its type-0
	 * boxes, and the first that overlaps is the one used.
	 */
	public final void hitEnemies() {
		// The dash does nothing with gauge under 20, so the 20 taken when it connects never drives
		// the gauge below zero.
		if(action == 15 && this.screen.gauge < 20)
			return;
		int a2 = 0;
		int w2 = 0;
		int h2 = 0;
		int t1;
    	int frameCount = this.getBoxCount();
		for(t1=0;t1<frameCount;t1++) {
			if(this.getFrameValue(t1, (byte)1) == 1) {
				a2 = this.x + this.getFrameValue(t1, (byte)2);
    			w2 = this.getFrameValue(t1, (byte)4);
    			h2 = Display2.screenHeightConst;
    			break;
			}
		}

		for(int i=0;i<screen.actors.size();i++) {
			Enemy e = (Enemy)screen.actors.elementAt(i);
			// Skips hidden units, those in states 7, 6 and 3, and those in 17 unless this is state
			// 16.
			if(e.action == 7 || e.hidden || e.action == 6 || e.action == 3 || (e.action == 17 && this.action != 16))
				continue;
			if(Math.abs(this.row-e.row) > this.getParam((byte)16)) {
				continue;
			}
			frameCount = e.getBoxCount();
			for(t1=0;t1<frameCount;t1++) {
				if(e.getFrameValue(t1, (byte)1) != 0)
					continue;
				int a1 = e.x+e.getFrameValue(t1, (byte)2);
				int w1 = e.getFrameValue(t1, (byte)4);
				if(!GameUtil.rectsOverlap(a2, 0, w2, h2, a1, 0, w1, Display2.screenHeightConst))
					continue;
				if (this.action != 53 && this.action != 51 && this.action != 52) {
			  		screen.stopParticles();
			  	}
				// damage is dealt only once per animation sequence
				if(e.hitId != this.sequence) {
					e.hitId = this.sequence;
					this.spawnShot((byte)54, GameUtil.randomInt(0, 1)==0?(byte)0:(byte)1, GameUtil.randomInt(a1, a1+w1),
							GameUtil.randomInt(e.y+e.getFrameValue(t1, (byte)3), e.y+e.getFrameValue(t1, (byte)3)+e.getFrameValue(t1, (byte)5)));
					applyDamage(e);
					// The dash and state 16 do not call onHit here; state 16 calls it below on
					// each new hit-stop instead.
					if(action != 16 && action != 15) {
			  			this.screen.onHit();
			  		}
					if(this.screen.hasBonus()) {
			  			spawnEffect(GameUtil.randomInt(e.x-5, e.x+5), e.y-30, e.y);
			  		}
				}
				// The bar refresh and the freeze below run on every overlapping tick, not only on
				// first contact.
				showHealthBar(e);
				// Example in state 16: the 5-tick stop counts down in update, so an enemy that
				// stays in the box takes the extra applyDamage every fifth tick. The charge (36)
				// queues no stop at all.
				if(!hasActionTimer()) {
					if(action == 16) {
						this.screen.onHit();
						applyDamage(e);
					}
					if(action != 36) {
						queueAction((byte)1,5);
					}
				}
				// Combo hits pull a launched or sinking enemy back to its takeoff y; the dash also
				// drops an enemy lying in state 70 onto groundY.
				switch(this.action) {
					case 8:
					case 9:
					case 10:
				    case 11:
				    	switch(e.action) {
				    		case 7:
				    		case 12:
				    			e.setPosition(e.x,e.savedY);
				    		break;
			    		}
				    break;
				    case 15:
				    	switch(e.action) {
				    		case 7:
				    		case 12:
				    			e.setPosition(e.x,e.savedY);
				    		break;
				    		case 70:
				    			e.y = e.groundY;
				    		break;
			    		}
			    	break;
				}
				// Reactions: combo hits 8 to 10 freeze the enemy in state 5 or mark a downed one,
				// 11 sets hitReaction 1 to launch it, the dash sets 2 to bounce it and flags
				// pendingHit, 16 freezes it without changing its state, 32 freezes it, and 36 and
				// 111 push it 20 to 40 pixels away.
				switch(this.action) {
					case 8:
					case 9:
					case 10:
						switch(e.action) {
							case 70:
								e.hitWhileDown = true;
							break;
							default:
								e.setState((byte)5);
								e.queueAction((byte)1,5);
								if(comboState == 2) {
									e.hitReaction = 2;
									break;
								}
								e.hitReaction = 0;
							break;
						}
					break;
					case 11:
						switch(e.action) {
							case 70:
								e.hitWhileDown = true;
								e.queueAction((byte)1,5);
								e.hitReaction = 1;
							break;
							default:
								e.setState((byte)5);
								e.queueAction((byte)1,5);
								e.hitReaction = 1;
							break;
						}
					break;
				    case 15:
				    	e.setState((byte)5);
				    	e.queueAction((byte)1,5);
				    	e.hitReaction = 2;
				    	pendingHit = true;
				    break;
				    case 16:
				    	e.queueAction((byte)0,5);
				    break;
				    case 32:
				    	e.hitReaction = 0;
				    	e.setState((byte)5);
				    	e.queueAction((byte)1,5);
				    break;
				    case 36:
				    case 111:
				    	e.remaining = GameUtil.randomInt(20,40);
				    	if(facing == 0)
				    		e.changeState((byte)6, (byte)1);
				    	else
				    		e.changeState((byte)6, (byte)0);
				    break;
				}
				// Stops at the first overlapping box, so each enemy is handled once per call.
				break;
			}
		}
	}
	/**
	 * The bar lasts 15 ticks on the attacker's facing side; renderAt draws it only for kinds other
	 * than 0, 3 and 4.
	 */
	public final void showHealthBar(Enemy enemy) {
		enemy.barTimer = 15;
		enemy.barSide = this.facing;
	}
	/**
	 * Enemy wandering of state 2: every 50 ticks a roll picks a new target or ends the wander, and
	 * between rolls the unit walks to the target at the column 2 speed.
	 */
	private void updateWander() {
		int p = this.getParam((byte)15);
        int q = this.getParam((byte)16);
        if(--wanderTimer<0) {
            wanderTimer = 50;
            int rnd = GameUtil.randomInt(1, 100);
            // Under 30: any point of the grid. 30 to 59: a spot on this unit's side of the
            // opponent, between p/2 and p pixels away and within q rows. 60 and up: back to idle
            // with cooldown 2.
            if(rnd < 30) {
                targetX = GameUtil.randomInt(screen.fieldLeft, (screen.fieldLeft+screen.fieldWidth));
                targetY = GameUtil.randomInt(gridTop, gridBottom);
            }
            else if(rnd < 60) {
                if(this.x < opponent.x) {
                    targetX = GameUtil.randomInt(opponent.x-p, opponent.x-(p>>1));
                }
                else {
                    targetX = GameUtil.randomInt(opponent.x+(p>>1), opponent.x+p);
                }
                // Example: opponent row 2 and q 3 give rows 0 (clamped from -1) to 5, so y lies
                // between gridTop and gridTop+40.
                int lower = (opponent.row-q < 0?0:opponent.row-q)*rowHeight+gridTop;
                int upper = (opponent.row+q > 10?10:opponent.row+q)*rowHeight+gridTop;
                targetY = GameUtil.randomInt(lower, upper);
            }
            else {
                setState((byte)1);
                wanderTimer = 0;
                cooldown = 2;
            }
            targetMode = 1;
            return;
        }
        switch(targetMode) {
            case 0:
            	return;
            case 1:
            	// Arrival ends the wander with cooldown 0, so the next idle tick that counts the
            	// cooldown rolls for an attack; wanderTimer 0 makes the next wander pick a target
            	// at once.
            	if(this.moveToward(targetX, targetY,this.getParam((byte)2))) {
                    setState((byte)1);
                    wanderTimer = 0;
                    cooldown = 0;
                }
            break;
        }
    }
	/**
	 * Nothing is drawn in state 40, while the lasers are out; other states draw at field-relative
	 * x.
	 */
	public final void draw(Graphics g) {
		switch(action) {
			case 40:
				return;
			default:
				renderAt(g, this.x - this.screen.fieldLeft,this.y);
				return;
		}
	}
	/**
	 * The popup and health bar timers count down here, so they last as many calls as their start
	 * values.
	 */
	public final void renderAt(Graphics g,int x_,int y_) {
		if(!hidden) {
	  		if(popupShown) {
	  			// The popup rises 3 pixels per call from 30 above the unit and disappears once
	  			// popupTimer has run below zero.
	  			GameUtil.drawImageRect(g, this.screen.hudSheet, (x_-(this.screen.hudFrames[14] [2]>>1)), y_-30-( (popupStart-popupTimer)*3 ), this.screen.hudFrames[14]);
	  			if(popupTimer-- <= 0)
            		this.popupShown = false;
	  		}
	  		// shake the sprite on alternate ticks
	  		switch(action) {
	  			case 5:
	  			case 16:
	  				if(this.hasActionTimer() && screen.frameCount % 2 == 0) {
		        		x_++;
		        	}
	  			break;
	  			case 50:
	  				if(screen.frameCount % 2 == 0) {
		        		x_++;
		        	}
	  				drawParticles(g);
	  			break;
	  			case 60:
	  				if(screen.frameCount % 2 == 0) {
		        		x_++;
		        	}
	  			break;
	  			case 70:
	  				if(this.hitWhileDown && screen.frameCount % 2 == 0) {
		        		x_++;
		        	}
	  			break;
	  		}
	  		// Kind 4 casts no shadow. The shadow stays at the takeoff y in 7 and 12 and at groundY
	  		// in 17 and 70, is left out in 100, and uses actorFrames[0] in the lying states and
	  		// actorFrames[1] otherwise.
	  		if(this.kind != 4) {
	  			switch(action) {
		  			case 7:
		  			case 12:
		  				GameUtil.drawImageRect(g, this.screen.shadowImage, (x_-(this.screen.actorFrames[1] [2]>>1)), this.savedY-2, this.screen.actorFrames[0]);
		  			break;
		  			case 13:
		  			case 14:
		  			case 15:
		  			case 44:
		  				GameUtil.drawImageRect(g, this.screen.shadowImage, (x_-(this.screen.actorFrames[1] [2]>>1)), y_-2, this.screen.actorFrames[0]);
		  			break;
		  			case 17:
		  			case 70:
		  				GameUtil.drawImageRect(g, this.screen.shadowImage, (x_-(this.screen.actorFrames[1] [2]>>1)), groundY-2, this.screen.actorFrames[0]);
		  			break;
		  			case 100:
		  			break;
		  			default:
		  				if(kind == 0) {
		  					GameUtil.drawImageRect(g, this.screen.shadowImage, (x_-(this.screen.actorFrames[1] [2]>>1))+2, y_-2, this.screen.actorFrames[1]);
		  					break;
		  				}
		  				GameUtil.drawImageRect(g, this.screen.shadowImage, (x_-(this.screen.actorFrames[1] [2]>>1)), y_-2, this.screen.actorFrames[1]);
		  			break;
	  			}
	  		}
	  		// health bar for enemies that were just hit
	  		if(this.kind != 0 && this.kind != 3 && this.kind != 4 && this.health > 0 && barTimer-- > 0) {
	  			int h;
	  			if(this.health == this.maxHealth)
        			h = 15;
	  			else if(this.health <= 0)
        			h = 0;
            	else {
            		// Fill length out of 15 in 10-bit fixed point. Example: 50 of 200 gives
            		// (51200/200)*15 = 3840, shifted to 3; a unit with health left always shows at
            		// least 1.
            		h = ((this.health << 10) / this.maxHealth * 15) >> 10;
            		if(this.health > 0 && h == 0)
            			h = 1;
                }
	  			g.setClip(0, 0, Display2.screenWidthConst, Display2.screenHeightConst);
            	g.setColor(0xffffff);
            	int x2;
            	int y2;
            	// barSide 0 draws the leader line and frame to the left, with the fill ending at
            	// x_-30; otherwise they go to the right with the fill starting at x_+30.
            	if(barSide == 0) {
                    x2 = x_ - 30 - h;
                    y2 = y_ - 60;
                    g.drawLine(x_ - 20, y_ - 45, x_ - 30, y_ - 60);
                    g.drawLine(x_ - 30, y2, x_ - 30 - 15, y2);
                }
                else {
                    x2 = x_ + 30;
                	y2 = y_ - 60;
                    g.drawLine(x_ + 20, y_ - 45, x2, y2);
                    g.drawLine(x2, y2, x2 + 15, y2);
                }
            	g.setColor(0xff0000);
            	g.fillRect(x2, y2+1, h, 2);
	  		}
	  		// Blinking units are drawn only on even frames.
	  		if(blinking) {
	  			if(screen.frameCount % 2 == 0)
	  				render(g, x_, y_, sequence, frameIndex);
	  		}
	  		else
	  			render(g, x_, y_, sequence, frameIndex);
	  	}
	}
	public final boolean isWalking() {
		return action == 2;
	}
	/**
	 * Changes action and reloads the animation while keeping the facing.
	 */
	public final void setState(byte newAction) {
		changeState(newAction, facing);
	}
	/**
	 * False in every listed busy state. Otherwise it readies a new action: it stops an overlay
	 * whose fadeMode is 0, clears every actor's hitId so the next attack can damage them again,
	 * and drops nextState.
	 */
	public final boolean canAct() {
		switch (action)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 32:
            case 34:
            case 35:
            case 36:
            case 41:
            case 42:
            case 50:
            case 51:
            case 52:
            case 53:
            case 61:
            case 62:
            case 80:
            case 100:
            case 111:
            	return false;
        }
        if(this.screen.overlayActive && screen.fadeMode == 0) {
        	this.screen.stopParticles();
        }
        for(int i=0;i<screen.actors.size();i++) {
        	Enemy e = (Enemy)screen.actors.elementAt(i);
        	e.hitId = -1;
        }
		nextState = -1;
		return true;
	}
	// moves within the field and scrolls the view when near its centre
	public final void moveBy(int x, int y) {
		// x is clamped to 10 pixels inside the field and y to the grid first. Scrolling uses the
		// position before the move: with the zone at 88, a step of +4 scrolls 4 from x 100, 3 from
		// x 70 (inside the 30-pixel band) and 0 from x 50. Leftward steps mirror this with the
		// band to the right of the zone.
		int zone = this.screen.fieldLeft + (this.screen.fieldWidth >> 1);
        int left = zone - 30;
        int right = zone + 30;
        int limit = 0;
        if(x > 0) {
	        if(this.x + x > (screen.fieldLeft+screen.fieldWidth-10)) {
	            x = (screen.fieldLeft+screen.fieldWidth-10) - this.x;
	        }
        }
        else if(x < 0) {
        	if(this.x + x < (screen.fieldLeft+10)) {
	            x = (screen.fieldLeft+10) - this.x;
	        }
        }
        if(y > 0) {
	        if(this.y + y > gridBottom) {
	            y = gridBottom - this.y;
	        }
        }
        else if(y < 0) {
	        if(this.y + y < gridTop) {
	            y = gridTop - this.y;
	        }
        }
		if(x > 0) {
			if(this.x >= left && this.x <= zone) {
	            limit = x-1;
	        }
	        else {
	            if(this.x > zone) {
	                limit = x;
	            }
	        }
			move(x,0);
			if(limit < 0)
				limit = 0;
			this.screen.scrollCamera(limit, 0);
		}
		else if(x < 0) {
			if(this.x >= zone && this.x <= right) {
	            limit = x+1;
	        }
	        else {
	            if(this.x < zone) {
	                limit = x;
	            }
	        }
			move(x,0);
			if(limit > 0)
				limit = 0;
			this.screen.scrollCamera(limit, 0);
		}
		if(x == 0) {
			this.move(0,y);
			this.screen.scrollCamera(0, y);
		}
	}
	/**
	 * Player input move: dir 0 left and 1 right turn the walk animation, 2 up and 3 down keep the
	 * facing; columns 2 and 3 give the step sizes. Nothing moves while canAct is false.
	 */
	public final void walk(byte dir) {
		if(!this.canAct()) {
			return;
		}
		int amount,amountY;
		amount = getParam((byte)2);
		amountY = getParam((byte)3);
		switch(dir) {
			case 0:
				changeState((byte)2, (byte)0);
				this.moveBy(-amount, 0);
			break;
			case 1:
				changeState((byte)2, (byte)1);
				this.moveBy(amount, 0);
			break;
			case 2:
				setState((byte)2);
				this.moveBy(0,-amountY);
			break;
			case 3:
				setState((byte)2);
				this.moveBy(0,amountY);
			break;
	  	}
	  	this.updateRow();
	}
	/**
	 * Sets action and direction together and picks the animation. Facing 0 and facing 1 use paired
	 * sequence ids, odd and even; any other direction leaves the sequence unchanged.
	 */
	public final void changeState(byte action,byte facing) {
		this.action = action;
		this.facing = facing;
        switch (facing) {
	        case 0:
	            switch(action) {
	            	case 1:
	                	setSequence(1, (byte)0);
	                break;
	            	case 2:
	                	setSequence(3, (byte)0);
	                break;
		            case 3:
		            	switch(kind) {
		            		case 1:
		            			play(5, 1, (byte)1);
		            		break;
		            		default:
		            			setSequence(5,(byte)1);
		            		break;
		            	}
		            break;
		            case 4:
	            		setSequence(7, (byte)1);
	            	break;
		            case 5:
		            case 60:
		            case 80:
		            	setSequence(11, (byte)0);
	            	break;
		            case 6:
		            	setSequence(13, (byte)1);
		            break;
		            case 7:
		            case 17:
		            case 20:
		            case 70:
		            	setSequence(15, (byte)1);
		            break;
		            case 8:
		            	setSequence(21, (byte)1);
		            break;
		            case 9:
		            case 111:
		            	setSequence(23, (byte)1);
		            break;
		            case 10:
		            	setSequence(25, (byte)1);
		            break;
		            case 11:
		            	setSequence(27, (byte)1);
		            break;
		            case 12:
		            	setSequence(14, (byte)1);
		            break;
		            case 13:
		                switch(kind) {
		                	case 0:
		                		play(5, 2, (byte)1);
		                	break;
		                	case 3:
		                		play(5, sequenceLength(4), (byte)1);
		                	break;
		                	default:
		                		play(5, 3, (byte)1);
		                	break;
		                }
		            break;
		            case 14:
		            case 44:
		            	play(5, sequenceLength(4), (byte)3);
		            break;
		            case 15:
		            	setSequence(29, (byte)1);
		            break;
		            case 16:
		            	setSequence(59, (byte)1);
		            break;
		            case 18:
		            	setSequence(31, (byte)1);
		            break;
		            case 19:
		            	setSequence(53, (byte)1);
		            break;
		            case 21:
		            	play(5, 2, (byte)1);
		            break;
		            case 30:
		            case 34:
		            case 40:
		            	setSequence(51, (byte)0);
		            break;
		            case 31:
		            	setSequence(61, (byte)1);
		            break;
		            case 32:
		            	setSequence(71, (byte)1);
		            break;
		            case 35:
		            	setSequence(53, (byte)1);
		            break;
		            case 36:
		            	setSequence(63, (byte)0);
		            break;
		            case 41:
		            	setSequence(55, (byte)1);
		            break;
		            case 42:
		            	setSequence(65, (byte)1);
		            break;
		            case 50:
		            	setSequence(41, (byte)0);
		            break;
		            case 51:
		            	setSequence(33, (byte)0);
		            break;
		            case 52:
		            	setSequence(53, (byte)0);
		            break;
		            case 53:
		            	setSequence(63, (byte)0);
		            break;
		            case 61:
		            	play(51, 4, (byte)0);
		            break;
		            case 62:
		            	setSequence(61, (byte)1);
		            break;
		            case 100:
		            	setSequence(71, (byte)3);
		            break;
	            }
	            return;
	        case 1:
	        	switch(action) {
		            case 1:
	                	setSequence(0, (byte)0);
	                	return;
		            case 2:
		                setSequence(2, (byte)0);
		                return;
		            case 3:
		            	switch(this.kind) {
		            		case 1:
		            			play(4, 1, (byte)1);
		            			return;
		            		default:
		            			setSequence(4, (byte)1);
		            			return;
		            	}
		            case 4:
		            	setSequence(6, (byte)1);
		            	return;
		            case 5:
		            case 60:
		            case 80:
		            	setSequence(10, (byte)0);
		            	return;
		            case 6:
		            	setSequence(12, (byte)1);
		            	return;
		            case 7:
		            case 17:
		            case 20:
		            case 70:
		            	setSequence(14, (byte)1);
		            	return;
		            case 8:
		            	setSequence(20, (byte)1);
		            	return;
		            case 9:
		            case 111:
		            	setSequence(22, (byte)1);
		            	return;
		            case 10:
		            	setSequence(24, (byte)1);
		            	return;
		            case 11:
		            	setSequence(26, (byte)1);
		            	return;
		            case 12:
		            	setSequence(15, (byte)1);
		            	return;
		            case 13:
		                switch(kind) {
		            		case 0:
		            			play(4, 2, (byte)1);
		            			return;
		            		case 3:
		            			play(4, sequenceLength(5), (byte)1);
		            			return;
		            		default:
		            			play(4, 3, (byte)1);
		            			return;
		            	}
		            case 14:
		            case 44:
		            	play(4, sequenceLength(5), (byte)3);
		            	return;
		            case 15:
		            	setSequence(28, (byte)1);
		            	return;
		            case 16:
		            	setSequence(58, (byte)1);
		            	return;
		            case 18:
		            	setSequence(30, (byte)1);
		            	return;
		            case 19:
		            	setSequence(52, (byte)1);
		            	return;
		            case 21:
		            	play(4, 2, (byte)1);
		            	return;
		            case 30:
		            case 34:
		            case 40:
		            	setSequence(50, (byte)0);
		            	return;
		            case 31:
		            	setSequence(60, (byte)1);
		            	return;
		            case 32:
		            	setSequence(70, (byte)1);
		            	return;
		            case 35:
		            	setSequence(52, (byte)1);
		            	return;
		            case 36:
		            	setSequence(62, (byte)0);
		            	return;
		            case 41:
		            	setSequence(54, (byte)1);
		            	return;
		            case 42:
		            	setSequence(64, (byte)1);
		            	return;
		            case 50:
		            	setSequence(40, (byte)0);
		            	return;
		            case 51:
		            	setSequence(32, (byte)0);
		            	return;
		            case 52:
		            	setSequence(52, (byte)0);
		            	return;
		            case 53:
		            	setSequence(62, (byte)0);
		            	return;
		            case 61:
		            	play(50, 4, (byte)0);
		            	return;
		            case 62:
		            	setSequence(60, (byte)1);
		            	return;
		            case 100:
		            	setSequence(70, (byte)3);
		            	return;
		            default:
		            	return;
	            }
	        default:
		        break;
	    }
	}
	/**
	 * Row is the kind and column the offset, with no bounds check, so an index outside the loaded
	 * grid throws ArrayIndexOutOfBoundsException.
	 */
	public static final int dataAt(int kind, int offset) {
		return dataTable[kind] [offset];
	}
	/**
	 * Reads this unit's own row of the table.
	 */
	public final int getParam(byte offset) {
		return dataAt(kind, offset);
	}
}
