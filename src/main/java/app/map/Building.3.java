package app.map;
import java.util.Vector;

import game.GameController;
import app.model.Campaign;
import app.model.Crop;
import app.model.TenantData;
import app.model.Worker;
import ralrarex.android.engine.math.Point3;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.ScreenMath;

public final class Building
{

    public static GameController world;
    public static GameState world2;
    public static int baseCount = 40;
    private static int frameStart = 13;
    private static int frameCount = 21;
    private static int minLevel = 4;
    private static int maxLevel = 12;
    /**
     * Used by index as step speeds in the movement code.
     */
    public static final float[] moodMultipliers = { 2.0F, 2.0F, 4.0F, 1.5F, 0.6F, 0.4F };
    private static int skillSamples[] = new int[4];
    public static final int[] actionCosts = { 30, 22, 22, 22, 22, 12, 12, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22 };
    private static final float bounceOffsets[] = {
        0.4F, 0.05F, 0.05F, 0.5F
    };
    /**
     * Rows are anchors for skill 0, 50 and 100; each of the six columns is one outcome and matches
     * a pickTable row.
     */
    private static final int outcomeWeights[][] = {
        {
            100, 0, 0, 0, 0, 0
        }, {
            50, 30, 20, 15, 10, 0
        }, {
            30, 20, 20, 20, 20, 20
        }
    };
    private static int outcomeCounts[];
    private static final int pickTable[][] = {
        {
            9, 0
        }, {
            6, 0
        }, {
            7, 0
        }, {
            7, 1
        }, {
            7, 2
        }, {
            11, 0
        }
    };
    private static final int rollTableB[][] = {
        {
            90, 10, 0, 0, 0, 0
        }, {
            50, 30, 10, 5, 0, 0
        }, {
            30, 20, 20, 20, 20, 0
        }
    };
    public static final int iconLayout[][] = {
        {
            0, 1, 2, 2, 2, 2
        }, {
            -1, -1, 0, 0, 0, 0
        }, {
            -1, -1, 1, 2, 0, -1
        }
    };
    public static final int clipPolygons[][][] = {
        {
            {
                -7, -10
            }, {
                55, -10
            }, {
                55, 21
            }, {
                -7, 21
            }
        }, {
            {
                -2, -2
            }, {
                51, -2
            }, {
                51, 13
            }, {
                -2, 13
            }
        }, {
            {
                -3, -4
            }, {
                51, -4
            }, {
                51, 15
            }, {
                -3, 15
            }
        }
    };
    private static Vector candidates;

    public int attackPower;
    public int phase;
    public int animIndex;
    public int blockCount;
    public int mode;
    public int ownerId;
    public int variant;
    public int unitId;
    public int team;
    public int facing2;
    public int action;
    public int flags;
    public int animTimer;
    public Vector effects = new Vector();
    public Vector trail = new Vector();
    public Point3 position = new Point3();
    public Point3 velocity = new Point3();
    public Point3 curPos = new Point3();
    public Point3 aimPoint = new Point3();
    public Point3 aimPos = new Point3();
    public int tile[] = new int[2];
    public int drawPos[] = new int[2];
    public Vector commandQueue = new Vector();
    public int slotValues[] = new int[6];
    public Vector history = new Vector();
    public Vector actionLog = new Vector();
    public int turnResults[] = new int[4];

    public static Sprite findNearestEnemy(Building building)
    {
        // candidates is one shared static list, emptied here so entries from an earlier search
        // never carry over; only sprites with maxTicks 1 and state 0 qualify.
        while(candidates.size() > 0) 
            candidates.removeAllElements();
        Sprite sprite = null;
        for(int i = 0; i < world2.effectList.size(); i++)
        {
            Sprite sprite1 = (Sprite)world2.effectList.elementAt(i);
            if(sprite1.maxTicks == 1 && sprite1.state == 0)
            {
                // The speed field is overwritten with the horizontal distance to the building and
                // then used as the sort key, so matching sprites lose their previous speed value.
                sprite1.speed = Math.abs(building.position.x - sprite1.position.x);
                candidates.addElement(sprite1);
            }
        }

        if(candidates.size() == 0)
            sprite = null;
        else
        {
            // sort candidates by ascending distance
            for(int j = 0; j < candidates.size() - 1; j++)
            {
                for(int k = candidates.size() - 1; k > j; k--)
                {
                    Sprite sprite2 = (Sprite)candidates.elementAt(j);
                    Sprite sprite3 = (Sprite)candidates.elementAt(k);
                    if(sprite3.speed < sprite2.speed)
                    {
                        candidates.setElementAt(sprite3, j);
                        candidates.setElementAt(sprite2, k);
                    }
                }

            }

            // Returns null when nothing qualifies, otherwise the sprite with the smallest
            // horizontal distance.
            sprite = (Sprite)candidates.elementAt(0);
        }
        return sprite;
    }


