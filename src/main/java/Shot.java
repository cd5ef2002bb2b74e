/*
 * Implements projectiles, effects and pickups as one animated sprite type, and update picks each
 * one's per-tick behaviour by kind. Moving kinds spend energy as a distance budget, and travel
 * hides kinds 50 to 52 once theirs runs out. Hits are found from box entries read with
 * getFrameValue. strike sweeps screen.actors using full-height columns, attack tests the single
 * opponent, and breakOnHit turns kind 59 into a pickup of kind 60, 61 or 62 that collect later
 * applies. draw shifts x by screen.fieldLeft and hands off to paintAt, which paints nothing once
 * hidden is set.
 */
import javax.microedition.lcdui.Graphics;

public final class Shot extends SpriteAnimator {

    /**
     * Meaning depends on kind: distance left before travel hides kinds 50 to 52, fall distance
     * left for kind 58, and upward distance left for kind 63.
     */
    public int energy;
    /**
     * Only read by kinds 51 and 52: true makes them call strike against the actor list, false
     * makes them call attack against the opponent.
     */
    public boolean fromPlayer;
    /**
     * Ground line for the kind-58 shadow in paintAt, kept apart from y so the shadow stays put
     * while the sprite falls.
     */
    public int baseY;
    /**
     * startX, startY, limitX and limitY bound the kind-57 oscillation; limitY is also the landing
     * height for kind 63.
     */
    public int startX;
    public int startY;
    public int limitX;
    public int limitY;
    /**
     * Countdown for kind 56 in action 1; for kind 58 a counter that makes the first action-4 call
     * only attack.
     */
    public int ticks;
    /**
     * Row compared with opponent.row or e.row in the hit checks; kinds 56 and 57 refresh it from y
     * before each attack.
     */
    public int lane;
    public int tier;       // pickup spawned on hit: 1, 2 or 3
    public int direction;  // oscillation: 0=advancing, 1=returning
    public int axis;       // oscillation axis: 0=vertical, 1=horizontal
    /**
     * Number of fall steps kind 58 has taken; the next step is 10 + 4 * steps pixels.
     */
    public int steps;

    public Shot(SpriteSheet s, byte k, Display2 d) {
        super(s, k, d);
    }

    // Sets the action and picks the matching sequence for the current direction.
    public final void setAction(byte f) {
        action = f;
        // Only facings 0 and 1 with actions 2 or 3 pick a sequence; any other combination stores
        // the action but keeps the current sequence.
        switch (facing) {
            case 0:
                switch (f) {
                    case 2:
                        setSequence(53, (byte) 1);
                        break;
                    case 3:
                        setSequence(63, (byte) 0);
                        break;
                }
                break;
            case 1:
                switch (f) {
                    case 2:
                        setSequence(52, (byte) 1);
                        break;
                    case 3:
                        setSequence(62, (byte) 0);
                        break;
                }
                break;
        }
    }

