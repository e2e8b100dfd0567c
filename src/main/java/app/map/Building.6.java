package app.map;

import java.util.Vector;

import app.form.Avatar;
import app.form.Display;
import app.model.Crop;
import app.model.FacilityType;
import app.model.RoomType;
import app.model.Staff;
import game.GameController;
import ralrarex.android.engine.geom.Point3;
import ralrarex.android.util.Bits;

/**
 * One actor on the map, staff (role 0) or guest (role 1), driven by a queue of int[] commands:
 * element 0 is the opcode and the rest are that opcode's arguments.
 */
public final class Building {
    public static GameController game;
    /**
     * Indexed by room type width minus one. Each row holds the two x offsets that bound the
     * waiting line in op 24, and the head of the line stands at the second value.
     */
    public static int[][] queueRanges;
    public static Shop shop;
    public static final String[] roleNames = {"\u804c\u5458", "\u5ba2\u4eba"};
    /**
     * Shared scratch buffer for the view conversion in op 38, so its contents hold only right
     * after that call.
     */
    private static int[] viewPos = new int[2];
    /**
     * Upper bounds of the five bands of the work roll in op 25, and the last value is also the
     * roll bound. A roll below 10 gives -2, below 35 gives -1, below 70 gives 0, below 95 gives
     * +1, and anything higher gives +2.
     */
    public static final int[] rollThresholds = {10, 35, 70, 95, 105};
    private static final float[] weights = {0.4F, 0.1F, 0.5F};
    public static final int[] limits = {30, 80, 0};
    public static final int[][] levelTable = {{15, 36}, {12, 72}, {10, 108}, {7, 144}};
    public int pathIndex;
    public int floorTimer;
    public int waitTicks;
    public int timer;
    public int counter;
    public int lerpStep;
    public int subState;
    public int ticketState;
    public int ticketIndex;
    public int processing;
    public int variant;
    public int id;
    public int role;
    public int actionTimer;
    public int direction;
    public int kind;
    public int frame;
    public int layer;
    public int flags;
    public int actionType;
    public int actionStep;
    /**
     * The head is the running command and stays at index 0 until its step reports completion.
     */
    public Vector commands = new Vector<>();
    public Point3 position = new Point3();
    public Point3 velocity = new Point3();
    public Point3 target = new Point3();
    public Point3 lerpEnd = new Point3();
    public Point3 startPosition = new Point3();
    /**
     * Grid cell as column then row; placedObjects is indexed [cell[1]][cell[0]].
     */
    public int[] cell = new int[2];
    public int[] screen = new int[2];
    public Vector path = new Vector<>();
    public Vector pathFlags = new Vector<>();
    /**
     * The first two entries are the goal cell that op 14 compares against cell to detect arrival.
     */
    public int[] goal = new int[5];
    /**
     * Work state shared by ops 25 to 30: [1] finished rounds, [2] rounds wanted, [3] length of the
     * current phase in calls, [4] the phase, [5] calls spent in that phase.
     */
    public int[] work = new int[6];
    public Vector products = new Vector<>();
    public Vector orders = new Vector<>();
    public Vector purchases = new Vector<>();
    /**
     * [0] is the facility visit phase and [1] counts calls for op 38.
     */
    public int[] eventState = new int[4];
    /**
     * Amount held between commands. Ops 38, 43 and 45 set it, and ops 38 and 44 bring it back to
     * zero once it is spent.
     */
    private int pendingAmount = 0;
    public int[] offset = new int[2];