    private void performTurn(int i, Building building)
    {
        if(i == -1)
            setAction(0, 0);
        
        else 
        {
        
        
        int j = 1;
        
        if(team != 1)
        {
            Worker worker = getSprite();
            skillSamples[0] = worker.skillScore(3);
            skillSamples[1] = worker.skillScore(1);
            skillSamples[2] = worker.skillScore(2);
            skillSamples[3] = worker.boostedSkill(2);
            // The four weights sum to 1.0, so this is a weighted average: scores 100, 200, 300 and
            // 400 give 40 + 10 + 15 + 200 = 265.
            int k1 = (int)((bounceOffsets[0] * skillSamples[0] + bounceOffsets[1] * skillSamples[1] + bounceOffsets[2] * skillSamples[2] + bounceOffsets[3] * skillSamples[3]) / (bounceOffsets[0] + bounceOffsets[1] + bounceOffsets[2] + bounceOffsets[3]));
            worker.setBonus(2, k1);
            MathUtil.interpolateInt(k1, 0, 1000, 10, 40, true);
        }
        if(team == 0)
        {
            Worker worker1 = getSprite();
            // Maps skillBonus[2] from 0..1000 onto 0..100; 50 splits the two interpolation bands
            // below.
            int l1 = MathUtil.interpolateInt(worker1.skillBonus[2], 0, 1000, 0, 100, true);
            if(worker1.canUseTool(this))
                l1 = (int)((float)l1 * Worker.skillWeights[2]);
            // Each band blends two rows of outcomeWeights column by column: 0 gives row 0 exactly,
            // so always outcome 0; 50 gives row 1 and 100 gives row 2; 25 lands about halfway, so
            // column 1 gets about 15.
            if(l1 < 50)
            {
                for(int j2 = 0; j2 < outcomeCounts.length; j2++)
                    outcomeCounts[j2] = MathUtil.interpolateInt(l1, 0, 50, outcomeWeights[0][j2], outcomeWeights[1][j2], true);

            } else
            {
                for(int k2 = 0; k2 < outcomeCounts.length; k2++)
                    outcomeCounts[k2] = MathUtil.interpolateInt(l1, 50, 100, outcomeWeights[1][k2], outcomeWeights[2][k2], true);

            }
            int l2 = 0;
            for(int i3 = 0; i3 < outcomeCounts.length; i3++)
                l2 += outcomeCounts[i3];

            // weighted random pick of an outcome index
            int j3 = MathUtil.randomBelow(l2);
            int k3 = 0;
            for(int l3 = 0; l3 < outcomeCounts.length; l3++)
            {
                if(j3 < outcomeCounts[l3])
                {
                    k3 = l3;
                    break;
                }
                j3 -= outcomeCounts[l3];
            }

            // The outcome index selects a pickTable row; rows 1 to 4 carry 6 or 7 as their first
            // value, the values the check on action below tests.
            setAction(pickTable[k3][0], pickTable[k3][1]);
            if(l1 < 50)
            {
                for(int i4 = 0; i4 < outcomeCounts.length; i4++)
                    outcomeCounts[i4] = MathUtil.interpolateInt(l1, 0, 50, rollTableB[0][i4], rollTableB[1][i4], true);

            } else
            {
                for(int j4 = 0; j4 < outcomeCounts.length; j4++)
                    outcomeCounts[j4] = MathUtil.interpolateInt(l1, 50, 100, rollTableB[1][j4], rollTableB[2][j4], true);

            }
            int k4 = 0;
            for(int l4 = 0; l4 < outcomeCounts.length; l4++)
                k4 += outcomeCounts[l4];

            int i5 = MathUtil.randomBelow(k4);
            int j5 = 0;
            for(int k5 = 0; k5 < outcomeCounts.length; k5++)
            {
                if(i5 < outcomeCounts[k5])
                {
                    j5 = k5;
                    break;
                }
                i5 -= outcomeCounts[k5];
            }

            // The last column of rollTableB is 0 in every row, so the sixth outcome gets no weight
            // and j stays within 1..5; teams other than 0 keep j at 1.
            j = j5 + 1;
        }
        tryAddAction(3, 0);
        if(building != null)
        {
        if(team == 0)
            getSprite().addExpIfAssigned(2);
        // 17 is actionCosts[3] - 5.
        building.addRecord(3, building.drawPos[0], building.drawPos[1], actionCosts[3] - 5, j);
        world2.addLevel(j);
        if(building.team == 1)
            building.getTile().addSpending(j);
        // Other team-1 humans on the same row, with campaign level 0 and within one cellWidth
        // horizontally, also get the effect and one spending; the target itself is skipped by
        // unitId.
        if(action == 6 || action == 7)
        {
            for(int l5 = 0; l5 < world2.humans.size(); l5++)
            {
                Building building1 = (Building)world2.humans.elementAt(l5);
                if(building1.team == 1 && building1.tile[1] == tile[1] && building1.unitId != building.unitId)
                {
                    Campaign campaign = building1.getTile();
                    if(campaign.level == 0 && Math.abs(building1.position.x - position.x) < (float)MapView.cellWidth)
                    {
                        int k6 = actionCosts[3] - 5;
                        int i7 = building.facing2;
                        building1.effects.addElement(new int[] {
                            15, -k6, 0, 0, 0, i7
                        });
                        campaign.addSpending(1);
                    }
                }
            }

        }
        }
        }
        // Recorded on every call, including -1.
        turnResults[1] = i;
    }

