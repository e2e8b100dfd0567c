/*
 * Holds one short-lived visual effect tied to a scene object and drawn relative to its position
 * and scale. start() records the target, effect type, offset and payload and stamps the start
 * time. update() moves the offset by velocity and acceleration and reports true once 400 ms (8
 * frames of 50 ms) have passed. draw() picks a rendering by type: types 0, 1 and 2 fade and grow
 * with elapsed time, type 3 draws nothing, and type 4 pulses a set of outlines on a counter that
 * advances once per draw call.
 */
package effects;

import android.graphics.Matrix;

import game.GameController;
import app.map.Building;
import app.map.MapView;
import app.map.GameState;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;

public final class Effect {
    /**
     * Used only by type 4. It advances once per draw call, not with elapsed time, and wraps at 20.
     */
    private int frame;
    /**
     * Reused buffer that type 2 fills with the building's screen coordinates, so drawing allocates
     * no array.
     */
    private int[] position;

    public final void start(ralrarex.android.scene.SceneObject target, int type, float offsetX, float offsetY,
            ralrarex.android.scene.Animation animation, Object payload) {
        this.target = target;
        this.type = type;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // The same timestamp seeds startTime and lastUpdate, so the first update() integrates from
        // the moment of start.
        final long time = System.currentTimeMillis();
        startTime = time;
        lastUpdate = (time);
        this.payload = payload;
        // Stays 0 when no animation is given.
        duration = 0L;
        if (animation != null) {
            duration = animation.getDuration();
        }
        // start() zeroes all motion, so any velocity or acceleration must be set after start().
        accelerationY = accelerationX = velocityY = velocityX = 0.0F;
    }

    public final void draw(Graphics graphics) {
        float scale = target.getScale();
        // The target's scale is a percentage, so 100 gives 1.0 and 150 gives 1.5.
        scale = ((float)(scale / 100F));
        // Elapsed milliseconds at 50 ms per frame; 230 ms gives frame 4.
        int frame = (int)((System.currentTimeMillis() - startTime)) / 50;
        if (type == 0) {
            // For type 0 the payload is {Image, float[6]}: [0..1] are the destination size and
            // [2..5] the source values passed to drawImage.
            Object[] data = (Object[])payload;
            Image sprite = (Image)data[0];
            float frameData[] = (float[])data[1];
            // Fades by 18 per frame: frame 0 gives 160, frame 8 gives 16, and frame 9 gives -2, so
            // nothing is drawn from frame 9 on.
            int opacity = 160 - frame * 18;
            if (opacity <= 0) {
                return;
            }
            // The image grows by expand in each dimension. Half of it is taken off the start point
            // so the growth stays centred.
            float expand = frame * 2.5F * scale;
            float startX = target.getX() + offsetX * scale - expand / 2.0F;
            float startY = target.getY() + offsetY * scale - expand / 2.0F;
            float width = frameData[0] * scale;
            float height = frameData[1] * scale;
            graphics.setBlend(1, opacity, 255 - opacity);
            // Adding 0.5 before the int cast rounds the non-negative source values to the nearest
            // whole number.
            graphics.drawImage(sprite, startX, startY, width + expand, height + expand, (int) (frameData[2] + 0.5F), (int) (frameData[3] + 0.5F), (int) (frameData[4] + 0.5F), (int) (frameData[5] + 0.5F));
            // Puts the blend back to the setting used outside the effect.
            graphics.setBlend(0, 255, 0);
            return;

        } else if (type == 1) {
            GameController controller = GameController.getInstance();
            // From this frame data the code reads [1] as the image index, [2..5] as the source
            // rectangle, [4..5] as the size and [6..7] as an extra offset.
            int data[] = controller.mapManager.resources.sprites[59].getFrame(0, 0);
            // Fades by 20 per frame: frame 8 gives 20 and frame 9 gives 0, which ends drawing.
            int opacity = 180 - frame * 20;
            if (opacity <= 0) {
                return;
            }
            float expand = frame * 3 * scale;
            float startX = target.getX() + (offsetX + data[6]) * scale - expand / 2.0F;
            float startY = target.getY() + (offsetY + data[7]) * scale - expand / 2.0F;
            float width = data[4] * scale;
            float height = data[5] * scale;
            graphics.setBlend(1, opacity, 255 - opacity);
            graphics.drawImage(controller.mapManager.resources.images[data[1]], startX, startY, width + expand, height + expand, data[2], data[3], data[4], data[5]);
            graphics.setBlend(0, 255, 0);
        } else if (type == 2) {
            GameController controller = GameController.getInstance();
            Building building = (Building) payload;
            // Nothing is drawn once the building is absent from the humans list.
            if (building == null || GameState.getInstance().humans.indexOf(building) == -1) {
                return;
            }
            MapView.posToScreenCoords(building.position, position);
            // Fades by 15 per frame: frame 8 gives 8 and frame 9 gives -7.
            int opacity = 128 - frame * 15;
            if (opacity <= 0) {
                return;
            }
            // The matrix and anti-alias flag are restored in finally, so a failing draw cannot
            // leave the graphics transformed.
            Matrix saved = graphics.getMatrix();
            boolean antiAlias = graphics.isAntiAlias();
            try {
                // Enlargement grows from 2.0 at frame 0 to 4.4 at frame 8.
                float expand = 2.0F + frame * 0.3F;
                float zoom = controller.mapManager.getZoomPercent() / 100F;
                // The transforms apply in order: scale, move to the target, enlarge about the
                // building's point raised by 12 units, zoom about the target, then shift down by
                // (1 - zoom) * 22 * scale. For example, zoom 0.5 and scale 1 give an 11-unit
                // shift.
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(target.getX(), target.getY());
                matrix.postScale(expand, expand, target.getX() + (int) (position[0] * scale), target.getY() + (int) ((position[1] - 12) * scale));
                matrix.postScale(zoom, zoom, target.getX(), target.getY());
                matrix.postTranslate(0.0F, (1.0F - zoom) * 22F * scale);
                graphics.setMatrix(matrix);
                graphics.setBlend(1, opacity, 255 - opacity);
                graphics.setAntiAlias(true);
                int level = building.level;
                if (!ralrarex.android.util.Bits.has(building.flags, 2)) {
                    level = 0;
                }
                // computeAction applies the same bit-2 rule to the action step and leaves the frame in
                // energyHistory[4], as for the building's own drawing.
                building.computeAction();
                // Read only after computeAction(), which stores the frame here.
                int actionFrame = building.energyHistory[4];
                int imageId;
                // Team 0 uses the worker's id, team 1 the campaign's id, and any other team uses
                // 0.
                if (building.team == 0) {
                    imageId = building.getWorker().id;
                } else
                if (building.team == 1) {
                    imageId = building.getCampaign().id;
                } else {
                    imageId = 0;
                }
                GameState.setDrawParams(building.action, imageId, actionFrame, building.facing, building.ticks, building.team);
                // Drawn at the building's screen coordinates, which the composed matrix then
                // places and enlarges.
                GameState.drawAt(graphics, position[0], position[1]);
                graphics.setBlend(0, 255, 0);
            } finally {
                graphics.setAntiAlias(antiAlias);
                graphics.setMatrix(saved);
            }
            return;
        } else

        if (type == 3) {
            // Type 3 draws nothing.
            return;
        }

        else if (type == 4) {
            int data[] = (int[]) payload;
            // Cycles 1, 2, …, 19, 0 over successive draw calls.
            this.frame = (this.frame + 1) % 20;
            int offset = this.frame;
            // Opacity falls linearly over the cycle; frame 5 gives (1 - 0.25) * 255 = 191.
            int opacity = (int) ((1.0F - this.frame / 20F) * 255);
            if (opacity > 255) {
                opacity = 255;
            } else if (opacity < 0) {
                opacity = 0;
            }
            int startX = data[0];
            int startY = data[1];
            boolean antiAlias = graphics.isAntiAlias();
            try {
                graphics.setBlend(1, opacity, 255 - opacity);
                graphics.setAntiAlias(true);
                graphics.setColor(211, 255, 255);
                // The base box is 32 by 42 and grows by offset on every side. Each further ring
                // sits one pixel farther out, so at offset 0 the first ring is 33 by 43 at (x - 1,
                // y - 1) and the second is 35 by 45 at (x - 2, y - 2).
                GameController.strokeRect(graphics, startX - 1 - offset, startY - 1 - offset, 32 + offset + offset + 1, 42 + offset + offset + 1);
                graphics.setColor(211, 255, 255);
                GameController.strokeRect(graphics, startX - 2 - offset, startY - 2 - offset, 32 + offset + offset + 3, 42 + offset + offset + 3);
                graphics.setColor(126, 215, 250);
                GameController.strokeRect(graphics, startX - 3 - offset, startY - 3 - offset, 32 + offset + offset + 5, 42 + offset + offset + 5);
                graphics.setColor(68, 177, 255);
                GameController.strokeRect(graphics, startX - 4 - offset, startY - 4 - offset, 32 + offset + offset + 7, 42 + offset + offset + 7);
                graphics.setColor(0, 93, 231);
                GameController.strokeRect(graphics, startX - 4 - offset, startY - 5 - offset, 32 + offset + offset + 7, 42 + offset + offset + 7);
                graphics.setBlend(0, 255, 0);
            } finally {
                graphics.setAntiAlias(antiAlias);
            }
            return;
        }
    }