    /**
     * Runs the queued commands in order until one of them has to wait for later frames.
     * Returns true only when the ticket command (13) ends the run.
     */
    private boolean processCommands() {
        int personIndex = 0;
        // Each pass handles the head command. A step that finishes removes it and continues, so
        // several instant commands can run in one call. A step that must wait breaks and stays at
        // the head, and it resumes on the next call.
        while (commands.size() > 0) {
            // The finally block below puts this back to -1 after every pass, whether it ends by
            // break, continue, return or an exception.
            processing = 1;
            try {
                int[] command;
                if (commands.size() == 0) {
                    command = null;
                } else {
                    command = (int[]) commands.firstElement();
                }
                int op = command[0];
                // Frame wait: command[1] counts down once per call. With {0, 3, 0} the queue holds
                // for two calls and moves on during the third; a count of 1 or less ends on the
                // first call. command[2] == 1 keeps flag bit 1 set while waiting.
                if (op == 0) {
                    if (command[2] == 1) {
                        flags = Bits.set(flags, 1);
                    }
                    command[1]--;
                    if (command[1] <= 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 1) {
                    commands.removeElementAt(0);
                    actionType = command[1];
                    actionStep = 0;
                    actionTimer = 0;
                    resetMotion();
                    continue;
                }
                if (op == 2) {
                    setAction(command[1], command[2]);
                    actionTimer = 0;
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 3) {
                    direction = command[1];
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 4) {
                    flags = command[1];
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 5) {
                    flags = Bits.set(flags, command[1]);
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 6) {
                    flags = Bits.clear(flags, command[1]);
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 7) {
                    showBalloon(command[1], 0);
                    commands.removeElementAt(0);
                    continue;
                }
                // The command is dropped before the route is tried, so a failed route is not
                // retried and cancel() runs instead. The break lets the new route start on the
                // next call.
                if (op == 8) {
                    commands.removeElementAt(0);
                    if (!startRoute(command[1])) {
                        cancel();
                    }
                    break;
                }
                if (op == 9) {
                    commands.removeElementAt(0);
                    if (!startRouteTo(command[1], new int[]{command[2], command[3]})) {
                        cancel();
                    }
                    break;
                }
                // Fallbacks when route 1 cannot start, tried in order. Flag 64 starts returning. A
                // person in a room of category 2 or above standing on another row changes floor.
                // Anyone else queues op 11 to leave and shows balloon 0.
                if (op == 10) {
                    commands.removeElementAt(0);
                    if (!startRoute(1)) {
                        if (Bits.has(flags, 64)) {
                            startReturning();
                            continue;
                        }
                        Room room = currentRoom();
                        if (room != null && room.getRoomType().category >= 2 && cell[1] != room.position[1]) {
                            moveToFloor();
                            continue;
                        }
                        pushCommand(new int[]{11, 0});
                        showBalloon(0, 0);
                    }
                    break;
                }
                // Ops 11 and 12 drop themselves, set a delay and then start leaving or returning.
                // The break keeps later commands for another call.
                if (op == 11) {
                    commands.removeElementAt(0);
                    delay(200);
                    startLeaving();
                    break;
                }
                if (op == 12) {
                    commands.removeElementAt(0);
                    delay(100);
                    startReturning();
                    break;
                }
                if (op == 13) {
                    int currentRole = this.role;
                    if (ticketState == 1) {
                        Crop ticket = game.ticketList[ticketIndex];
                        int sameTypeCount = 0;
                        // Counts guests with an active ticket of the same type, this one included
                        // when it is on the list. The scan stops at two because it only matters
                        // whether anyone else still holds the type.
                        for (; personIndex < shop.people.size(); personIndex++) {
                            Building other = (Building) shop.people.elementAt(personIndex);
                            if (other.role == 1 && other.ticketState == 1) {
                                Crop otherTicket = game.ticketList[other.ticketIndex];
                                if (ticket.type == otherTicket.type) {
                                    sameTypeCount++;
                                    if (sameTypeCount >= 2) {
                                        break;
                                    }
                                }
                            }
                        }
                        // only the last holder of this ticket type hands it back
                        if (sameTypeCount <= 1) {
                            Avatar avatar = new Avatar(48);
                            avatar.state = 1;
                            avatar.ticket = ticket;
                            avatar.placement = game.roomPlacements[ticket.variant];
                            GameController.addAvatar(avatar);
                            shop.inventoryItems.removeElement(ticket);
                        }
                    }
                    commands.removeElementAt(0);
                    // This is the only exit that returns true, and any later commands are left for
                    // the next call.
                    return true;
                }
                if (op == 14) {
                    boolean arrived;
                    // The cell must lie inside placedObjects before any walking; outside it the
                    // command just waits.
                    if (cell[1] >= 0 && cell[1] < game.placedObjects.length && cell[0] >= 0 && cell[0] < game.placedObjects[0].length) {
                        // An empty path means the person is already where it should be.
                        if (path.size() == 0) {
                            arrived = arrive();
                        } else if (path.size() > 0) {
                            int[] step = (int[]) path.elementAt(pathIndex);
                            int stepFlags = (Integer) pathFlags.elementAt(pathIndex);
                            if (walkTo(step, stepFlags)) {
                                // Bit 4 on the step just reached queues op 23. Bit 2 on the step
                                // about to be entered queues op 22.
                                if (Bits.has(stepFlags, 4)) {
                                    insertCommand(new int[]{23});
                                }
                                if (pathIndex + 1 < path.size()) {
                                    pathIndex++;
                                    int[] nextStep = (int[]) path.elementAt(pathIndex);
                                    // floorTimer restarts whenever the next step lies on a
                                    // different row.
                                    if (cell[1] != nextStep[1]) {
                                        floorTimer = 0;
                                    }
                                    if (Bits.has(((Integer) pathFlags.elementAt(pathIndex)).intValue(), 2)) {
                                        insertCommand(new int[]{22});
                                    }
                                }
                                // The walk ends on reaching the goal cell, not the end of the
                                // path. pathIndex stops at the last step, so walkTo keeps aiming
                                // there.
                                if (cell[0] == goal[0] && cell[1] == goal[1]) {
                                    arrived = arrive();
                                } else {
                                    arrived = false;
                                }
                            } else {
                                arrived = false;
                            }
                        } else {
                            arrived = false;
                        }
                    } else {
                        arrived = false;
                    }
                    if (arrived) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // Ops 15 and 16 aim at the world origin of the current cell, shifted by command[1]
                // on x and command[2] on z. They end once moveTo reports arrival.
                if (op == 15) {
                    Coords.cellToWorld(cell, target);
                    target.x += (float) command[1];
                    target.z += (float) command[2];
                    if (moveTo(target, 0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 16) {
                    Coords.cellToWorld(cell, target);
                    target.x += (float) command[1];
                    target.z += (float) command[2];
                    if (moveTo(target, 0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 17) {
                    Coords.cellToWorld(cell, target);
                    target.z += (float) command[1];
                    if (slideTo(target)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // This reuses whatever target the previous command left, so it has to follow a
                // command that set target.
                if (op == 18) {
                    if (slideTo(target)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 19) {
                    if (stepVertical(0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 20) {
                    if (stepVertical(1)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // Moves from target to lerpEnd over six calls. lerpStep is not reset here, so it
                // must be zero when this command starts for all six steps to run.
                if (op == 21) {
                    position.x = MathUtil.lerp(lerpStep, 0.0F, 6.0F, target.x, lerpEnd.x);
                    position.y = MathUtil.lerp(lerpStep, 0.0F, 6.0F, target.y, lerpEnd.y);
                    position.z = MathUtil.lerp(lerpStep, 0.0F, 6.0F, target.z, lerpEnd.z);
                    lerpStep++;
                    if (lerpStep >= 6) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 22) {
                    // The room comes from the cell's placed object. cancel() runs when there is
                    // none or when its type lacks flag 64.
                    Room room = game.placedObjects[cell[1]][cell[0]].getUnit();
                    int done;
                    // Leaving block decide by break sets done = 1. Leaving block pending, or
                    // reaching its end, falls to done = 0, and the command waits.
                    decide: {
                        pending: {
                            if (room == null) {
                                cancel();
                            } else if (!Bits.has(room.getRoomType().flags, 64)) {
                                cancel();
                            } else {
                                // Flag 16 marks a person already moved from the waiting line into
                                // sublet.ticks, so this join happens only once.
                                if (room.sublet != null && !Bits.has(flags, 16)) {
                                    int order = room.sublet.stackOrder;
                                    // find or take a place in the room's waiting line
                                    int slot = 0;
                                    while (true) {
                                        if (slot >= room.attachedA.size()) {
                                            slot = -1;
                                            break;
                                        }
                                        if (((Building) room.attachedA.elementAt(slot)).id == id) {
                                            break;
                                        }
                                        slot++;
                                    }
                                    // The waiting line holds at most 10 people. Someone who finds
                                    // it full keeps trying on later calls.
                                    if (slot == -1 && room.attachedA.size() < 10) {
                                        room.attachedA.addElement(this);
                                        slot = room.attachedA.size() - 1;
                                    }
                                    if (slot == -1) {
                                        break pending;
                                    }
                                    // Joining is allowed only while stackOrder is 0, the sublet
                                    // state is not above 0, and ticks is below Farm.maxMembers.
                                    // Otherwise flag 2 is cleared and the person stays in line.
                                    if (order != 0 || order == 0 && room.sublet.state > 0) {
                                        flags = Bits.clear(flags, 2);
                                        break pending;
                                    }
                                    if (room.sublet.ticks.size() >= Farm.maxMembers) {
                                        flags = Bits.clear(flags, 2);
                                        break pending;
                                    }
                                    // The move from attachedA to ticks checks for an existing
                                    // entry, so a person is never listed twice.
                                    room.attachedA.removeElement(this);
                                    int index = 0;
                                    int found;
                                    while (true) {
                                        if (index >= room.sublet.ticks.size()) {
                                            found = 0;
                                            break;
                                        }
                                        if (((Building) room.sublet.ticks.elementAt(index)).id == id) {
                                            found = 1;
                                            break;
                                        }
                                        index++;
                                    }
                                    if (found == 0) {
                                        room.sublet.ticks.addElement(this);
                                    }
                                    room.sublet.timer = 0;
                                    flags = Bits.set(flags, 16);
                                    flags = Bits.set(flags, 2);
                                }
                                // After joining, the command ends on reaching the cell when there
                                // is no sublet membership. It also ends once stackOrder becomes 1,
                                // which takes the person off ticks.
                                if (walkTo(cell, 2)) {
                                    flags = Bits.clear(flags, 2);
                                    if (!Bits.has(flags, 16) || room.sublet == null) {
                                        flags = Bits.clear(flags, 16);
                                        done = 1;
                                        break decide;
                                    }
                                    if (room.sublet.stackOrder == 1) {
                                        flags = Bits.clear(flags, 16);
                                        room.sublet.ticks.removeElement(this);
                                        done = 1;
                                        break decide;
                                    }
                                }
                            }
                        }
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // Three stages held in flags. Without bit 4, the person waits for stackOrder 1,
                // then gets a spot and bit 4. With bit 4, it waits for stackOrder 0, then gets bit
                // 8 and leaves ticks. With bit 8, it counts down waitTicks and walks back to the
                // cell, clearing bits 8 and 4 on arrival.
                if (op == 23) {
                    Room room = game.placedObjects[cell[1]][cell[0]].getUnit();
                    int done;
                    if (room == null) {
                        cancel();
                        done = 0;
                    } else if (!Bits.has(room.getRoomType().flags, 64)) {
                        cancel();
                        done = 0;
                    } else {
                        flags = Bits.clear(flags, 1);
                        if (!Bits.has(flags, 8)) {
                            int order = room.sublet.stackOrder;
                            flags = Bits.set(flags, 1);
                            flags = Bits.clear(flags, 2);
                            if (!Bits.has(flags, 4)) {
                                if (order == 1) {
                                    flags = Bits.set(flags, 4);
                                    Coords.cellToWorld(cell, target);
                                    // Picks a random x in the middle fifth of the cell: with a
                                    // cellWidth of 40 the offset lies between 16 and 24. The
                                    // bounds use integer division.
                                    float offsetX = MathUtil.mapRange(MathUtil.random(101), 0, 100, Coords.cellWidth * 40 / 100, Coords.cellWidth * 60 / 100, true);
                                    position.x = offsetX + target.x;
                                    position.z = Coords.floorOffset + 4;
                                    room.sublet.ticks.addElement(this);
                                }
                            } else {
                                if (order == 0 || order == 3) {
                                    flags = Bits.clear(flags, 1);
                                }
                                if (order == 0) {
                                    flags = Bits.set(flags, 8);
                                    room.sublet.ticks.removeElement(this);
                                }
                            }
                            done = 0;
                        } else {
                            flags = Bits.clear(flags, 1);
                            if (waitTicks > 0) {
                                waitTicks--;
                                done = 0;
                            } else {
                                flags = Bits.set(flags, 2);
                                if (walkTo(cell, 4)) {
                                    floorTimer = 0;
                                    flags = Bits.clear(flags, 8);
                                    flags = Bits.clear(flags, 4);
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            }
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 24) {
                    // The room's waiting line: each person finds or takes a slot in attachedA.
                    Room room = currentRoom();
                    int done;
                    if (room != null) {
                        RoomType type = room.getRoomType();
                        int slot = 0;
                        while (true) {
                            if (slot >= room.attachedA.size()) {
                                slot = -1;
                                break;
                            }
                            if (((Building) room.attachedA.elementAt(slot)).id == id) {
                                break;
                            }
                            slot++;
                        }
                        if (slot == -1) {
                            room.attachedA.addElement(this);
                            slot = room.attachedA.size() - 1;
                        }
                        int rangeIndex;
                        if (type != null) {
                            // queueRanges needs one row for every room width that can appear here.
                            rangeIndex = type.width - 1;
                        } else {
                            rangeIndex = 0;
                        }
                        Coords.copyPoint(MapGrid.cellPoints[room.position[1]][room.position[0]], target);
                        // spread the waiting people along the room's queue range
                        int span = Math.abs(queueRanges[rangeIndex][1] - queueRanges[rangeIndex][0]);
                        // Spacing is the range width shared among everyone waiting, kept between 3
                        // and 20, and no offset passes the range start. With a range of 10 to 70
                        // and four waiting, spacing is 15 and slot 2 stands at 40. With thirty
                        // waiting the floor of 3 applies, and slot 25 would be at -5, so it is
                        // held at 10.
                        int spacing = room.attachedA.size() > 0 ? GameController.clamp(span / room.attachedA.size(), 3, 20) : 0;
                        int offsetX = GameController.max(queueRanges[rangeIndex][1] - spacing * slot, queueRanges[rangeIndex][0]);
                        target.x += offsetX;
                        target.z = 4.0F;
                        boolean reached = moveTo(target, 0);
                        // Only the head of the line enters, once it has reached its spot, and only
                        // while fewer than 4 people are in attachedB.
                        if (slot == 0 && reached && room.attachedB.size() < 4) {
                            room.attachedA.removeElement(this);
                            enterRoom();
                            done = 1;
                        } else {
                            done = 0;
                        }
                    } else {
                        cancel();
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 25) {
                    commands.removeElementAt(0);
                    Room room = currentRoom();
                    if (room != null) {
                        RoomType type = room.getRoomType();
                        // buildCost picks the work command and its starting phase: 1 queues op 26
                        // at phase 0, 4 queues op 27 at phase 0, 2 queues op 28 at phase 3, and 5
                        // queues op 29 at phase 6. Any other value queues nothing and does not add
                        // the person to attachedB.
                        if (type.buildCost == 1) {
                            room.attachedB.addElement(this);
                            pushCommand(new int[]{26});
                            int skill = skillLevel();
                            int roll = MathUtil.random(rollThresholds[rollThresholds.length - 1]);
                            int bonus = roll < rollThresholds[0] ? -2 : roll < rollThresholds[1] ? -1 : roll < rollThresholds[2] ? 0 : roll < rollThresholds[3] ? 1 : 2;
                            // Rounds wanted is skill mapped from 0–100 onto 1–4, plus the roll
                            // bonus, held within 1 to 4. A skill that maps to 3 with a +2 roll
                            // still gives 4, and one that maps to 1 with a -2 roll gives 1.
                            work[2] = GameController.clamp(MathUtil.mapRange(skill, 0, 100, 1, 4, true) + bonus, 1, 4);
                            setWorkPhase(0);
                        } else if (type.buildCost == 4) {
                            room.attachedB.addElement(this);
                            pushCommand(new int[]{27});
                            work[2] = 1;
                            setWorkPhase(0);
                        } else if (type.buildCost == 2) {
                            room.attachedB.addElement(this);
                            pushCommand(new int[]{28});
                            work[2] = 1;
                            setWorkPhase(3);
                        } else if (type.buildCost == 5) {
                            room.attachedB.addElement(this);
                            pushCommand(new int[]{29});
                            work[2] = 1;
                            setWorkPhase(6);
                        }
                        if (orders.size() > 0) {
                            orders.removeAllElements();
                        }
                    }
                    continue;
                }
                if (op == 26) {
                    int done;
                    finish: {
                        // Ops 26 to 29 cancel when the cell is off the grid or the room is not in
                        // state 1. When there is no room at all they only wait.
                        if (!isValidCell(cell[0], cell[1])) {
                            cancel();
                        } else {
                            Room room = currentRoom();
                            if (room != null) {
                                if (room.state != 1) {
                                    cancel();
                                } else {
                                    // work[5] counts calls in the phase. The work[5] == 1 checks
                                    // fire on the first call after it starts from zero.
                                    work[5]++;
                                    if (work[4] == 0) {
                                        if (moveTo(target, 3)) {
                                            setWorkPhase(1);
                                            if (this.role == 1) {
                                                showBalloon(23, 0);
                                            }
                                        }
                                    } else if (work[4] == 1) {
                                        if (work[5] == 1) {
                                            // products must hold an entry when this phase starts.
                                            // lastElement on an empty Vector throws, and the
                                            // finally block still resets processing.
                                            int[] product = (int[]) products.lastElement();
                                            Coords.worldToScreen(position, screen);
                                            int shift = 0;
                                            // One effect per unit of product[1], spaced 4 frames
                                            // apart starting at 8: three units give delays of 8,
                                            // 12 and 16. Facing 1 shifts them 3 to the right and
                                            // facing 2 shifts them 3 to the left.
                                            for (int n = 0; n < product[1]; n++) {
                                                int delayFrames = n * 4 + 8;
                                                if (direction == 1) {
                                                    shift = 3;
                                                } else if (direction == 2) {
                                                    shift = -3;
                                                }
                                                game.addEffectEvent(0, screen[0] + shift, screen[1] + 18, delayFrames, product[0]);
                                            }
                                        }
                                        // At the end of phase 1 the work is finished once work[1]
                                        // reaches the rounds wanted. Otherwise it goes back to
                                        // phase 0 for another round.
                                        if (work[5] >= work[3]) {
                                            if (work[1] >= work[2]) {
                                                finishWork();
                                                setWorkPhase(9);
                                                room.attachedB.removeElement(this);
                                                done = 1;
                                                break finish;
                                            }
                                            setWorkPhase(0);
                                        }
                                    }
                                }
                            }
                        }
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 27) {
                    int done;
                    if (!isValidCell(cell[0], cell[1])) {
                        cancel();
                        done = 0;
                    } else {
                        Room room = currentRoom();
                        if (room != null) {
                            if (room.state != 1) {
                                cancel();
                                done = 0;
                            } else {
                                work[5]++;
                                if (work[4] == 0) {
                                    if (moveTo(target, 3)) {
                                        setWorkPhase(2);
                                    }
                                    done = 0;
                                } else if (work[4] == 2) {
                                    if (work[5] == 1) {
                                        int[] product = (int[]) products.lastElement();
                                        Coords.worldToScreen(position, screen);
                                        for (int n = 0; n < product[1]; n++) {
                                            // Delays start halfway through the phase: with work[3]
                                            // of 20 and three units they are 12, 16 and 20.
                                            int delayFrames = n * 4 + 2 + work[3] / 2;
                                            game.addEffectEvent(0, screen[0] + 0, screen[1] + 18, delayFrames, product[0]);
                                        }
                                        showBalloon(26, 60);
                                    }
                                    if (work[5] >= work[3]) {
                                        finishWork();
                                        setWorkPhase(9);
                                        room.attachedB.removeElement(this);
                                        done = 1;
                                    } else {
                                        done = 0;
                                    }
                                } else {
                                    done = 0;
                                }
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 28) {
                    int done;
                    if (!isValidCell(cell[0], cell[1])) {
                        cancel();
                        done = 0;
                    } else {
                        Room room = currentRoom();
                        if (room != null) {
                            if (room.state != 1) {
                                cancel();
                                done = 0;
                            } else {
                                work[5]++;
                                if (work[4] == 3) {
                                    if (moveTo(target, 3)) {
                                        setWorkPhase(4);
                                    }
                                    done = 0;
                                } else if (work[4] == 4) {
                                    // On the first call of phase 4 the level rises by one, and
                                    // guests also add one to their count. At the end of the phase
                                    // the person leaves attachedB and walks back in phase 5 before
                                    // leaving the room.
                                    if (work[5] == 1) {
                                        showBalloon(24, 5);
                                        emitEffect(3, screen[0], screen[1] + 18, 40, 1);
                                        shop.addLevel(1);
                                        if (this.role == 1) {
                                            guestData().addCount(1);
                                        }
                                    }
                                    if (work[5] >= work[3]) {
                                        flags = Bits.set(flags, 2);
                                        room.attachedB.removeElement(this);
                                        setWorkPhase(5);
                                    }
                                    done = 0;
                                } else if (work[4] == 5 && moveTo(target, 3)) {
                                    leaveRoom(room, room.getRoomType());
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 29) {
                    int done;
                    if (!isValidCell(cell[0], cell[1])) {
                        cancel();
                        done = 0;
                    } else {
                        Room room = currentRoom();
                        if (room != null) {
                            if (room.state != 1) {
                                cancel();
                                done = 0;
                            } else {
                                work[5]++;
                                if (work[4] == 6) {
                                    if (moveTo(target, 3)) {
                                        setWorkPhase(7);
                                    }
                                    done = 0;
                                } else if (work[4] == 7) {
                                    if (work[5] == 1) {
                                        showBalloon(25, 0);
                                    }
                                    // These fire at fixed calls into phase 7. Product effects
                                    // appear only when work[3] is at least 31, and useRoom runs
                                    // only when work[3] is above 20. With work[3] of 60, effects
                                    // start at call 31 and useRoom runs at call 40.
                                    if (work[5] == 31) {
                                        int[] product = (int[]) products.lastElement();
                                        Coords.worldToScreen(position, screen);
                                        int shift = 0;
                                        for (int n = 0; n < product[1]; n++) {
                                            int delayFrames = n * 4 + 2;
                                            if (direction == 1) {
                                                shift = 3;
                                            } else if (direction == 2) {
                                                shift = -3;
                                            }
                                            game.addEffectEvent(0, screen[0] + shift, screen[1] + 18, delayFrames, product[0]);
                                        }
                                    }
                                    if (work[5] == work[3] - 20) {
                                        room.getRoomType();
                                        useRoom(room);
                                    }
                                    if (work[5] >= work[3]) {
                                        room.attachedB.removeElement(this);
                                        setWorkPhase(8);
                                    }
                                    done = 0;
                                } else if (work[4] == 8 && moveTo(target, 3)) {
                                    leaveRoom(room, room.getRoomType());
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 30) {
                    int done;
                    if (!isValidCell(cell[0], cell[1])) {
                        cancel();
                        done = 0;
                    } else {
                        // Unlike ops 26 to 29, this counter runs even when there is no room, and
                        // the room state is not checked.
                        work[5]++;
                        Room room = currentRoom();
                        if (room != null) {
                            RoomType type = room.getRoomType();
                            int slot;
                            // During phases 9 to 11 the person holds a slot in attachedC. Only
                            // slot 0 goes past phase 9, while phase 12 runs whatever the slot.
                            if (work[4] == 9 || work[4] == 10 || work[4] == 11) {
                                slot = 0;
                                while (true) {
                                    if (slot < room.attachedC.size()) {
                                        if (((Building) room.attachedC.elementAt(slot)).id != id) {
                                            slot++;
                                            continue;
                                        }
                                    } else {
                                        slot = -1;
                                    }
                                    if (slot == -1) {
                                        room.attachedC.addElement(this);
                                        slot = room.attachedC.size() - 1;
                                    }
                                    break;
                                }
                            } else {
                                slot = -1;
                            }
                            if (work[4] == 9 && moveTo(target, 3)) {
                                setWorkPhase(10);
                            }
                            if (slot == 0 || work[4] == 12) {
                                if (work[4] == 10) {
                                    if (moveTo(target, 3)) {
                                        setWorkPhase(11);
                                    }
                                    done = 0;
                                } else if (work[4] == 11) {
                                    // useRoom runs four calls before the phase ends, so a phase of
                                    // 4 calls or fewer never reaches it.
                                    if (work[5] == work[3] - 4) {
                                        useRoom(room);
                                    }
                                    if (work[5] >= work[3]) {
                                        setWorkPhase(12);
                                        room.attachedC.removeElement(this);
                                    }
                                    done = 0;
                                } else if (work[4] == 12 && moveTo(target, 3)) {
                                    leaveRoom(room, type);
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            } else {
                                done = 0;
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 31) {
                    if (runPattern(0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 32) {
                    if (runPattern(1)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 33) {
                    if (runPattern(2)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 34) {
                    if (runPattern(3)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 35) {
                    if (runPattern(4)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 36) {
                    int done;
                    check: {
                        // Staff must still have a task at this exact cell; otherwise the command
                        // is cancelled.
                        if (this.role == 0) {
                            Room task = staffData().getTask();
                            if (task == null || task.position[0] != cell[0] || task.position[1] != cell[1]) {
                                cancel();
                                done = 0;
                                break check;
                            }
                        }
                        if (frame == 0) {
                            game.mapView.rebuildHighlights();
                        }
                        // The command ends only once frame reaches 130 while the shop tick counter
                        // is still below zoneEdges[1]. The action, the lists and every work entry
                        // are then cleared.
                        if (shop.tickCounter < MapGrid.zoneEdges[1] && frame >= 130) {
                            setAction(0, 0);
                            resetAction();
                            if (purchases.size() > 0) {
                                purchases.removeAllElements();
                            }
                            if (products.size() > 0) {
                                products.removeAllElements();
                            }
                            for (int n = 0; n < work.length; n++) {
                                work[n] = 0;
                            }
                            game.mapView.rebuildHighlights();
                            done = 1;
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 37) {
                    if (stepRest()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 38) {
                    // eventState[1] counts every call spent in this command, including the walk.
                    eventState[1]++;
                    int done;
                    if (eventState[0] == 3) {
                        Facility facility = findFacility(this);
                        if (facility == null) {
                            cancel();
                        } else {
                            target.x = facility.position.x;
                            target.z = facility.position.z;
                            // On reaching the facility, the facility goes to state 2, the amount
                            // becomes the facility kind plus 100, and the person moves to phase 4.
                            // The command stays at the head until phase 4 has run.
                            if (moveTo(target, 3)) {
                                facility.setState(2);
                                pendingAmount = facility.kind + 100;
                                flags = Bits.clear(flags, 2);
                                setPhase(4, (Room) null);
                                game.spawnEffect(22, screen[0], screen[1] + 20, 2, 0);
                                int facilityValue = facility.value;
                                Facility.markUsed(facility.kind);
                                int shown;
                                // The two messages appear only for staff, and only while message
                                // 150 has not been shown yet.
                                if (this.role == 0 && !game.hasShown(150)) {
                                    FacilityType facilityType = game.facilityTypes[facility.kind];
                                    Staff staff = staffData();
                                    Avatar avatar = game.showMessage(150, facilityType.name, null);
                                    avatar.type = 1;
                                    avatar.ownerId = staff.id;
                                    game.showMessage(151, null, null);
                                    shown = 1;
                                } else {
                                    shown = 0;
                                }
                                Coords.worldToScreen(position, screen);
                                // viewPos is the person's point in view space. The test below
                                // checks an 18 by 24 box ending at that point, centred on it
                                // horizontally, against the display area below its top 22 pixels.
                                Coords.toView(screen, viewPos);
                                // report it when a message was shown or the spot is off screen
                                if ((shown != 0 || !MathUtil.intersects(viewPos[0] - 9, viewPos[1] - 24, 18, 24, 0, 22, Display.width, Display.height))
                                        && this.role == 0) {
                                    int[] event = new int[5];
                                    event[0] = 0;
                                    event[1] = 1;
                                    event[3] = staffData().id;
                                    event[4] = facility.kind;
                                    shop.postEvent(event);
                                }
                            }
                        }
                        done = 0;
                    } else if (eventState[0] == 4 && eventState[1] >= GameController.effectData[22][3] + 55) {
                        flags = Bits.set(flags, 2);
                        setAction(0, 0);
                        if (findFacility(this) == null) {
                            changeState(1);
                        } else {
                            setPhase(3, (Room) null);
                            resumeWandering();
                        }
                        pendingAmount = 0;
                        done = 1;
                    } else {
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 39) {
                    if (stepWander()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 40) {
                    if (stepVisit()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 41) {
                    if (stepWait()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 42) {
                    if (stepExit()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 43) {
                    commands.removeElementAt(0);
                    // Only requests of 1 to 4 are accepted, and the amount equals the request. Any
                    // other value drops the command with no effect.
                    int requested = command[1];
                    int amount;
                    if (requested > 0 && requested <= 4) {
                        requested--;
                        amount = requested + 1;
                    } else {
                        amount = 0;
                    }
                    if (amount > 0) {
                        // On the cursor cell the amount comes from shop points while any remain.
                        // With none left, the person cancels.
                        if (cell[0] == shop.cursorCell[0] && cell[1] == shop.cursorCell[1]) {
                            if (shop.points > 0) {
                                pendingAmount = command[1];
                                shop.addPoints(-amount);
                                continue;
                            }
                            cancel();
                            continue;
                        }
                        Room room = currentRoom();
                        RoomType type = null;
                        if (room != null) {
                            type = room.getRoomType();
                        }
                        // Elsewhere the amount comes from a room of a flag-32768 type, taking no
                        // more than its rating. With command[1] of 3 and a rating of 1, one unit
                        // is taken and pendingAmount becomes 1.
                        if (room != null && type != null && Bits.has(type.flags, 32768) && room.rating > 0) {
                            int taken = GameController.min(amount, room.rating);
                            pendingAmount = command[1] - (amount - taken);
                            room.changeRating(-taken);
                        }
                    }
                    continue;
                }
                if (op == 44) {
                    // The held value goes first to the served count of a room in state 0, up to
                    // its capacity. Next it goes to the rating of a flag-32768 room, up to 12.
                    // Otherwise it goes to shop points.
                    int value = pendingValue();
                    if (value > 0) {
                        Room room = currentRoom();
                        RoomType type = null;
                        if (room != null) {
                            type = room.getRoomType();
                        }
                        if (room != null && room.state == 0 && room.servedCount < room.capacity) {
                            if (this.role == 0) {
                                staffData().addExpIfAssigned(1);
                            }
                            // Overflow: with capacity 10, 7 served and a value of 5, served
                            // becomes 10 and 2 remain. When repair requests are pending, those 2
                            // stay in pendingAmount and the state changes to 5 with this command
                            // still at the head. Otherwise they are dropped.
                            if (value > room.capacity - room.servedCount) {
                                int rest = value - (room.capacity - room.servedCount);
                                room.servedCount += room.capacity - room.servedCount;
                                if (Room.hasPendingRepairRequests()) {
                                    rest--;
                                    pendingAmount = rest + 1;
                                    resetMotion();
                                    changeState(5);
                                    continue;
                                }
                                pendingAmount = 0;
                            } else {
                                room.servedCount += value;
                                pendingAmount = 0;
                            }
                        } else if (type != null && Bits.has(type.flags, 32768) && room.rating < 12) {
                            if (this.role == 0) {
                                staffData().addExpIfAssigned(1);
                            }
                            if (value > 12 - room.rating) {
                                int rest = value - (12 - room.rating);
                                room.changeRating(12 - room.rating);
                                if (Room.hasPendingRepairRequests()) {
                                    rest--;
                                    pendingAmount = rest + 1;
                                    resetMotion();
                                    changeState(5);
                                    continue;
                                }
                                pendingAmount = 0;
                            } else {
                                room.changeRating(value);
                                pendingAmount = 0;
                            }
                        } else {
                            if (room != null) {
                                // A room that needs no attention while work requests exist sends
                                // the person to state 5, still holding the value, and the command
                                // stays at the head.
                                if (!room.needsAttention() && Room.hasWorkRequests()) {
                                    resetMotion();
                                    changeState(5);
                                    continue;
                                }
                                shop.addPoints(value);
                            } else {
                                shop.addPoints(value);
                            }
                            pendingAmount = 0;
                        }
                    }
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 45) {
                    commands.removeElementAt(0);
                    int amount;
                    // Guests carry one unit and staff carry as many as their skill. The amount
                    // taken is capped by what the source holds and stored in pendingAmount, and
                    // taking nothing cancels.
                    if (this.role == 1) {
                        amount = 1;
                    } else {
                        amount = staffData().skill;
                    }
                    if (cell[0] == shop.cursorCell[0] && cell[1] == shop.cursorCell[1]) {
                        int taken = GameController.min(amount, shop.points);
                        if (taken > 0) {
                            pendingAmount = taken + 1 - 1;
                            shop.addPoints(-taken);
                            continue;
                        }
                        cancel();
                        continue;
                    }
                    Room room = currentRoom();
                    RoomType type = null;
                    if (room != null) {
                        type = room.getRoomType();
                    }
                    if (room != null && type != null && Bits.has(type.flags, 32768) && room.rating > 0) {
                        int taken = GameController.min(amount, room.rating);
                        pendingAmount = taken + 1 - 1;
                        room.changeRating(-taken);
                        continue;
                    }
                    cancel();
                    continue;
                }
                if (op == 46) {
                    if (this.role == 0) {
                        Shop currentShop = shop;
                        int statId = command[1];
                        int statValue = command[2];
                        staffData();
                        currentShop.addStat(statId, statValue);
                    }
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 48) {
                    // Eases y between frames animFrames[15][0] and animFrames[15][1], on top of
                    // the height of the current row. The command never removes itself; it ends
                    // through cancel() once frame reaches the last entry.
                    if (frame >= animFrames[15][0] && frame < animFrames[15][1]) {
                        int elapsed = frame - animFrames[15][0];
                        position.y = MathUtil.ease(6.0F, animFrames[15][1] - animFrames[15][0], elapsed) + Coords.rowHeight * cell[1];
                    }
                    if (frame >= animFrames[15][animFrames[15].length - 1]) {
                        setAction(0, 0);
                        cancel();
                    }
                    break;
                }
                // Any opcode not handled above, 47 included, is never removed and holds the queue
                // on every call.
                if (op != 49) {
                    break;
                }
                commands.removeElementAt(0);
                Room room = currentRoom();
                if (room != null && !room.needsAttention() && Room.hasWorkRequests()) {
                    resetMotion();
                    changeState(5);
                    continue;
                }
                // Other remaining commands run on the next call; an empty queue cancels.
                if (commands.size() != 0) {
                    break;
                }
                cancel();
            } finally {
                processing = -1;
            }
        }
        // Reached once the queue is empty.
        return false;
    }
}