    private void applyMove(Tenant tenant)
    {
        int i = 0;
        for(int j = 0; j < history.size(); j++)
        {
            int ai[] = (int[])history.elementAt(j);
            i += ai[1] * tenant.stats[0];
        }

        // Integer halving: history amounts 3 and 5 with stats[0] of 10 give 80, then 40.
        if(tenant.cleaning == 1)
            i /= 2;
        world.addEffectEvent(1, drawPos[0], drawPos[1] + 22, 0, i);
        // Cleared once summed so the same entries are not paid out again on the next call.
        if(history.size() > 0)
            history.removeAllElements();
        world.addResource(i, 0);
        if(team == 1)
            tryAddAction(27, 10);
        tenant.addIncome(i);
        // Only the first crop whose ownerId matches is credited; with no match the amount is not
        // stored anywhere.
        if(mode == 1)
        {
            Crop crop = null;
            for(int k = 0; k < world2.inventoryItems.size(); k++)
            {
                Crop crop2 = (Crop)world2.inventoryItems.elementAt(k);
                if(crop2.ownerId == ownerId)
                {
                    crop = crop2;
                    break;
                }
            }

            if(crop != null)
                crop.amount += i;
        }
    }

    private void onHitBy(Tenant tenant, TenantData tenantdata)
    {
        if(team == 1)
            sendUse(0);
        else
        if(team == 0)
            sendConfirm();
        if(team == 1)
            getTile().onEvent(tenant);
        if(team == 1)
        {
            Campaign campaign = getTile();
            if(campaign.kind[0] == tenantdata.typeId)
            {
                addRecord(3, drawPos[0], drawPos[1] + 18, 0, 1);
                world2.addLevel(1);
                campaign.addSpending(1);
            }
        }
        actionLog.addElement(new int[] {
            tenant.position[0], tenant.position[1], tenantdata.typeId, tenant.slotIndex
        });
        boolean flag = false;
        // blockCount counts consecutive hits sharing position[1] with the previous one; the first
        // hit, or a hit on another row, resets it to 0.
        if(actionLog.size() >= 2)
        {
            int ai[] = (int[])actionLog.elementAt(actionLog.size() - 2);
            if(ai[1] == tenant.position[1])
            {
                blockCount++;
                flag = true;
            }
        }
        if(!flag)
            blockCount = 0;
        if(team == 0 && tenantdata.type == 1 && tenantdata.buildCost == 4)
        {
            // Skill index 0..3 and amount 1..3; the same pair goes into the effect entry and
            // addSkill.
            int i = MathUtil.randomBelow(4);
            int j = MathUtil.randomBelow(3) + 1;
            effects.addElement(new int[] {
                10, -2, 22, i, j
            });
            getSprite().addSkill(i, j);
        }
    }

