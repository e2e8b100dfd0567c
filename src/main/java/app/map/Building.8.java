package app.map;

import java.util.Vector;

import app.form.Avatar;
import app.form.GameScreen;
import app.model.Worker;
import game.GameController;
import ralrarex.android.engine.math.Point3;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import app.map.Sprite;
import ralrarex.android.util.BitFlags;

public final class Building {
    public static GameController world;
    public static int[] colOffsets;
    public static Player world2;
    private static final int[] closeButtonOffset = {-7, -4};
    /**
     * Indexed by arrowDir 0..3.
     */
    private static final int[][] arrowOffsets = {new int[]{-8, -12}, new int[]{-8, -12}, new int[]{-7, -13}, new int[]{-7, -12}};
    /**
     * Indexed by pose 0..5. Rows 0..2 sit left of the unit and rows 3..5 mirror them to the right.
     */
    private static final int[][] collisionBoxes = {new int[]{-19, -19}, new int[]{-22, -15}, new int[]{-20, -11}, new int[]{17, -19}, new int[]{23, -15}, new int[]{20, -11}};
    private static final int[][] markOffsets = {new int[]{3, -9}, new int[]{3, -8}, new int[]{-6, -9}, new int[]{-6, -8}};
    private static final int[][] badgeOffsets = {new int[]{-14, -23}, new int[]{-23, -19}, new int[]{-22, -11}, new int[]{18, -23}, new int[]{24, -16}, new int[]{20, -10}};
    private static final int[] baseOffset = {3, -8};
    private static final int[] anchorOffset = {-2, 0};
    private static final int[] seatOffset = {-2, -6};
    /**
     * These scratch buffers are static and shared by every instance, so each call to draw or
     * addSprites overwrites them. Read their contents before the next projection call.
     */
    private static int[] pixelBuf = new int[2];
    private static int[] groundPixelBuf = new int[2];
    private static Point3 one = new Point3();
    private static Point3 two = new Point3();
    public static final int[][] UPGRADE_TABLE = {new int[]{15, 36}, new int[]{12, 72}, new int[]{10, 108}, new int[]{7, 144}};
    public int actionTimer;
    public int unitId;
    public int team;
    public int subState;
    public int heading;
    public int facing;
    public int action;
    public int actionStep;
    public int level;
    public int flags;
    public int animTimer;
    public int[] energyHistory = new int[6];
    public int[] lastPos = new int[2];
    public Vector effects = new Vector();
    private int[] cachedPosition = new int[2];
    public Point3 position = new Point3();
    public Point3 velocity = new Point3();
    public Point3 curPos = new Point3();
    public Point3 aimPoint = new Point3();
    public Point3 aimPos = new Point3();
    public int[] tilePos = new int[2];
    public int[] screenPos = new int[2];
    public int[] cellSize = new int[2];
    public Vector actions = new Vector();
    public Vector items = new Vector();
    public Vector history = new Vector();
    public int[] cooldowns = new int[4];
    /**
     * 0 means no popup or icon is drawn.
     */
    private int itemCode = 0;