    public final boolean update() {
        int frame = (int)((System.currentTimeMillis() - startTime)) / 50;
        // True means the effect has run for 400 ms or more.
        if (frame >= 8) {
            return true;
        }
        double prevVelocityX = velocityX;
        double prevVelocityY = velocityY;
        double seconds = (double)(System.currentTimeMillis() -
                lastUpdate) / 1000D;
        // Offset is moved with the velocity from before this step's acceleration is added.
        offsetX = (float)((double)offsetX + (double)velocityX * seconds);
        offsetY = (float)((double)offsetY + (double)velocityY * seconds);
        velocityX = (float)((double)velocityX + (double)accelerationX * seconds);
        velocityY = (float)((double)velocityY + (double)accelerationY * seconds);
        // stop when the velocity changes sign
        if (prevVelocityX >= 0.0D && (double)velocityX < 0.0D || (double)velocityX >= 0.0D && prevVelocityX < 0.0D) {
            velocityX = 0.0F;
        }
        if (prevVelocityY >= 0.0D && (double)velocityY < 0.0D || (double)velocityY >= 0.0D && prevVelocityY < 0.0D) {
            velocityY = 0.0F;
        }
        // Stamped after integration, so the next step measures only the time since this call.
        lastUpdate = (System.currentTimeMillis());
        return false;
    }

    /**
     * Only the position buffer is allocated here; start() fills the rest, so one instance can be
     * started again.
     */
    public Effect() {
        payload = null;
        duration = 0L;
        lastUpdate = 0L;
        position = new int[2];
    }

    public ralrarex.android.scene.SceneObject target;
    public int type;
    public float offsetX;
    public float offsetY;
    public float velocityX;
    public float velocityY;
    public float accelerationX;
    public float accelerationY;
    public long startTime;
    protected long lastUpdate;
    public Object payload;
    public long duration;

}