    public static void drawIcons(Graphics k2, int i, int j, int k, int l)
    {
        // Icons sit 17 pixels above the given y. l selects an iconLayout column, so it must be
        // 0..5.
        j -= 17;
        int i1 = iconLayout[0][l];
        // Frame 2 becomes 3 when k is 1 or 3.
        if(i1 == 2 && (k == 1 || k == 3))
            i1 = 3;
        GameController.drawImageSprites(k2, i, j, world.spriteSheet.images[75], world.spriteSheet.regions[264], i1);
        if(iconLayout[1][l] != -1)
        {
            int j1 = -24;
            int k1 = 8;
            // For k 0 or 2 the two extra icons use offsets -19 and 3; for other k they use -24 and
            // 8.
            if(k == 0 || k == 2)
            {
                j1 = -19;
                k1 = 3;
            }
            GameController.drawImageSprites(k2, i + j1, j - 15, world.spriteSheet.images[77], world.spriteSheet.regions[266], k);
            GameController.drawImageSprites(k2, i + k1, j - 16, world.spriteSheet.images[73], world.spriteSheet.regions[259], 0);
        }
        int l1 = iconLayout[2][l];
        if(l1 != -1)
        {
            // Row 2 names a clipPolygons entry, and each of its four corners is drawn with that
            // frame. For k 0 or 2, corners 0 and 3 shift by -19 and corners 1 and 2 by -29;
            // otherwise all shift by -24.
            int ai[][] = clipPolygons[l1];
            for(int i2 = 0; i2 < 4; i2++)
            {
                int j2 = -24;
                if(k == 0 || k == 2)
                {
                    if(i2 != 0 && i2 != 3)
                        j2 = -29;
                    else
                        j2 = -19;
                }
                GameController.drawImageSprites(k2, i + j2 + ai[i2][0], j - 15 + ai[i2][1], world.spriteSheet.images[76], world.spriteSheet.regions[265], l1);
            }

        }
    }

    private void addTrail(int ai[])
    {
        trail.addElement(ai);
    }


    private boolean stepToward(Point3 point3)
    {
        // The square root of a square is the absolute z gap; only z moves here.
        float f = (float)Math.sqrt((point3.z - position.z) * (point3.z - position.z));
        if(f < 0.1F)
            return true;
        float f1 = scaleByTerrain(moodMultipliers[0]);
        // The step is capped at the remaining distance, so the target is reached exactly. Within
        // 0.1 it reports arrival without moving.
        if(f1 > f)
            f1 = f;
        aimPos.z = ((point3.z - position.z) * f1) / f;
        position.z += aimPos.z;
        return false;
    }

    private boolean stepTowardWithSpeed(Point3 point3, int i)
    {
        float f = (float)Math.sqrt((point3.x - position.x) * (point3.x - position.x) + (point3.z - position.z) * (point3.z - position.z));
        if(f < 0.1F)
            return true;
        // i indexes moodMultipliers, 0..5. If scaleByTerrain leaves 2.0 unchanged, a distance of 5
        // moves 2 units along the line, and a distance of 1.5 lands on the target.
        float f1 = scaleByTerrain(moodMultipliers[i]);
        if(f1 > f)
            f1 = f;
        aimPos.x = ((point3.x - position.x) * f1) / f;
        aimPos.z = ((point3.z - position.z) * f1) / f;
        position.x += aimPos.x;
        position.z += aimPos.z;
        return false;
    }

