/*
 * Loads a level's actors from a binary stream into a static table, then drives them each tick.
 * Movement is chosen by kind and by the length of the per-actor params array. Animation frames
 * come from the sprite tables, visibility is tested against a 176x220 camera window, and drawing
 * is offset 22 pixels down. load fills entries, sets player, levelExit, pickupIcon and the
 * checkpoint; resetAll later restores the same starting params. Whenever an actor is
 * GameCanvas.carrierSprite, its movement step also repositions player so it rides along. sprites
 * must be assigned before setState, advanceFrame or paint are called, since all three read it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * Number of records read by load; entries holds every actor in file order.
	 */
	public static int entryCount;
	public static Actor[] entries;
	/**
	 * load sizes visibleEntries to hold up to entryCount actors.
	 */
	public static int visibleCount;
	public static Actor[] visibleEntries;
	public static Actor player, levelExit, pickupIcon;
	/**
	 * Extra per-record shorts, left null when the record carries none; its length selects the
	 * movement mode in updateMovement.
	 */
	public short[] params;
	/**
	 * Bounds are offsets from posX/posY, not absolute coordinates, because load subtracts the
	 * position from the stored values.
	 */
	public int left, top, right, bottom;
	public int kind;
	public SpriteFrame sprites;
	protected int state;
	protected boolean looping = true;
	protected boolean finished;
	protected int frameIndex;
	/**
	 * Frame number taken from the low 10 bits of the current animation entry.
	 */
	public int frame;
	protected int frameTicks;
	protected boolean flipX, flipY;
	protected boolean active;
	protected boolean onScreen;
	public int posX, posY;
	public int velX, velY;
	public boolean shown = true;
	/**
	 * Either 1 or -1 in the shown code; multiplies step sizes when moving along a path or counter.
	 */
	public int direction = 1;
	public static final int[] backLayerKinds = { 12, 5, 11, 9 };
	public static final int[] middleLayerKinds = { 7, 10 };
	public static final int[] crystalQuotas = { 40, 50, 60, 60, 60, 60 };
	public static final int[] timeLimits = { 240, 240, 240, 240, 240, 240 };

	/**
	 * Each record is a short size followed by kind, state, flags, one unused byte and six shorts
	 * (position, then absolute bounds), then params. The size counts the bytes after itself, so
	 * the fixed part is 16 bytes and the rest are params.
	 */
	public static final void load(DataInputStream in) throws Exception {
		entryCount = in.readUnsignedShort();
		entries = new Actor[entryCount];
		visibleEntries = new Actor[entryCount];

		for (int i = 0; i < entryCount; i++) {
			short recordSize = in.readShort();
			// Example: recordSize 32 gives (32 - 16) / 2 = 8 params; recordSize 16 gives none, and
			// params stays null.
			int paramCount = (recordSize - 16) / 2;
			int kindByte = in.readUnsignedByte();

			Actor actor = new Actor();
			entries[i] = actor;
			actor.kind = kindByte;

			// register the kind in the first free slot of the sprite id table if not present yet
			boolean isNewId = true;
			// A kind not yet in the table takes the first -1 slot. If no slot is free, it is not
			// recorded.
			for (int j = 0; j < SpriteFrame.validIds.length; j++) {
				if (SpriteFrame.validIds[j] == kindByte) {
					isNewId = false;
					break;
				}
			}

			if (isNewId) {
				for (int j = 0; j < SpriteFrame.validIds.length; j++) {
					if (SpriteFrame.validIds[j] == -1) {
						SpriteFrame.validIds[j] = kindByte;
						break;
					}
				}
			}

			actor.state = in.readUnsignedByte();
			int flags = in.readUnsignedByte();
			// Flag bit 0 sets flipX, bit 1 flipY, bit 3 active; bit 2 is not read.
			actor.flipX = (flags & 1) != 0;
			actor.flipY = (flags & 2) != 0;
			actor.active = (flags & 8) != 0;

			in.skipBytes(1);

			actor.posX = in.readShort();
			actor.posY = in.readShort();

			// Example: posX 100 with a stored left edge of 92 gives left = -8.
			actor.left = in.readShort() - actor.posX;
			actor.top = in.readShort() - actor.posY;
			actor.right = in.readShort() - actor.posX;
			actor.bottom = in.readShort() - actor.posY;

			if (paramCount != 0) {
				actor.params = new short[paramCount];
				for (int j = 0; j < paramCount; j++) {
					actor.params[j] = in.readShort();
				}
			}

			// These per-kind fixups set the starting values of the movement counters; resetAll
			// applies the same ones when the level restarts.
			switch (kindByte) {
			case 2:
				player = actor;
				GameCanvas.checkpointX = actor.posX;
				GameCanvas.checkpointY = actor.posY;
				break;

			case 13:
				levelExit = actor;
				break;

			case 10:
			case 0:
			case 3:
			case 6:
			case 7:
				// Eight params describe a straight back-and-forth path; the actor starts at its
				// start point (params[2], params[3]) rather than its recorded position.
				if (actor.params.length == 8) {
					actor.direction = 1;
					actor.posX = actor.params[2];
					actor.posY = actor.params[3];
				}

				// Five params: params[1] is the countdown, refilled from params[0], and params[2]
				// is the counting flag, cleared.
				if (actor.params.length == 5) {
					actor.params[1] = actor.params[0];
					actor.params[2] = 0;
				}

				// Four params: the counter params[1] starts at its maximum params[0].
				if (actor.params.length == 4) {
					actor.direction = 1;
					actor.params[1] = actor.params[0];
				}
				break;

			case 1:
				// If several kind-1 actors have state 6, the last one read becomes pickupIcon.
				// It starts inactive whatever its flag bit says.
				if (actor.state == 6) {
					pickupIcon = actor;
					pickupIcon.active = false;
				}
				break;

			// params[0] 4 is turned back to 3, so a route actor waits for the player again.
			// params[2] is the 1-based segment number, and the start is the first segment's start
			// point (params[4], params[5]).
			case 4:
				if (actor.params.length > 1) {
					actor.direction = 1;

					if (actor.params[0] == 4) {
						actor.params[0] = 3;
					}

					actor.params[2] = 1;
					actor.posX = actor.params[4];
					actor.posY = actor.params[5];
				}
				break;

			// With the tutorial off, kind 14 actors never become active. With it on, those whose
			// params[1] is 1 stay inactive.
			case 14:
				if (!GameCanvas.tutorialEnabled) {
					actor.active = false;
				} else if (actor.params[1] == 1) {
					actor.active = false;
				}
				break;
			}
		}
	}

    /**
     * Values are stored as given, so callers pass offsets relative to the position, matching what
     * load produces.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Velocities come in pairs per state, so state 3 reads velocities[6] and velocities[7]. With
     * force true, the current state restarts from its first frame.
     */
    public final void setState(int newState, boolean force) {
        if (force || state != newState) {
            state = newState;
            frameIndex = 0;

            velX = sprites.velocities[state << 1];
            velY = sprites.velocities[(state << 1) + 1];

            frame = sprites.animations[state][0] & 0x03ff;

            frameTicks = 0;
            finished = false;
        }
    }

    /**
     * Example: an entry of 0x0C05 holds the frame for 0x0C05 >> 10 = 3 ticks and shows frame
     * 0x0C05 & 0x3FF = 5. When the last entry expires, finished becomes true. A non-looping
     * animation then holds its last frame, while a looping one wraps to entry 0. finished stays
     * true after wrapping until setState clears it.
     */
    public final void advanceFrame() {
        frameTicks++;

        // upper bits of a frame entry hold its duration in ticks, lower 10 bits the frame number
        if (frameTicks >= (sprites.animations[state][frameIndex] & 0xFFFF) >> 10) {
            frameIndex++;

            if (frameIndex >= sprites.animations[state].length) {
                frameIndex--;
                finished = true;

                if (looping) {
                    frameIndex = 0;
                }
            }

            frame = sprites.animations[state][frameIndex] & 0x03FF;
            frameTicks = 0;
        }
    }

    /**
     * Velocity is applied first, so the visibility test uses the new position.
     */
    public final void updatePosition() {
        posX += velX;
        posY += velY;

        onScreen = posX + right >= GameCanvas.cameraX
                && posX + left <= GameCanvas.cameraX + 176
                && posY + bottom >= GameCanvas.cameraY
                && posY + top <= GameCanvas.cameraY + 220;

        // For these kind/state pairs, visibility is tested on a square of half-size params[6]
        // around the anchor (params[0], params[1]) instead of the sprite bounds.
        if ((kind == 0 && state == 5) || (kind == 7 && state == 0) || (kind == 3 && state == 12)) {
            onScreen = params[0] + params[6] >= GameCanvas.cameraX
                    && params[0] - params[6] <= GameCanvas.cameraX + 176
                    && params[1] + params[6] >= GameCanvas.cameraY
                    && params[1] - params[6] <= GameCanvas.cameraY + 220;
        }
    }

    /**
     * The line is drawn before the sprite so the sprite covers its end.
     */
    public final void paint(Graphics g, int cameraX, int cameraY) {
        int drawX = posX - cameraX;
        int drawY = posY - cameraY;

        if ((kind == 0 && state == 5) || (kind == 3 && state == 12)) {
            drawPathLine(g, cameraX, cameraY);
        }

        sprites.draw(g, drawX, drawY + 22, flipX, flipY, frame);
    }

    /**
     * looping and shown are restored for every actor before the per-kind fixups, since setState
     * does not touch looping.
     */
    public static final void resetAll() {
        for (int i = 0; i < entryCount; i++) {
            Actor e = entries[i];
            e.active = true;
            e.looping = true;
            e.shown = true;

            switch (e.kind) {
            case 10:
            case 0:
            case 3:
            case 6:
            case 7:
                if (e.params.length == 8) {
                    e.direction = 1;
                    e.posX = e.params[2];
                    e.posY = e.params[3];
                }

                // A five-param actor left in state 10 or 11 goes back to state 0 or 1 before its
                // countdown is refilled.
                if (e.params.length == 5) {
                    if (e.state == 10) {
                        e.setState(0, true);
                    }

                    if (e.state == 11) {
                        e.setState(1, true);
                    }

                    e.params[1] = e.params[0];
                    e.params[2] = 0;
                }

                if (e.params.length == 4) {
                    e.direction = 1;
                    e.params[1] = e.params[0];
                }
                break;

            case 4:
                if (e.params.length > 1) {
                    e.direction = 1;

                    if (e.params[0] == 4) {
                        e.params[0] = 3;
                    }

                    e.params[2] = 1;
                    e.posX = e.params[4];
                    e.posY = e.params[5];
                }
                break;

            // A kind 1 actor in state 0 restarts in state 3, so deactivateIfDone, which acts only
            // in state 0, leaves it active.
            case 1:
                if (e.state == 0) {
                    e.setState(3, true);
                    e.looping = true;
                }
                break;

            case 13:
                e.setState(1, true);
                break;

            case 14:
                if (!GameCanvas.tutorialEnabled) {
                    e.active = false;
                } else if (e.params[1] == 1) {
                    e.active = false;
                }
                break;
            }
        }
    }

    /**
     * Kind 2 and any kind not listed get no behaviour step here.
     */
    public final void updateBehavior() {
        switch (kind) {
        case 4:
            updateRoute();
            break;

        case 13:
        case 10:
        case 0:
        case 3:
        case 6:
        case 7:
            updateMovement();
            break;

        case 1:
            deactivateIfDone();
            break;

        case 2:
            break;
        }
    }

    /**
     * Eight params move the actor between start (params[2], params[3]) and end (params[4],
     * params[5]) by (params[0], params[1]) per tick, clamping and reversing at either end.
     * params[6] 0 or 1 moves only while carrying the player; otherwise the actor moves every tick.
     */
    public final void updateMovement() {
        if (params.length == 8) {
            if (params[6] == 0 || params[6] == 1) {
                if (this == GameCanvas.carrierSprite) {
                    posX += direction * params[0];
                    posY += direction * params[1];

                    // With non-negative steps the end lies at larger coordinates. Example: start x
                    // 100, end 160, step 4: from 158 the actor goes to 162, is clamped to 160 and
                    // direction becomes -1.
                    if (params[0] >= 0 && params[1] >= 0) {
                        if (posX > params[4] || posY > params[5]) {
                            direction = -1;
                            posX = params[4];
                            posY = params[5];
                        }

                        if (posX < params[2] || posY < params[3]) {
                            direction = 1;
                            posX = params[2];
                            posY = params[3];
                        }
                    } else {
                        if (posX < params[4] || posY < params[5]) {
                            direction = -1;
                            posX = params[4];
                            posY = params[5];
                        }

                        if (posX > params[2] || posY > params[3]) {
                            direction = 1;
                            posX = params[2];
                            posY = params[3];
                        }
                    }
                } else if (params[6] == 0) {
                    if (posX == params[2] && posY == params[3]) {
                        direction = 1;
                    } else {
                        direction = -1;
                        posX += direction * params[0];
                        posY += direction * params[1];

                        if (params[0] >= 0 && params[1] >= 0) {
                            if (posX > params[4] || posY > params[5]) {
                                direction = -1;
                                posX = params[4];
                                posY = params[5];
                            }

                            if (posX < params[2] || posY < params[3]) {
                                direction = 1;
                                posX = params[2];
                                posY = params[3];
                            }
                        } else {
                            if (posX < params[4] || posY < params[5]) {
                                direction = -1;
                                posX = params[4];
                                posY = params[5];
                            }

                            if (posX > params[2] || posY > params[3]) {
                                direction = 1;
                                posX = params[2];
                                posY = params[3];
                            }
                        }
                    }
                }
            } else {
                posX += direction * params[0];
                posY += direction * params[1];

                if (params[0] >= 0 && params[1] >= 0) {
                    if (posX > params[4] || posY > params[5]) {
                        direction = -1;
                        posX = params[4];
                        posY = params[5];
                    }

                    if (posX < params[2] || posY < params[3]) {
                        direction = 1;
                        posX = params[2];
                        posY = params[3];
                    }
                } else {
                    if (posX < params[4] || posY < params[5]) {
                        direction = -1;
                        posX = params[4];
                        posY = params[5];
                    }

                    if (posX > params[2] || posY > params[3]) {
                        direction = 1;
                        posX = params[2];
                        posY = params[3];
                    }
                }
            }
        } else if (params.length == 9) {
            short amplitude = params[6];

            // A non-zero params[7] swings every tick; otherwise it swings only while carrying the
            // player.
            if (params[7] != 0) {
                short angle1 = params[2];
                short angle2 = params[3];
                short step = params[4];

                params[5] += direction * step;

                if (params[5] < angle1) {
                    direction = 1;
                    params[5] = angle1;
                }

                if (params[5] > angle2) {
                    direction = -1;
                    params[5] = angle2;
                }
            } else if (this == GameCanvas.carrierSprite) {
                short angle1 = params[2];
                short angle2 = params[3];
                short step = params[4];

                params[5] += direction * step;

                if (params[5] < angle1) {
                    direction = 1;
                    params[5] = angle1;
                }

                if (params[5] > angle2) {
                    direction = -1;
                    params[5] = angle2;
                }
            } else {
                // When neither case holds, the angle eases toward 72 by params[4] per tick and can
                // overshoot by less than one step.
                if (params[5] > 72) {
                    params[5] -= params[4];
                }

                if (params[5] < 72) {
                    params[5] += params[4];
                }
            }

            // Addition binds tighter than the shift, so the whole sum is shifted: posX =
            // ((params[0] << 8) + amplitude * sine) >> 8.
            posX = (params[0] << 8) + amplitude * GameCanvas.sine(params[5]) >> 8;
            posY = (params[1] << 8) + amplitude * GameCanvas.cosine(params[5]) >> 8;
        } else if (params.length == 5) {
            // In an end state the actor only waits for the non-looping animation to finish, then
            // deactivates.
            if (state == 10 || state == 11) {
                if (finished) {
                    active = false;
                }

                return;
            }

            if (params[3] == 0 && this == GameCanvas.carrierSprite) {
                params[2] = 1;
            }

            if (params[3] == 1) {
                if (this == GameCanvas.carrierSprite) {
                    params[2] = 1;
                } else {
                    params[2] = 0;
                }
            }

            // While counting, posX alternates +1 and -1 each tick, a jitter with no net drift.
            // Example: params[0] 30 allows 30 counted ticks.
            if (params[2] == 1) {
                params[1] -= params[2];

                posX += direction;
                direction = direction == 1 ? -1 : 1;
            }

            // Only kind 3 reacts to the countdown running out: state 0 goes to 10 and state 1 to
            // 11, each played once.
            if (params[1] <= 0) {
                if (kind == 3 && state == 0) {
                    looping = false;
                    setState(10, false);
                }

                if (kind == 3 && state == 1) {
                    looping = false;
                    setState(11, false);
                }
            }
        } else if (params.length == 4) {
            // params[1] is not clamped, so it can pass params[0] by less than one step before
            // turning. shown is true while it counts down.
            params[1] += params[2] * direction;

            if (params[1] > params[0]) {
                direction = -1;
                shown = true;
            } else if (params[1] <= 0) {
                direction = 1;
                shown = false;
            }
        }

         // Two-param carriers do not move the actor; they lift the player 4 pixels per tick while
         // GameCanvas.direction is 1 and heroState is not 7.
         if (this == GameCanvas.carrierSprite) {
            if (params.length == 2 && GameCanvas.heroState != 7) {
                if (GameCanvas.direction == 1) {
                    player.posY -= 4;
                }
                return;
            }

            // The player's x follows the carrier only when the last param is 1, or when heroState
            // is 9.
            if (params[params.length - 1] == 1) {
                player.posX = posX + GameCanvas.pushOffset;
            }

            // In heroState 9 the player sits 28 pixels below the carrier's top edge; otherwise it
            // stands on the top edge.
            if (GameCanvas.heroState == 9) {
                player.posX = posX + GameCanvas.pushOffset;
                player.posY = posY + top + 28;
            } else {
                player.posY = posY + top;
            }
        }
    }

    /**
     * params[0] selects the mode, params[2] is the 1-based current segment and params[3] the
     * segment count. The mode 0 and 1 cases move the actor only while it carries the player; a
     * non-carrier in mode 0 travels back to the first start point, and one in mode 1 stays put.
     */
    public final void updateRoute() {
        if (params.length <= 1) {
            return;
        }

        // route segments start at index 4, six values each: startX, startY, endX, endY, stepX, stepY
        int pointIdx = params[2] - 1;

        if (params[0] == 0) {
            if (this == GameCanvas.carrierSprite) {
                posX += direction * params[4 + pointIdx * 6 + 4];
                posY += direction * params[4 + pointIdx * 6 + 5];

                // Segment changes are tested on x only. Going forward, passing endX moves to the
                // next segment; going back, dropping below startX moves to the previous one.
                if ((direction == 1 && posX > params[4 + pointIdx * 6 + 2])
                        || (direction == -1 && posX < params[4 + pointIdx * 6 + 0])) {
                    params[2] += direction;

                    if (params[2] < 1) {
                        params[2] = 1;
                        direction = 1;
                    }

                    // Example: with params[3] 2, passing the end of segment 2 makes params[2] 3.
                    // It is clamped back to 2, direction becomes -1 and the actor snaps to segment
                    // 2's end point.
                    if (params[2] > params[3]) {
                        params[2] = params[3];
                        direction = -1;
                    }

                    pointIdx = params[2] - 1;

                    if (direction == 1) {
                        posX = params[4 + pointIdx * 6 + 0];
                        posY = params[4 + pointIdx * 6 + 1];
                    } else {
                        posX = params[4 + pointIdx * 6 + 2];
                        posY = params[4 + pointIdx * 6 + 3];
                    }
                }
            } else if (posX == params[4] && posY == params[5]) {
                direction = 1;
            } else {
                direction = -1;
                posX += direction * params[4 + pointIdx * 6 + 4];
                posY += direction * params[4 + pointIdx * 6 + 5];

                if ((direction == 1 && posX > params[4 + pointIdx * 6 + 2])
                        || (direction == -1 && posX < params[4 + pointIdx * 6 + 0])) {
                    params[2] += direction;

                    if (params[2] < 1) {
                        params[2] = 1;
                        direction = 1;
                    }

                    if (params[2] > params[3]) {
                        params[2] = params[3];
                        direction = -1;
                    }

                    pointIdx = params[2] - 1;

                    if (direction == 1) {
                        posX = params[4 + pointIdx * 6 + 0];
                        posY = params[4 + pointIdx * 6 + 1];
                    } else {
                        posX = params[4 + pointIdx * 6 + 2];
                        posY = params[4 + pointIdx * 6 + 3];
                    }
                }
            }
        } else if (params[0] == 1) {
            if (this == GameCanvas.carrierSprite) {
                posX += direction * params[4 + pointIdx * 6 + 4];
                posY += direction * params[4 + pointIdx * 6 + 5];

                if ((direction == 1 && posX > params[4 + pointIdx * 6 + 2])
                        || (direction == -1 && posX < params[4 + pointIdx * 6 + 0])) {
                    params[2] += direction;

                    if (params[2] < 1) {
                        params[2] = 1;
                        direction = 1;
                    }

                    if (params[2] > params[3]) {
                        params[2] = params[3];
                        direction = -1;
                    }

                    pointIdx = params[2] - 1;

                    if (direction == 1) {
                        posX = params[4 + pointIdx * 6 + 0];
                        posY = params[4 + pointIdx * 6 + 1];
                    } else {
                        posX = params[4 + pointIdx * 6 + 2];
                        posY = params[4 + pointIdx * 6 + 3];
                    }
                }
            }
        } else if (params[0] == 3) {
            short radius = params[1];
            int distX = Math.abs(player.posX - posX);
            int distY = Math.abs(player.posY - posY);

            if (distX < radius && distY < radius) {
                params[0] = 4;
            }
        } else if (params[0] == 4) {
            posX += direction * params[4 + pointIdx * 6 + 4];
            posY += direction * params[4 + pointIdx * 6 + 5];

            if ((direction == 1 && posX > params[4 + pointIdx * 6 + 2])
                    || (direction == -1 && posX < params[4 + pointIdx * 6 + 0])) {
                params[2] += direction;

                // In mode 4, backing past the first segment returns the route to mode 3, so it
                // waits for the player again.
                if (params[2] < 1) {
                    params[2] = 1;
                    direction = 1;
                    params[0] = 3;
                }

                if (params[2] > params[3]) {
                    params[2] = params[3];
                    direction = -1;
                }

                pointIdx = params[2] - 1;

                if (direction == 1) {
                    posX = params[4 + pointIdx * 6 + 0];
                    posY = params[4 + pointIdx * 6 + 1];
                } else {
                    posX = params[4 + pointIdx * 6 + 2];
                    posY = params[4 + pointIdx * 6 + 3];
                }
            }
        } else {
            posX += direction * params[4 + pointIdx * 6 + 4];
            posY += direction * params[4 + pointIdx * 6 + 5];

            if ((direction == 1 && posX > params[4 + pointIdx * 6 + 2])
                    || (direction == -1 && posX < params[4 + pointIdx * 6 + 0])) {
                params[2] += direction;

                if (params[2] < 1) {
                    params[2] = 1;
                    direction = 1;
                }

                if (params[2] > params[3]) {
                    params[2] = params[3];
                    direction = -1;
                }

                pointIdx = params[2] - 1;

                if (direction == 1) {
                    posX = params[4 + pointIdx * 6 + 0];
                    posY = params[4 + pointIdx * 6 + 1];
                } else {
                    posX = params[4 + pointIdx * 6 + 2];
                    posY = params[4 + pointIdx * 6 + 3];
                }
            }
        }

         // Unlike updateMovement, route carriers always move the player's x with them.
         if (this == GameCanvas.carrierSprite) {
            player.posX = posX + GameCanvas.pushOffset;

            if (GameCanvas.heroState == 9) {
                player.posY = posY + top + 28;
            } else {
                player.posY = posY + top;
            }
        }
    }

    /**
     * Applies only to the kind 1 animation in state 0. Since looping is on by default, finished is
     * set at the end of the first pass.
     */
    public final void deactivateIfDone() {
        if (state == 0 && finished) {
            active = false;
        }
    }

    /**
     * The line runs from the anchor (params[0], params[1]) to the actor's position, with the same
     * 22-pixel downward offset that paint gives the sprite.
     */
    public final void drawPathLine(Graphics g, int cameraX, int cameraY) {
        int startX = params[0] - cameraX;
        int startY = params[1] - cameraY;
        int endX = posX - cameraX;
        int endY = posY - cameraY;

        g.setColor(0x00CC00);
        g.drawLine(startX, 22 + startY, endX, 22 + endY);
    }
}