    public final void draw(Graphics canvas, int screenX, int screenY) {
        // Selection marker around the currently selected unit.
        if (world.soundManager.selected != null && world.soundManager.selected.unitId == this.unitId) {
            // The current tint is saved so the green marker tint can be undone. Otherwise
            // everything drawn afterwards would stay green.
            int prevXOR = canvas.getTintRed();
            int prevAND = canvas.getTintGreen();
            int prevOR = canvas.getTintBlue();
            canvas.setTint(0, 255, 0);
            canvas.drawImage(world.spriteSheet.images[216], screenX - 5, screenY - 29);
            canvas.drawImage(world.spriteSheet.images[215], screenX - 8, screenY - 5);
            canvas.setTint(prevXOR, prevAND, prevOR);
        }
        if (this.team == 0 && getSprite().canUseTool(this) && !BitFlags.isSet(this.flags, 1024)) {
            // Each tool frame is held for two ticks: animTimer 0..3 gives frames 0, 0, 1, 1.
            int toolFrame = (this.animTimer % 4) / 2;
            GameController.drawImageSprites(canvas, screenX + this.energyHistory[0], screenY + this.energyHistory[1], world.uiSheet.tiles[20], world.uiSheet.images[10], toolFrame);
        }
        // Action 4 shifts the body 4 px right. Every overlay uses tx, so the overlays shift with
        // it.
        int tx = screenX + (this.action == 4 ? 4 : 0);
        int ty = screenY + 0;
        // The held item is drawn before the body only in phase 2, so it ends up behind the unit.
        // In every other phase the block after the body call draws it on top, so keep the order of
        // these draw calls.
        if (this.action == 5 && this.team == 0 && !BitFlags.isSet(this.flags, 1024) && this.energyHistory[5] == 2) {
            int handFrame = this.energyHistory[4];
            // Facing 1 uses rows 3..5 of the per-category point table, so frame 1 becomes row 4.
            if (this.facing == 1) {
                handFrame += 3;
            }
            Worker actor = getSprite();
            int[][] handPoints = hitBoxes[actor.category];
            GameController.drawImageSprites(canvas, tx + handPoints[handFrame][0], ty + handPoints[handFrame][1], world.effectSheet.tiles[19], world.effectSheet.images[Worker.itemIds[getSprite().taskPrimary]], handFrame);
        }
        // energyHistory[2] picks the tile, [3] the image and [4] the frame. [0] and [1] are
        // offsets, and [5] is the phase that the overlays below branch on.
        GameController.drawImageSprites(canvas, tx, ty, world.unitSheet.tiles[this.energyHistory[2]], world.unitSheet.images[this.energyHistory[3]], this.energyHistory[4]);
        if (this.action == 5 && !BitFlags.isSet(this.flags, 1024)) {
            if (this.energyHistory[5] != 2 && this.team == 0) {
                int taskFrame = this.energyHistory[4];
                if (this.facing == 1) {
                    taskFrame += 3;
                }
                Worker actor2 = getSprite();
                int[][] taskPoints = hitBoxes[actor2.category];
                GameController.drawImageSprites(canvas, tx + taskPoints[taskFrame][0], ty + taskPoints[taskFrame][1], world.effectSheet.tiles[19], world.effectSheet.images[Worker.itemIds[getSprite().taskPrimary]], taskFrame);
            }
        } else if (this.action == 6) {
            // Phases 0 and 4 give indicator 0, phases 1 and 5 give 1, and anything else gives 2.
            int indicatorType = 2;
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 4) {
                indicatorType = 0;
            } else if (this.energyHistory[5] == 1 || this.energyHistory[5] == 5) {
                indicatorType = 1;
            }
            // Phases 0..5 map to collisionBoxes rows 0..4, with phases 2 and 3 sharing row 2. Any
            // other phase uses row 5.
            int pose = 5;
            if (this.energyHistory[5] == 0) {
                pose = 0;
            } else if (this.energyHistory[5] == 1) {
                pose = 1;
            } else if (this.energyHistory[5] == 2 || this.energyHistory[5] == 3) {
                pose = 2;
            } else if (this.energyHistory[5] == 4) {
                pose = 3;
            } else if (this.energyHistory[5] == 5) {
                pose = 4;
            }
            GameController.drawImageSprites(canvas, tx + collisionBoxes[pose][0], ty + collisionBoxes[pose][1], world.uiSheet.tiles[4], world.uiSheet.images[23], indicatorType);
        } else if (this.action == 7) {
            int badgeBase = this.level;
            int subIndex = 2;
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 4) {
                subIndex = 0;
            } else if (this.energyHistory[5] == 1 || this.energyHistory[5] == 5) {
                subIndex = 1;
            }
            int pose2 = 5;
            if (this.energyHistory[5] == 0) {
                pose2 = 0;
            } else if (this.energyHistory[5] == 1) {
                pose2 = 1;
            } else if (this.energyHistory[5] == 2 || this.energyHistory[5] == 3) {
                pose2 = 2;
            } else if (this.energyHistory[5] == 4) {
                pose2 = 3;
            } else if (this.energyHistory[5] == 5) {
                pose2 = 4;
            }
            // Phases 0..7 map onto the four markOffsets rows. Values outside 0..7 stay at row 0.
            int poseSlot = 0;
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 1 || this.energyHistory[5] == 2) {
                poseSlot = 0;
            } else if (this.energyHistory[5] == 3) {
                poseSlot = 3;
            } else if (this.energyHistory[5] == 4 || this.energyHistory[5] == 5 || this.energyHistory[5] == 6) {
                poseSlot = 2;
            } else if (this.energyHistory[5] == 7) {
                poseSlot = 1;
            }
            // The badge has three frames per level. Level 2 in phase 5 gives frame 7.
            GameController.drawImageSprites(canvas, tx + badgeOffsets[pose2][0], ty + badgeOffsets[pose2][1], world.uiSheet.tiles[6], world.uiSheet.images[25], (badgeBase * 3) + subIndex);
            GameController.drawImageSprites(canvas, tx + markOffsets[poseSlot][0], ty + markOffsets[poseSlot][1], world.uiSheet.tiles[5], world.uiSheet.images[24], badgeBase);
        } else if (this.action == 8) {
            int entering = this.energyHistory[5];
            GameController.drawImageSprites(canvas, tx - 2, ty, world.effectSheet.tiles[21], world.effectSheet.images[120], entering);
        } else if (this.itemCode != 0 && this.action != 3) {
            // A positive itemType draws a popup image from 225 onward. Zero or negative falls back
            // to an event icon chosen by itemCode % 100, so 312 selects event 12.
            int itemType = getDirection();
            if (itemType > 0) {
                int popOffset = 0;
                if (this.team == 0) {
                    Worker popActor = getSprite();
                    if (popActor.category == 2) {
                        popOffset = 3;
                    } else if (popActor.category == 1) {
                        popOffset = 1;
                    }
                }
                boolean clipped = false;
                // Above rowGap, the popup is clipped to the unit's own tile cell. The clip has to
                // be cleared right after the popup, or every later draw this frame would be
                // clipped too.
                if (this.position.z > MapView.rowGap) {
                    clipped = true;
                    MapView.posToScreen(MapData.tileData[this.tilePos[1]][this.tilePos[0]], pixelBuf);
                    canvas.setClip(pixelBuf[0], pixelBuf[1] - MapView.tileHeight, MapView.cellWidth, MapView.tileHeight);
                }
                // The popup bobs 1 px on odd phases. It sits 3 px lower for category 2 workers and
                // 1 px lower for category 1.
                int popY = (screenY - 16) + (this.energyHistory[5] % 2) + popOffset;
                Sprite popFrame = world.spriteSheet.tiles[46];
                Image popImage = world.spriteSheet.images[225 + (itemType - 1)];
                GameController.drawImageSprites(canvas, tx + 0, popY, popFrame, popImage, itemType - 1);
                if (clipped) {
                    canvas.clearClip();
                }
                // The cycle wraps actionStep by the last levelsD entry. ii ends as the first index
                // whose entry exceeds the cycle.
                int cycle = this.actionStep % GameController.levelsD[GameController.levelsD.length - 1];
                int level4 = 0;
                int length = GameController.levelsD.length;
                int ii = 0;
                // Find the phase of the cycle; past the end counts as phase 0.
                while (true) {
                    if (ii >= length) {
                        ii = 0;
                        break;
                    }
                    if (cycle < GameController.levelsD[ii]) {
                        break;
                    }
                    ii++;
                }
                // The pointer only shows in even phases in the second half of the table. With four
                // entries, that is phase 2 only.
                if (ii >= GameController.levelsD.length / 2 && ii % 2 == 0) {
                    level4 = 1;
                    // Facing 1 uses pointOffsets row 0. Any other facing uses row 1.
                    if (this.facing == 1) {
                        level4 = 0;
                    }
                    GameController.drawImageSprites(canvas, tx + GameController.pointOffsets[level4][0], ty + GameController.pointOffsets[level4][1], world.uiSheet.tiles[11], world.uiSheet.images[30], level4);
                }
            } else {
                int code = this.itemCode % 100;
                Avatar.drawIcon(canvas, tx - 11, ((ty - 16) - 22) + 4, 10, world.eventList[code].iconIndex);
            }
        } else if (this.action == 12 && this.team == 0) {
            int offs = 0;
            if (this.energyHistory[5] == 1) {
                offs = -1;
            }
            GameController.drawImageSprites(canvas, tx + anchorOffset[0], ty + anchorOffset[1], world.effectSheet.tiles[33], world.effectSheet.images[136], 0);
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 1) {
                GameController.drawImageSprites(canvas, tx + seatOffset[0], ty + seatOffset[1] + offs, world.effectSheet.tiles[32], world.effectSheet.images[135], 0);
            }
            GameController.drawImageSprites(canvas, tx + baseOffset[0], ty + baseOffset[1] + offs, world.effectSheet.tiles[31], world.effectSheet.images[134], 0);
        }
        // The alert frame is alertIndex + alertLevel * 2, meaning two facings per level. Facing 1
        // at level 2 gives frame 5.
        if (this.team == 1 && this.action != 3 && this.action != 15 && this.action != 12 && !BitFlags.isSet(this.flags, 128) && getTile().level == 0) {
            int alertFrame = this.energyHistory[5];
            if (this.action == 1) {
                alertFrame = 0;
            }
            int alertIndex = 0;
            if (this.facing == 1) {
                alertIndex = 1;
            }
            // warnX is 4 normally and -5 when facing 1. warnY bobs between -6 and -5 with the
            // phase. Action 1 pins the frame to 0 so it does not bob.
            int warnX = 4 - (alertIndex * 9);
            int warnY = (alertFrame % 2) - 6;
            int alertLevel = classifyLevel(getTile().spent);
            GameController.drawImageSprites(canvas, tx + warnX, ty + warnY, world.spriteSheet.tiles[68], world.spriteSheet.images[251], alertIndex + (alertLevel * 2));
        }
        int ox = tx + this.energyHistory[0];
        int oy = ty + this.energyHistory[1];
        if (this.team != 1) {
            Worker worker = getSprite();
            if (this.action == 8) {
                Level level = findLevel();
                if (level != null && level.getTenant().category == 3 && worker.skillExp[0] != -1) {
                    // Progress bar above the unit.
                    int textWidth = MathUtil.interpolateInt(world.eventList[worker.skillExp[0]].length, 0, 10, doorTile[0], doorTile[1], true);
                    canvas.setColor(Graphics.rgb(255, 255, 255));
                    canvas.drawRect(ox - textWidth / 2, oy - 27, textWidth - 1, 3.0f);
                    canvas.setColor(Graphics.rgb(0, 0, 0));
                    canvas.fillRect(ox - textWidth / 2 + 1, oy - 27 + 1, textWidth - 2, 2.0f);
                    int doorW = MathUtil.interpolateInt(worker.skillExp[1], 0, worker.skillExp[3], 0, textWidth - 2, true);
                    canvas.setColor(Graphics.rgb(0, 255, 50));
                    canvas.fillRect(ox - textWidth / 2 + 1, oy - 27 + 1, doorW, 2.0f);
                }
            }
        }
        int ox2 = tx + this.energyHistory[0];
        int oy2 = ty + this.energyHistory[1];
        // Entries are int arrays with type in eff[0] and a timer in eff[1]. Entries whose eff[1]
        // is negative are not drawn.
        for (int effi = 0; effi < this.effects.size(); effi++) {
            int[] eff = (int[]) this.effects.elementAt(effi);
            int type = eff[0];
            if (eff[1] >= 0) {
                if (type == 4) {
                    MapView.isPointOnSign(eff[2], eff[3], this.cachedPosition);
                    GameController.drawImageSprites(canvas, ox2, oy2 - 29, world.uiSheet.tiles[0], world.uiSheet.images[20], GameController.getLevelIndex(type, eff[1]));
                } else if (type == 9) {
                    if (world.mapManager.mode == 0) {
                        int levelId = dialogIndexMap[eff[3]][eff[4]];
                        int ypos = oy2 - 30;
                        int barHeight = 10;
                        Sprite left = world.spriteSheet.tiles[85];
                        int tileW = left.getFrame(levelId, 0)[4];
                        // Labels up to 60 px are copied in one piece from the bar image. Wider
                        // ones are tiled below.
                        if (tileW <= 60) {
                            canvas.drawRegion(world.spriteSheet.images[7], ox2 - (tileW / 2), ypos - barHeight, 36 - (tileW / 2), 0, tileW, 21);
                        } else {
                            // Wide labels are filled in segments of the bar image.
                            int startX = ox2 - (tileW / 2);
                            int remaining = tileW;
                            // The do-while always draws at least one 27 px segment. A 70 px label
                            // is filled as 27 + 27 + 16.
                            do {
                                int segment = GameController.minInt(27, remaining);
                                canvas.drawRegion(world.spriteSheet.images[7], startX, ypos - barHeight, 6, 0, segment, 21);
                                startX += segment;
                                remaining -= segment;
                            } while (remaining > 0);
                            canvas.drawRegion(world.spriteSheet.images[7], ox2 - 2, ypos - barHeight, 33, 0, 5, 21);
                        }
                        // End caps go 6 px left of the bar and flush with its right edge.
                        GameController.drawImageSprites(canvas, (ox2 - (tileW / 2)) - 6, ypos - barHeight, world.spriteSheet.tiles[21], world.spriteSheet.images[7], 0);
                        GameController.drawImageSprites(canvas, ox2 + (tileW / 2), ypos - barHeight, world.spriteSheet.tiles[21], world.spriteSheet.images[7], 1);
                        GameController.drawImageSprites(canvas, (ox2 - (tileW / 2)) + 1, (ypos - barHeight) + 3 + 1, left, world.spriteSheet.images[298], levelId);
                    }
                } else if (type == 10) {
                    int ypos2 = oy2 - 30;
                    int barHeight2 = 10;
                    int iconX = eff[3];
                    int value = eff[4];
                    int tileW2 = 34;
                    canvas.drawRegion(world.spriteSheet.images[7], ox2 - (tileW2 / 2), ypos2 - barHeight2, 19, 0, tileW2, 21);
                    GameController.drawImageSprites(canvas, (ox2 - (tileW2 / 2)) - 6, ypos2 - barHeight2, world.spriteSheet.tiles[21], world.spriteSheet.images[7], 0);
                    GameController.drawImageSprites(canvas, ox2 + (tileW2 / 2), ypos2 - barHeight2, world.spriteSheet.tiles[21], world.spriteSheet.images[7], 1);
                    Avatar.drawIcon(canvas, ox2 - (tileW2 / 2), (ypos2 - barHeight2) + 1, 9, iconX);
                    world.drawRightNumber(canvas, ox2 + (tileW2 / 2), (ypos2 - barHeight2) + 4, (long) value, 32);
                } else if (type == 15) {
                    // The x offset is stored scaled by 10000. 50000 gives 5 px, and integer
                    // division truncates toward zero.
                    GameController.drawImageSprites(canvas, ox2 + (eff[4] / 10000), oy2 - (int) GameController.riseOffsets[eff[1]], world.spriteSheet.tiles[54], world.spriteSheet.images[217], 0);
                } else if (type == 16) {
                    GameController.getLevelIndex(type, eff[1]);
                } else if (type == 17) {
                    int totalInducing = GameController.levelsE[GameController.levelsE.length - 1];
                    int count = GameController.levelsE.length;
                    int ii2 = 0;
                    while (true) {
                        if (ii2 >= count) {
                            ii2 = 0;
                            break;
                        }
                        if (eff[1] < GameController.levelsE[ii2]) {
                            break;
                        }
                        ii2++;
                    }
                    // eff[4] == 1 picks the second path. Position runs from the path start to its
                    // end as eff[1] goes from 0 to the last levelsE entry. The frame is the phase
                    // index found above.
                    int spritei = eff[4] == 1 ? 0 + 1 : 0;
                    int ox3 = ox2 + MathUtil.interpolateInt(eff[1], 0, totalInducing, GameController.pathOffsets[spritei][0][0], GameController.pathOffsets[spritei][1][0], true);
                    int oy3 = oy2 + MathUtil.interpolateInt(eff[1], 0, totalInducing, GameController.pathOffsets[spritei][0][1], GameController.pathOffsets[spritei][1][1], true);
                    GameController.drawImageSprites(canvas, ox3, oy3, world.uiSheet.tiles[12], world.uiSheet.images[31], ii2);
                } else if (type == 26) {
                    int sphereIndex = GameController.getLevelIndex(type, eff[1]);
                    drawIcons(canvas, ox2, oy2, eff[4], sphereIndex);
                } else if (type == 3) {
                    // The index is clamped to the last bounce height, so a long-running effect
                    // rests at the final offset and never reads past the table. eff[4] is 1-based
                    // here, because frame = eff[4] - 1.
                    int bounceIndex = GameController.minInt(eff[1], GameController.bounceHeights.length - 1);
                    GameController.drawImageSprites(canvas, ox2, oy2 + GameController.bounceHeights[bounceIndex], world.uiSheet.tiles[17], world.uiSheet.images[35], eff[4] - 1);
                }
            }
        }
        // Records the draw origin including the action-4 shift.
        lastPos[0] = tx;
        lastPos[1] = ty;
    }

    public final void resetMove() {
        queueMove(0, 0);
    }

    public final void enqueueCommand7(int dir) {
        enqueueCommand(new int[]{7, dir});
    }

    public final void addTrail14() {
        addTrail(new int[]{14});
    }

    public final void addTrail8(int dir) {
        addTrail(new int[]{8, dir});
    }

    public final void addTrail17() {
        addTrail(new int[]{17, 7});
    }

    private static final int[] doorTile = {18, 38};
    private static int frameCount = 21;
    private static int restDuration = 4;
    private static int maxLevel = 12;
    private static final int[][] chanceRanges = {new int[]{100, 100}, new int[]{40, 90}, new int[]{20, 80}, new int[]{10, 60}, new int[]{0, 35}, new int[]{0, 10}};
    private static final float[] bounceOffsets = {0.4f, 0.05f, 0.05f, 0.5f};

    public final void addSprites(int depth) {
        // Flag 1 suppresses all sprite queueing for this unit.
        if (!BitFlags.isSet(this.flags, 1)) {
            one.set(this.position.x + this.velocity.x, this.position.y + this.velocity.y, this.position.z + this.velocity.z);
            MapView.posToScreenCoords(one, pixelBuf);
            // Only queue sprites that are on screen.
            if (MathUtil.overlaps(pixelBuf[0] - 9, pixelBuf[1] - 24, 18, 24, 0, 22, GameScreen.screenWidth, GameScreen.viewHeight)) {
                // Each depth override below replaces the one before it. Action 4 is applied last,
                // so it beats the raised-above-rowGap depth when both apply.
                int fgDepth = pixelBuf[1] + 1 + GameController.levelThresholds[6];
                int fade = 255;
                // Action 4 is queued at alpha 120, not full opacity.
                if (this.action == 4) {
                    fade = 120;
                }
                computeAction();
                if (this.team == 1 && getTile().level == 4 && this.position.y > 0.0f) {
                    if (this.action == 14) {
                        two.x = this.position.x;
                        two.y = this.tilePos[1] * MapView.tileHeight;
                        two.z = this.position.z;
                        MapView.posToScreenCoords(two, groundPixelBuf);
                        // The ground sprite uses the y of the tile row (tilePos[1] * tileHeight),
                        // so it stays on that row's floor line.
                        world.addSpriteWithAlpha(5, depth, (fgDepth - 1) + 1, 247, 65, 0, groundPixelBuf[0] + this.energyHistory[0], groundPixelBuf[1] + this.energyHistory[1], fade);
                    }
                }
                if (this.position.z > MapView.rowGap) {
                    fgDepth = pixelBuf[1] + 1 + GameController.levelThresholds[2];
                }
                if (this.action == 4) {
                    fgDepth = pixelBuf[1] + 1 + GameController.levelThresholds[4];
                }
                world.addSpriteWithAlpha(7, depth, fgDepth, 0, 0, 0, pixelBuf[0] + this.energyHistory[0], pixelBuf[1] + this.energyHistory[1], fade);
                // Only levels 1 and 2 have a sprite here. Other levels draw nothing extra.
                if (this.action == 3 && findZoneIndex(this.action, this.actionStep) == 1) {
                    if (this.level == 1) {
                        world.addSprite(5, depth, fgDepth - 1, 212, 52, 0, (pixelBuf[0] + this.energyHistory[0]) - 9, (pixelBuf[1] + this.energyHistory[1]) - 6);
                    } else if (this.level == 2) {
                        world.addSprite(5, depth, fgDepth - 1, 225, 46, 0, (pixelBuf[0] + this.energyHistory[0]) - 9, (pixelBuf[1] + this.energyHistory[1]) - 6);
                    }
                } else if (this.action == 4) {
                    int vertLevel = 0;
                    // Phases 3..5 select the second frame of the level, giving frame = level * 2 +
                    // vertLevel.
                    if (this.energyHistory[5] >= 3 && this.energyHistory[5] <= 5) {
                        vertLevel = 1;
                    }
                    // Phases pair up mirror-wise: 1/8, 2/7, 3/6 and 4/5 give directions 0..3. Any
                    // other phase shows no arrow.
                    int arrowDir = -1;
                    if (this.energyHistory[5] == 1 || this.energyHistory[5] == 8) {
                        arrowDir = 0;
                    } else if (this.energyHistory[5] == 2 || this.energyHistory[5] == 7) {
                        arrowDir = 1;
                    } else if (this.energyHistory[5] == 3 || this.energyHistory[5] == 6) {
                        arrowDir = 2;
                    } else if (this.energyHistory[5] == 4 || this.energyHistory[5] == 5) {
                        arrowDir = 3;
                    }
                    world.addSpriteWithAlpha(3, depth, fgDepth + 1, 116, 17, (this.level * 2) + vertLevel, pixelBuf[0] + this.energyHistory[0] + closeButtonOffset[0], pixelBuf[1] + this.energyHistory[1] + closeButtonOffset[1], fade);
                    if (arrowDir != -1) {
                        // The arrow sits one depth above the button and is always drawn fully
                        // opaque.
                        world.addSpriteWithAlpha(3, depth, fgDepth + 1 + 1, 117, 18, arrowDir, pixelBuf[0] + this.energyHistory[0] + arrowOffsets[arrowDir][0], pixelBuf[1] + this.energyHistory[1] + arrowOffsets[arrowDir][1], 255);
                    }
                } else {
                    int act = this.action;
                }
            }
        }
    }

    public final void addTrail18() {
        addTrail(new int[]{18});
    }

    public final void addTrail19() {
        addTrail(new int[]{19});
    }

    public final void addTrail21() {
        // aimPos.y is zeroed before trail 21 is queued.
        this.aimPos.y = 0.0f;
        addTrail(new int[]{21});
    }

    public final void addTrail38() {
        addTrail(new int[]{38});
    }

    public final void addTrail42() {
        addTrail(new int[]{42});
    }

    public final void startAction4() {
        setAction(4, 0);
    }

    /**
     * When flag 2 is clear, the step is treated as 0, so zone and frame come from the start of the
     * action. Returns that frame.
     */
    public final int computeAction() {
        int actionTest = this.actionStep;
        if (!BitFlags.isSet(this.flags, 2)) {
            actionTest = 0;
        }
        int seq = this.subState;
        int zone = findZoneIndex(this.action, actionTest);
        int frame = computeFrame(seq, this.action, zone, actionTest);
        return frame;
    }

}
