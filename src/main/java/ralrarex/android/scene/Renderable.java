/*
 * Declares the one draw call that the scene's layers make with the frame's Graphics.
 */
package ralrarex.android.scene;

import ralrarex.android.ui.Graphics;

/**
 * Something the scene can draw in one of its layers. Tasks are Renderables.
 */
public interface Renderable {

    void draw(Graphics g);

}