    private boolean updateAi(int ai[], int i)
    {
        // curPos is rebuilt from the target tile on each call, so the waypoint offsets below add
        // to the tile position, not to last frame's value.
        MapView.tileToPos(ai, curPos);
        // Flags are tested in this order, so 256 wins over every other movement bit.
        if(ScreenMath.hasFlag(i, 256))
        {
            // Without flag bit 32, a walk is abandoned past the tick limits: team 1 past
            // tickLimit85 only at campaign level 0, and team 0 past tickLimit75 unless taskType is
            // 1.
            if(!ScreenMath.hasFlag(flags, 32))
                if(team == 1 && world2.tickCounter >= GameState.tickLimit85)
                {
                    if(getTile().level == 0)
                    {
                        resetState();
                        return false;
                    }
                } else
                if(team == 0 && world2.tickCounter >= GameState.tickLimit75 && getSprite().taskType != 1)
                {
                    resetState();
                    return false;
                }
            // Every 100 animTimer ticks, a task-4 worker gives up its tile if a human of another
            // team stands on it.
            if(animTimer % 100 == 0 && team == 0 && getSprite().taskType == 4)
            {
                for(int k = 0; k < world2.humans.size(); k++)
                {
                    Building building = (Building)world2.humans.elementAt(k);
                    if(building.team != 0 && tile[0] == building.tile[0] && tile[1] == building.tile[1])
                    {
                        clearCommands();
                        releaseTile();
                        return false;
                    }
                }

            }
            // About 5 in 1000 calls queue an idle action when direction is positive.
            if(team == 0 && getDirection() > 0 && MathUtil.randomBelow(1000) < 5)
            {
                if(MathUtil.randomBelow(2) == 0)
                    tryAddAction(10, 0);
                else
                {
                    tryAddAction(11, 0);
                    tryAddAction(11, 22);
                }
            }
            curPos.x += MapView.tileWidth / 2;
            curPos.z = 7.0F;
            boolean flag = false;
            // Tile types apply only on row 0. Types 2..5 switch the speed to moodMultipliers[3]
            // (1.5 instead of 2.0) when isInRange holds for 13..21 or 4..12, or for the same pairs
            // measured from the cell's right edge.
            if(tile[1] == 0 && world.placedObjects[tile[1]][tile[0]].tileType != 0)
            {
                int l = world.placedObjects[tile[1]][tile[0]].tileType;
                if(l == 6)
                {
                    velocity.y = -7.0F;
                    flag = false;
                } else
                if(l == 2)
                    flag = isInRange(frameStart, frameCount);
                else
                if(l == 3)
                    flag = isInRange(MapView.cellWidth - frameStart, MapView.cellWidth - frameCount);
                else
                if(l == 4)
                    flag = isInRange(minLevel, maxLevel);
                else
                if(l == 5)
                    flag = isInRange(MapView.cellWidth - minLevel, MapView.cellWidth - maxLevel);
                else
                    flag = false;
            } else
            {
                flag = false;
            }
            if(!flag)
                stepTowardWithSpeed(curPos, 0);
            else
                stepTowardWithSpeed(curPos, 3);
            MapView.posToTile(position, tile);
            // Arrival is judged by tile, not by exact position.
            if(tile[0] == ai[0] && tile[1] == ai[1])
                return true;
        } else
        if(ScreenMath.hasFlag(i, 8) || ScreenMath.hasFlag(i, 16))
        {
            int i1 = 0;
            if(ScreenMath.hasFlag(i, 16))
                i1 = 1;
            int ai1[][] = Tenant.layouts[i1];
            int j1 = attackPower;
            int k2 = ai[0];
            int k4 = ai[1];
            if(ScreenMath.hasFlag(i, 8))
            {
                k2 += -Tenant.flagPairs[0][0];
                k4 += -Tenant.flagPairs[0][1];
            }
            Actor actor = world.placedObjects[k4][k2].getActor();
            TenantData tenantdata = null;
            if(actor != null)
                tenantdata = actor.getTenantData();
            // Continues only against tenant data with flag 8 and rentRate 0; otherwise waypoint
            // column 3 decides between stopAction and resetState.
            if(tenantdata == null || !ScreenMath.hasFlag(tenantdata.flags, 8) || tenantdata.rentRate != 0)
            {
                if(ai1[j1][3] == 1)
                    stopAction();
                else
                    resetState();
                return false;
            }
            if(ScreenMath.hasFlag(i, 128))
                curPos.x += MapView.tileWidth - ai1[j1][0];
            else
                curPos.x += ai1[j1][0];
            curPos.y += ai1[j1][1];
            curPos.z += ai1[j1][2];
            int i7 = 3;
            if(ai1[j1][3] == 1)
                i7 = 1;
            float f = (float)Math.sqrt((curPos.x - position.x) * (curPos.x - position.x) + (curPos.y - position.y) * (curPos.y - position.y) + (curPos.z - position.z) * (curPos.z - position.z));
            boolean flag1 = false;
            if(f < 0.1F)
            {
                flag1 = true;
            } else
            {
                float f2 = scaleByTerrain(moodMultipliers[i7]);
                // Capped at the base multiplier, so scaleByTerrain can only slow this movement,
                // never speed it up.
                if(f2 > moodMultipliers[i7])
                    f2 = moodMultipliers[i7];
                if(f2 > f)
                    f2 = f;
                aimPos.x = ((curPos.x - position.x) * f2) / f;
                aimPos.y = ((curPos.y - position.y) * f2) / f;
                aimPos.z = ((curPos.z - position.z) * f2) / f;
                position.x += aimPos.x;
                position.y += aimPos.y;
                position.z += aimPos.z;
                flag1 = false;
            }
            // attackPower is the waypoint index and returns to 0 once the last waypoint is
            // reached.
            if(flag1)
                if(attackPower + 1 >= ai1.length)
                {
                    attackPower = 0;
                    return true;
                } else
                {
                    attackPower++;
                }
        } else
        if(ScreenMath.hasFlag(i, 1))
        {
            Tenant tenant1 = world.placedObjects[tile[1]][tile[0]].getTenant();
            TenantData tenantdata1 = null;
            if(tenant1 != null)
                tenantdata1 = tenant1.getRoomType();
            if(tenantdata1 != null && ScreenMath.hasFlag(tenantdata1.flags, 64))
            {
                // Sets bit 1 of flags, then climbs in z to layouts[10][0][2] and snaps to that
                // exact point on arrival.
                flags = ScreenMath.addFlag(flags, 1);
                curPos.x = position.x;
                curPos.z = Tenant.layouts[10][0][2];
                if(stepToward3d(curPos, 2))
                {
                    position.set(curPos);
                    return true;
                }
            } else
            {
                stopAction();
                return false;
            }
        } else
        if(ScreenMath.hasFlag(i, 2) || ScreenMath.hasFlag(i, 4))
        {
            int j2 = 9;
            if(ScreenMath.hasFlag(i, 4))
                j2 = 10;
            int ai2[][] = Tenant.layouts[j2];
            int k1 = attackPower;
            curPos.x += ai2[k1][0];
            curPos.y += ai2[k1][1];
            curPos.z += ai2[k1][2];
            // The last waypoint of layout 9 and the first of layout 10 get a horizontal jitter of
            // -3..3 driven by animIndex.
            if((j2 == 9 && k1 == ai2.length - 1) || (j2 == 10 && k1 == 0))
                curPos.x += MathUtil.interpolateInt(animIndex, 0, 99, -3, 3, true);
            // Unlike the other sequences, finishing here leaves attackPower at its last index.
            if(stepToward3d(curPos, 3))
                if(attackPower + 1 >= ai2.length)
                    return true;
                else
                    attackPower++;
        } else
        if(ScreenMath.hasFlag(i, 512) || ScreenMath.hasFlag(i, 1024))
        {
            int k2 = 2;
            if(ScreenMath.hasFlag(i, 1024))
                k2 = 3;
            int ai3[][] = Tenant.layouts[k2];
            int l1 = attackPower;
            curPos.y += ai3[l1][1];
            curPos.z += ai3[l1][2];
            // On the last waypoint of 1024, an odd animIndex mirrors the x offset across the cell;
            // campaign level 4 then shifts x by 4, subtracted when mirrored and added otherwise.
            if(l1 == ai3.length - 1 && ScreenMath.hasFlag(i, 1024) && animIndex % 2 == 1)
            {
                curPos.x = (MapView.cellWidth - ai3[l1][0]) + curPos.x;
                if(team == 1 && getTile().level == 4)
                    curPos.x -= 4F;
            } else
            {
                curPos.x += ai3[l1][0];
                if(team == 1 && getTile().level == 4)
                    curPos.x += 4F;
            }
            if(stepToward3d(curPos, 3))
                if(attackPower + 1 >= ai3.length)
                {
                    attackPower = 0;
                    if(ScreenMath.hasFlag(i, 512))
                    {
                        // Follow-up after 512: team 1 queues 36 at level 0, 35 half the time at
                        // level 4, and otherwise 28 half the time when flagBits has 8; other teams
                        // always queue 37.
                        int j5;
                        if(team == 1)
                        {
                            j5 = -1;
                            Campaign campaign = getTile();
                            if(campaign.level == 0)
                                j5 = 36;
                            else
                            if(campaign.level == 4)
                            {
                                if(MathUtil.randomBelow(100) < 50)
                                    j5 = 35;
                            } else
                            if(ScreenMath.hasFlag(campaign.flagBits, 8) && MathUtil.randomBelow(100) < 50)
                                j5 = 28;
                        } else
                        {
                            j5 = 37;
                        }
                        if(j5 != -1)
                            tryAddAction(j5, 0);
                    }
                    return true;
                } else
                {
                    attackPower++;
                }
        } else
        if(ScreenMath.hasFlag(i, 2048) || ScreenMath.hasFlag(i, 4096))
        {
            int l2 = 4;
            if(ScreenMath.hasFlag(i, 4096))
                l2 = 5;
            int ai4[][] = Tenant.layouts[l2];
            int i2 = attackPower;
            curPos.x += ai4[i2][0];
            curPos.y += ai4[i2][1];
            curPos.z += ai4[i2][2];
            int j7 = 4;
            // Waypoint column 3 picks the speed: 4 uses moodMultipliers[5] (0.4), 3 uses [4]
            // (0.6), and anything else uses [3] (1.5).
            if(ai4[i2][3] == 4)
                j7 = 5;
            else
            if(ai4[i2][3] != 3)
                j7 = 3;
            if(stepToward3d(curPos, j7))
                if(attackPower + 1 >= ai4.length)
                {
                    attackPower = 0;
                    return true;
                } else
                {
                    attackPower++;
                    // Reaching waypoint 2 of the 2048 sequence queues action 13.
                    if(ScreenMath.hasFlag(i, 2048) && attackPower == 2)
                        tryAddAction(13, 0);
                }
        } else
        if(ScreenMath.hasFlag(i, 8192) || ScreenMath.hasFlag(i, 16384) || ScreenMath.hasFlag(i, 32768))
        {
            int i3 = 6;
            if(ScreenMath.hasFlag(i, 16384))
                i3 = 7;
            else
            if(ScreenMath.hasFlag(i, 32768))
                i3 = 8;
            int ai5[][] = Tenant.layouts[i3];
            int j2 = attackPower;
            curPos.x += ai5[j2][0];
            curPos.y += ai5[j2][1];
            curPos.z += ai5[j2][2];
            int k7 = 4;
            if(ai5[j2][3] == 4)
                k7 = 5;
            else
            if(ai5[j2][3] != 3)
                k7 = 3;
            if(stepToward3d(curPos, k7))
                if(attackPower + 1 >= ai5.length)
                {
                    attackPower = 0;
                    return true;
                } else
                {
                    attackPower++;
                }
        }
        return false;
    }

    static 
    {
        // outcomeCounts gets one slot per outcomeWeights column, six, matching pickTable and
        // rollTableB; candidates must exist before the first search.
        outcomeCounts = new int[outcomeWeights[0].length];
        candidates = new Vector();
    }
}