    /**
     * Called once per tick; kinds with no case here do nothing.
     */
    public final void update() {
        switch (kind) {
            // Kind 50 checks hits before moving 20 each tick, so it never moves without testing
            // the position it was in.
            case 50:
                strike();
                travel(20);
                break;
            case 51:
                if (fromPlayer) {
                    strike();
                } else {
                    attack();
                }
                travel(20);
                break;
            case 52:
                if (fromPlayer) {
                    strike();
                } else {
                    attack();
                }
                // Moving 5 instead of 20 makes the same energy last four times as many ticks as
                // kind 51.
                travel(5);
                break;
            case 53:
                // Kinds 53 and 54 are one-shot effects: they play their sequence once and hide on
                // its last frame.
                if (isLastFrame()) {
                    hidden = true;
                }
                break;
            case 54:
                if (isLastFrame()) {
                    hidden = true;
                }
                break;
            case 56:
                switch (action) {
                    case 1:
                        // Post-decrement: with ticks=N, action 1 lasts N+2 calls before switching
                        // to action 2.
                        if (ticks-- < 0) {
                            setAction((byte)2);
                        }
                        break;
                    case 2:
                        if (isLastFrame()) {
                            setAction((byte)3);
                        }
                        break;
                    case 3:
                        // lane is recomputed from the new y before attack, so the row check uses
                        // the row the shot is now in.
                        travel(10);
                        lane = Enemy.rowOf(y);
                        attack();
                        break;
                }
                break;
            case 57: // oscillates between start and limit
                switch (axis) {
                    case 0:
                        // Example with startY 100 and limitY 105: y goes 100, 102, 104, then
                        // limitY - y is 1, so it moves 1 to land exactly on 105 and turns back.
                        if (direction == 0) {
                            if (limitY - y > 2)
                                move(0, 2);
                            else {
                                move(0, limitY - y);
                                direction = 1;
                            }
                        } else {
                            if ((y - startY) > 2)
                                move(0, -2);
                            else {
                                move(0, -(y - startY));
                                direction = 0;
                            }
                        }
                        break;
                    case 1:
                        if (direction == 0) {
                            // Same clamp as the vertical case with 7-pixel steps, so x always
                            // stops exactly on limitX or startX before reversing.
                            if (limitX - x > 7)
                                move(7, 0);
                            else {
                                move(limitX - x, 0);
                                direction = 1;
                            }
                        } else {
                            if (x - startX > 7)
                                move(-7, 0);
                            else {
                                move(-(x - startX), 0);
                                direction = 0;
                            }
                        }
                        break;
                }
                lane = Enemy.rowOf(y);
                attack();
                break;
            case 58: // falls with growing steps until its energy is spent
                switch (action) {
                    case 4:
                        // attack runs on every action-4 call, including the first one where the
                        // shot has not moved yet.
                        attack();
                        if (ticks++ > 0) {
                            // Example with energy 30: steps of 10 and 14 leave 6, the next step of
                            // 18 is larger, so it moves 6 and energy is 0; the total fall always
                            // equals the starting energy.
                            int step = steps++ * 4 + 10;
                            if (energy >= step) {
                                move(0, step);
                                energy -= step;
                            } else {
                                move(0, energy);
                                energy = 0;
                            }

                            // This is checked after the move so the final partial step still lands
                            // before the shot switches to action 5 and its end sequence.
                            if (energy == 0) {
                                action = 5;
                                setSequence(6, (byte) 1);
                            }
                        }
                        break;
                    case 5:
                        if (isLastFrame()) {
                            hidden = true;
                        }
                        break;
                }
                break;
            case 59:
                switch (action) {
                    case 5:
                        if (isLastFrame()) {
                            hidden = true;
                        }
                        break;
                    case 6:
                        // Kind 59 in action 6 waits to be hit; once breakOnHit switches it to
                        // action 5, case 5 hides it at the end of that sequence.
                        breakOnHit();
                        break;
                }
                break;
            case 60: // pickups
            case 61:
            case 62:
                // Pickups do not move; they only test whether the opponent is touching them.
                collect();
                break;
            case 63:
                switch (action) {
                    case 7:
                        // Kind 63 rises 7 per tick while energy is above 0, then drops 7 per tick,
                        // clamped to limitY, and switches to action 8 on the next call. Example
                        // with y 100, energy 14, limitY 110: 93, 86, then 93, 100, 107, then 110,
                        // then action 8.
                        if (y >= limitY) {
                            action = 8;
                            setSequence(4, (byte) 1);
                        } else if (energy > 0) {
                            y -= 7;
                            energy -= 7;
                        } else if (y + 7 > limitY) {
                            y = limitY;
                        } else {
                            y += 7;
                        }
                        break;
                    case 8:
                        if (isLastFrame()) {
                            hidden = true;
                            // This is reached only on the last frame of the action-8 sequence.
                            screen.addEnergy(1);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Direction comes from facing: 0 moves left, any other value right. Example: energy 100 with
     * dx 20 hides the shot on its fifth call.
     */
    private void travel(int dx) {
        if (facing == 0) { // left-facing
            move(-dx, 0);
        } else {
            move(dx, 0);
        }
        // Energy works as a travel budget here. Each tick subtracts the distance moved, and once
        // it reaches 0 or less the shot sets hidden. Kind 52 also ends the special when this
        // happens.
        energy -= dx;
        if (energy <= 0) {
            hidden = true;
            if (kind == 52) {
                screen.stopParticles();
            }
        }
    }

    /**
     * Own box is 10 by 10, spanning x - 5 to x + 5 and y - 10 to y; the opponent's box is 20 by
     * 20, centred on its x and ending at its y.
     */
    public final void collect() {
        int sx = 0;
        int sy = 0;
        short sw = 0;
        short sh = 0;
        int dx = 0;
        int dy = 0;
        short dw = 0;
        short dh = 0;
        sx = x - 5;
        sy = y - 10;
        sw = 10;
        sh = 10;
        dx = opponent.x - 10;
        dy = opponent.y - 20;
        dw = 20;
        dh = 20;
        if (GameUtil
                .rectsOverlap(sx, sy, sw, sh, dx, dy, dw, dh)) {
            switch (kind) {
                case 60:
                    screen.playerHp += 200;
                    break;
                case 61:
                    screen.playerHp += 500;
                    break;
                case 62:
                    screen.gauge += 50;
                    break;
            }
            // Both values are clamped after adding, so a pickup never leaves playerHp above
            // Enemy.dataAt(0, 0) or gauge above 100.
            if (screen.playerHp > Enemy.dataAt(0, 0)) {
                screen.playerHp = Enemy.dataAt(0, 0);
            }
            if (screen.gauge > 100) {
                screen.gauge = 100;
            }
            // hidden is set only on overlap, so an untouched pickup keeps being tested every tick.
            hidden = true;
        }
    }

    public final void breakOnHit() {
        int sx = 0;
        int sy = 0;
        short sw = 0;
        short sh = 0;
        int i = 0;
        // This shot's box is its first type-0 entry, where attack uses its type-1 entry.
        for (i = 0; i < getBoxCount(); i++) {
            if (getFrameValue(i, (byte) 1) != 0) {
                continue;
            }
            sx = x + getFrameValue(i, (byte) 2);
            sy = y + getFrameValue(i, (byte) 3);
            sw = getFrameValue(i, (byte) 4);
            sh = getFrameValue(i, (byte) 5);
            break;
        }
        int dx = 0;
        int dy = 0;
        short dw = 0;
        short dh = 0;
        // The target box is the opponent's first type-1 entry. attack uses the opposite pairing: its
        // own type 1 against the opponent's type 0.
        for (i = 0; i < opponent.getBoxCount(); i++) {
            if (opponent.getFrameValue(i, (byte) 1) != 1) {
                continue;
            }
            dx = opponent.x + opponent.getFrameValue(i, (byte) 2);
            dy = opponent.y + opponent.getFrameValue(i, (byte) 3);
            dw = opponent.getFrameValue(i, (byte) 4);
            dh = opponent.getFrameValue(i, (byte) 5);
            break;
        }
        if (GameUtil
                .rectsOverlap(sx, sy, sw,
                        sh, dx, dy, dw, dh)) {
            // Action 5 ends the action-6 branch in update, so breakOnHit is not called again and
            // at most one pickup comes from each shot.
            action = 5;
            setSequence(6, (byte) 1);
            SpriteAnimator w = null;
            // A tier outside 1 to 3 leaves w null, so the shot still breaks but drops nothing.
            switch (tier) {
                case 1:
                    w = new Shot(screen.itemSprite, (byte) 60, screen);
                    w.setSequence(0, (byte) 0);
                    break;
                case 2:
                    w = new Shot(screen.itemSprite, (byte) 61, screen);
                    w.setSequence(1, (byte) 0);
                    break;
                case 3:
                    w = new Shot(screen.itemSprite, (byte) 62, screen);
                    w.setSequence(2, (byte) 0);
                    break;
            }
            if (w != null) {
                // The pickup starts at this shot's position and goes into screen.effects.
                w.setPosition(x, y);
                screen.effects.addElement(w);
            }
        }
    }

    public final void attack() {
        // No damage is dealt while the opponent's action is 6.
        if (opponent.action == 6) {
            return;
        }
        int sx = 0;
        int sy = 0;
        short sw = 0;
        short sh = 0;
        int i = 0;
        // Pairs this shot's first type-1 box with the opponent's first type-0 box.
        for (i = 0; i < getBoxCount(); i++) {
            if (getFrameValue(i, (byte) 1) != 1) {
                continue;
            }
            sx = x + getFrameValue(i, (byte) 2);
            sy = y + getFrameValue(i, (byte) 3);
            sw = getFrameValue(i, (byte) 4);
            sh = getFrameValue(i, (byte) 5);
            break;
        }
        int dx = 0;
        int dy = 0;
        short dw = 0;
        short dh = 0;
        for (i = 0; i < opponent.getBoxCount(); i++) {
            if (opponent.getFrameValue(i, (byte) 1) != 0) {
                continue;
            }
            dx = opponent.x + opponent.getFrameValue(i, (byte) 2);
            dy = opponent.y + opponent.getFrameValue(i, (byte) 3);
            dw = opponent.getFrameValue(i, (byte) 4);
            dh = opponent.getFrameValue(i, (byte) 5);
            break;
        }
        if (GameUtil
                .rectsOverlap(sx, sy, sw,
                        sh, dx, dy, dw, dh)) {
            switch (kind) {
                case 51:
                    // Row tolerance differs by kind: within 1 row for 51 and 58, within 2 for 52,
                    // and an exact match for 56 and 57.
                    if (Math.abs(lane - opponent.row) > 1) {
                        return;
                    }
                    opponent.setState((byte) 20);
                    screen.playerHp -= Enemy.dataAt(3, 5);
                    break;
                case 52:
                    if (Math.abs(lane - opponent.row) > 2) {
                        return;
                    }
                    // Kind 52 does not hit again while the opponent is already in action 80 or 20.
                    if (opponent.action == 80 || opponent.action == 20) {
                        return;
                    }
                    opponent.setState((byte) 80);
                    // Kind 52 also sets the opponent's stateTimer to 10, which no other kind here
                    // does.
                    opponent.stateTimer = 10;
                    screen.playerHp -= Enemy.dataAt(3, 9);
                    break;
                case 56:
                case 57:
                    if (lane != opponent.row) {
                        return;
                    }
                    opponent.firstSparkShown = false;
                    // A hit from 56 or 57 sets remaining to GameUtil.randomInt(20, 40) and
                    // sparkPending to true, then takes a fixed 50 from playerHp.
                    opponent.remaining = GameUtil.randomInt(20, 40);
                    opponent.setState((byte) 6);
                    opponent.sparkPending = true;
                    screen.playerHp -= 50;
                    break;
                case 58:
                    if (Math.abs(lane - opponent.row) > 1) {
                        return;
                    }
                    opponent.setState((byte) 5);
                    opponent.sparkPending = true;
                    // Kind 58 takes a fixed 20; the shot is not hidden, so it can still hit again
                    // on later action-4 calls.
                    screen.playerHp -= 20;
            }
            // Reached only after the overlap and the kind's row checks pass; the early returns
            // leave nextState as it was.
            opponent.nextState = -1;
        }
    }

    public final void draw(Graphics g) {
        // Only x is moved into screen space; y is painted unchanged.
        paintAt(g, x - screen.fieldLeft, y);
    }

    /**
     * A hidden shot is spent: painting and the hit checks in strike skip it.
     */
    public final void paintAt(Graphics g, int x, int y) {
        if (hidden)
            return;
        int i = 0;
        int j = 0;
        // Kinds 52 and 58 paint a filled ellipse under the sprite after resetting the clip to the
        // full screen. Kind 52's is 60 by 30 centred on the shot; kind 58's is 20 by 10 centred on
        // baseY.
        switch (kind) {
            case 52:
                i = 0;
                j = 0;
                g.setClip(i, j, Display2.screenWidthConst,
                        Display2.screenHeightConst);
                g
                        .setColor(8421504);
                g
                        .fillRoundRect(x - 30, y
                                - 15, 60, 30, 60,
                                30);
                break;
            case 58:
                i = 0;
                j = 0;
                g.setClip(i, j, Display2.screenWidthConst,
                        Display2.screenHeightConst);
                g.setColor(0);
                g
                        .fillRoundRect(x - 10, baseY
                                - 5, 20, 10, 20,
                                10);
                break;
        }
        render(g, x, y, sequence, frameIndex);
    }

    /**
     * Heights are set to the screen height and both tops to 0, so the overlap test compares only
     * horizontal extents; closeness in depth is judged by comparing lane with e.row.
     */
    public final void strike() {
        int sx = 0;
        int sw = 0;
        int sh = 0;
        int i = 0;
        // This shot's column is the x range of its first type-1 box.
        for (i = 0; i < getBoxCount(); i++) {
            if (getFrameValue(i, (byte) 1) != 1) {
                continue;
            }
            sx = x + getFrameValue(i, (byte) 2);
            sw = getFrameValue(i, (byte) 4);
            sh = Display2.screenHeightConst;
            break;
        }
        int dx = 0;
        int dw = 0;
        int dh = 0;
        for (i = 0; i < screen.actors
                .size(); i++) {
            Enemy e = (Enemy) screen.actors
                    .elementAt(i);
            // Enemies with action 3, 6, 7, 12, 13 or 17 are skipped and cannot be hit.
            switch (e.action) {
                case 3:
                case 6:
                case 7:
                case 12:
                case 13:
                case 17:
                    continue;
            }
            for (int j = 0; j < e.getBoxCount(); j++) {
                if (e.getFrameValue(j, (byte) 1) != 0) {
                    continue;
                }
                dx = e.x + e.getFrameValue(j, (byte) 2);
                dw = e.getFrameValue(j, (byte) 4);
                dh = Display2.screenHeightConst;
                if (!GameUtil.rectsOverlap(sx, 0, sw, sh, dx,
                        0, dw, dh)) {
                    continue;
                }
                // Any overlap ends the special unless the opponent's action is 51, 52 or 53. This
                // happens before the lane check.
                if (opponent.action != 53
                        && opponent.action != 51
                        && opponent.action != 52) {
                    screen.stopParticles();
                }
                switch (kind) {
                    case 50:
                        // Kinds 50 and 51 need the row gap to be within Enemy.dataAt(0, 16); kind
                        // 52 has no row check.
                        if (Math.abs(lane - e.row) > Enemy.dataAt(0, 16)) {
                            break;
                        }
                        screen.onHit();
                        e.remaining = GameUtil.randomInt(20, 40);
                        // The second argument to changeState follows facing: 1 when facing is 0,
                        // otherwise 0.
                        if (facing == 0) {
                            e.changeState((byte) 6, (byte) 1);
                        } else {
                            e.changeState((byte) 6, (byte) 0);
                        }
                        // Kind 50 is not retired by a hit, so in one pass it damages every enemy
                        // in range whose column it overlaps.
                        e.health -= Enemy.dataAt(0, 13);
                        e.barTimer = 15;
                        e.barSide = facing;
                        break;
                    case 51:
                        if (Math.abs(lane - e.row) > Enemy.dataAt(0, 16)) {
                            break;
                        }
                        screen.onHit();
                        // Kind 51 damages only once. Setting hidden retires it, so later enemies
                        // in the same pass are not hit.
                        if (!hidden) {
                            hidden = true;
                            e.setState((byte) 5);
                            e.health -= 50;
                            e.barTimer = 15;
                            e.barSide = facing;
                        }
                        break;
                    case 52:
                        // Kind 52 takes a fixed 500 and sets hitReaction to 1 for every
                        // overlapping enemy, whatever its row.
                        e.health -= 500;
                        e.setState((byte) 5);
                        e.hitReaction = 1;
                        break;
                }
                // Each enemy is hit at most once: the loop stops at its first overlapping type-0 box.
                break;
            }
        }
    }
}
